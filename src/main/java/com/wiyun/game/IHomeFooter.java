/*
 * Contract for a home footer with numbered tabs: it reports its default tab, selected tab and tab
 * count, switches and selects tabs, sets tab badges, and attaches to a FrameLayout.
 */
package com.wiyun.game;

import android.view.View;
import android.widget.FrameLayout;

public interface IHomeFooter {
	/**
	 * @return 返回此footer的默认tab
	 */
	public int getDefaultTab();
	/**
	 * @return 返回此footer的tab总数
	 */
	public int getTabCount();
	/**
	 * 切换到指定的Tab
	 */
	public void changeTab(int index);
	
	public void attachTo(FrameLayout fl);
	
	public View getView();
	
	public void setHome(Home home);
	
	public void setTabBadge(int index, int count);
	
	public int getSelectedTab();

	public void setTabSelected(int index);
}
