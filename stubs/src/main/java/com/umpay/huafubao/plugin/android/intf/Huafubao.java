// Stand-in for the UMP phone-bill payment plug-in (com.umpay.huafubao), which cannot be had here.
// Nothing is ever paid: each request is answered as the plug-in answers an unpaid order, with the
// activity result of request code 5554 carrying succ=false.
package com.umpay.huafubao.plugin.android.intf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Map;

public class Huafubao {
	static final int REQUEST_CODE = 5554;

	private final Activity activity;
	private final HuafubaoListener listener;

	public Huafubao(Activity activity, HuafubaoListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void setRequest(Map<String, String> request, boolean flag) {
		// The request and the flag are ignored and no plug-in screen is shown, unlike the real
		// plug-in, which opens its payment screen.
		final Intent result = new Intent();
		result.putExtra("succ", false);
		// delivered later on the main thread, as the system delivers the plug-in screen's result
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class,
							Intent.class);
					m.setAccessible(true);
					m.invoke(activity, REQUEST_CODE, Activity.RESULT_CANCELED, result);
				} catch (Exception e) {
					listener.onError(1, String.valueOf(e));
				}
			}
		});
	}
}
