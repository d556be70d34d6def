// Stand-in for the UMP phone-bill payment plug-in's listener (com.umpay.huafubao), which cannot be had here.
package com.umpay.huafubao.plugin.android.intf;

public interface HuafubaoListener {

	/**
	 * Reports a plug-in error; true when the caller has handled it itself.
	 */
	boolean onError(int errCode, String msg);
}
