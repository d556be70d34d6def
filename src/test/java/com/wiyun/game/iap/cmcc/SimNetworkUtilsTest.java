/*
 * Checks SimNetworkUtils against Robolectric's shadows: number parsing with fallbacks, SIM state
 * read from system properties and from TelephonyManager, and the network type chosen from
 * ConnectivityManager's Wi-Fi and mobile entries. Each test changes shadow state step by step and
 * asserts after each step, so the order of the calls matters.
 */
package com.wiyun.game.iap.cmcc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class SimNetworkUtilsTest {
	/**
	 * The shadows of this application's system services are what the tested code reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void parsesNumbersWithFallbacks() {
		// Padding is trimmed, but 4x and null give 0. ff in radix 16 is 15 * 16 + 15 = 255, and an
		// empty string returns the given default 9.
		assertEquals(42, SimNetworkUtils.parseInt(" 42 "));
		assertEquals(0, SimNetworkUtils.parseInt("4x"));
		assertEquals(0, SimNetworkUtils.parseInt(null));
		assertEquals(255, SimNetworkUtils.parseIntWithRadix(16, "ff"));
		assertEquals(9, SimNetworkUtils.parseIntOrDefault(10, "", 9));
	}

	@Test
	public void readsSimStateAndFindsChinaMobile() {
		// The first property lists one state per slot. The test expects READY among them to count
		// as ready, and the state from gsm.sim.state_1 to be returned for any slot.
		ShadowSystemProperties.override("gsm.sim.state", "READY,ABSENT");
		ShadowSystemProperties.override("gsm.sim.state_1", "PIN_REQUIRED");
		assertTrue(SimNetworkUtils.isSimReady());
		assertEquals(TelephonyManager.SIM_STATE_PIN_REQUIRED, SimNetworkUtils.getSimStateAnySlot());

		// The subscriber id is expected to decide the operator: the 46002 prefix passes and 46001
		// does not. The last check pairs 46007 with an ABSENT SIM and expects false.
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSubscriberId("460021234567890");
		assertTrue(SimNetworkUtils.isChinaMobileSim(app));
		assertTrue(SimNetworkUtils.isMobileSimNetwork(app));
		shadowOf(tm).setSubscriberId("460011234567890");
		assertFalse(SimNetworkUtils.isChinaMobileSim(app));
		shadowOf(tm).setSubscriberId("460071234567890");
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertFalse(SimNetworkUtils.isChinaMobileSim(app));
	}

	@Test
	public void tellsTheNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// Connected Wi-Fi wins even though mobile is connected too.
		assertEquals(WiPay.Network.WIFI, SimNetworkUtils.getNetworkType(app));

		shadowOf(wifi).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		// With Wi-Fi down, the mobile extra info picks the type: cmnet gives CMNET and an empty
		// one gives CMWAP.
		shadowOf(mobile).setExtraInfo("cmnet");
		assertEquals(WiPay.Network.CMNET, SimNetworkUtils.getNetworkType(app));
		shadowOf(mobile).setExtraInfo("");
		assertEquals(WiPay.Network.CMWAP, SimNetworkUtils.getNetworkType(app));
		// no Wi-Fi, then no mobile radio either
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals(WiPay.Network.CMWAP, SimNetworkUtils.getNetworkType(app));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertEquals(WiPay.Network.NONE, SimNetworkUtils.getNetworkType(app));

		// No active network means not connected, and a missing connectivity service gives NONE
		// rather than an exception.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(SimNetworkUtils.isNetworkConnected(app));
		shadowOf(app).setSystemService(Context.CONNECTIVITY_SERVICE, null);
		assertEquals(WiPay.Network.NONE, SimNetworkUtils.getNetworkType(app));
	}
}
