/*
 * A view for one selectable portrait: it inflates its own layout by resource name into itself and
 * keeps the image, the name label and the selection icon for later updates. hidePortraitName
 * removes the label and adjusts the icon's margin, and setSelected only swaps the icon's drawable.
 */
package com.wiyun.game.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wiyun.game.ResourceHelper;

public class PortraitItemLayout extends LinearLayout {

	private ImageView portraitImage;

	private TextView portraitName;

	private ImageView selectIcon;

	public PortraitItemLayout(Context context) {
		this(context, null);
	}

	public PortraitItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(
				ResourceHelper.getLayout("wy_portrait_item"), this, true);

		portraitImage = findViewById(ResourceHelper
				.getId("wy_portraitImage"));
		portraitName = findViewById(ResourceHelper
				.getId("wy_portraitName"));
		selectIcon = findViewById(ResourceHelper
				.getId("wy_selectPortrait"));
	}

	public void hidePortraitName() {
		portraitName.setVisibility(View.GONE);

		// With the label gone, the icon gets a top margin of 5 pixels and no other margins;
		// requestLayout makes the change take effect.
		LayoutParams layoutParams = (LayoutParams) selectIcon
				.getLayoutParams();
		layoutParams.setMargins(0, 5, 0, 0);
		selectIcon.setLayoutParams(layoutParams);

		requestLayout();
	}

	public void setPortraitImage(int resId) {
		portraitImage.setImageResource(resId);
	}

	@Override
	public void setSelected(boolean selected) {
		if (selected) {
			selectIcon.setImageResource(ResourceHelper.getDrawableId("wy_selected"));
		} else {
			selectIcon.setImageResource(ResourceHelper.getDrawableId("wy_unselected"));
		}
	}
}
