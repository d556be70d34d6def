/*
 * Checks CertManager's certificate application against the phone SDK, whose static signResult
 * picks the outcome. Progress is heard through OnPurchaseListener as before, after and finish
 * entries in heard. verifyCert can also report through the Message given to the four-argument
 * constructor; a main-thread handler copies that message's arg1 into this test. tearDown resets
 * signResult and removes the certificate, so each test starts without one.
 */
package com.zentezo.vending.cert;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ccit.wlan.phone.MMClientSDK_ForPhone;
import com.wiyun.game.TestSupport;
import com.zentezo.vending.core.CertCallbackHandler;

import mm.vending.OnPurchaseListener;
import mm.vending.OnPurchaseListener.StatusCode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CertManagerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because the listener is called from other threads while the test polls the
	 * list's size.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Records only the init and apply callbacks, the ones these tests expect; the rest do nothing.
	 */
	private final OnPurchaseListener listener = new OnPurchaseListener() {
		public void onInitFinish(StatusCode status) {
			heard.add("finish " + status);
		}

		public void onBeforeApply() {
			heard.add("before");
		}

		public void onAfterApply() {
			heard.add("after");
		}

		public void onBillingFinish(StatusCode statusCode, HashMap map) {
		}

		public void onQueryFinish(StatusCode status, HashMap map) {
		}

		public void onUnsubscribeFinish(StatusCode status) {
		}

		public void onBeforeDownload() {
		}

		public void onAfterDownload() {
		}
	};
	/** What the message of verifyCert brought to the main thread. */
	private volatile int arg1;
	/**
	 * The looper prepared on the thread that runs verifyCert, kept so the test can quit it
	 * afterwards.
	 */
	private volatile Looper verifyLooper;

	@After
	public void tearDown() throws Exception {
		MMClientSDK_ForPhone.signResult = 0;
		MMClientSDK_ForPhone.DestorySecCert(null);
	}

	/**
	 * Builds a manager whose Message targets a main-looper handler that copies arg1, and whose obj
	 * carries a CertCallbackHandler.
	 */
	private CertManager managerWithMessage() {
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				arg1 = m.arg1;
			}
		});
		msg.obj = new CertCallbackHandler(Looper.getMainLooper());
		return new CertManager(app, "300008", listener, msg);
	}

	@Test
	public void appliesForTheCertificateInTheBackground() throws Exception {
		// With signResult 0 the listener hears before, after and finish CERT_SUCCEED, in that
		// order, and the phone SDK then holds a certificate, since a successful SIDSign installs
		// one.
		new CertManager(app, "300008").applyCertAsync(listener, new CertCallbackHandler(Looper.getMainLooper()));
		TestSupport.await(() -> heard.size() == 3);
		assertEquals("[before, after, finish CERT_SUCCEED]", heard.toString());
		assertEquals(0, MMClientSDK_ForPhone.checkSecCert());
	}

	@Test
	public void signatureResultsMapToCertCodes() throws Exception {
		// signResult values and expected status names alternate; for example, 2 gives
		// CETRT_SID_ERR, spelled as the enum spells it. applyCert returns its status directly.
		String[] codes = ("2 CETRT_SID_ERR 3 CERT_PKI_ERR 4 CERT_PUBKEY_ERR 5 CERT_IMSI_ERR 6 CERT_NETWORK_FAIL "
				+ "7 CERT_SMS_ERR 9 CERT_ORTHER_ERR").split(" ");
		CertManager manager = new CertManager(app, "300008");
		for (int i = 0; i < codes.length; i += 2) {
			MMClientSDK_ForPhone.signResult = Integer.parseInt(codes[i]);
			assertEquals(codes[i + 1], manager.applyCert().name());
		}
	}

	@Test
	public void verifyReportsThroughTheMessageOrTheNotifier() throws Exception {
		MMClientSDK_ForPhone.signResult = 6;
		// With signResult 6 the failure reaches the listener as finish CERT_NETWORK_FAIL with no
		// after, and arg1 is expected to stay 0.
		managerWithMessage().verifyCert();
		TestSupport.await(() -> heard.size() == 2);
		assertEquals("[before, finish CERT_NETWORK_FAIL]", heard.toString());
		assertEquals(0, arg1);

		heard.clear();
		MMClientSDK_ForPhone.signResult = 0;
		final CertManager manager = managerWithMessage();
		// On success, verifyCert runs on a thread with its own prepared Looper; the result arrives
		// as arg1 2000 through the message, and the listener hears before and after but no finish.
		Thread t = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				verifyLooper = Looper.myLooper();
				manager.verifyCert();
			}
		};
		t.start();
		TestSupport.await(() -> arg1 == 2000);
		// verifyLooper was set before verifyCert ran, so it is set once arg1 is 2000; quitting it
		// ends any loop the thread runs on it, and join waits at most five seconds.
		verifyLooper.quit();
		t.join(5000);
		assertEquals("[before, after]", heard.toString());
	}
}
