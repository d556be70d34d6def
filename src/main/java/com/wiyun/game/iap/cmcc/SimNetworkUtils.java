/*
 * Answers SIM and network questions for the payment code: whether a device has two SIM slots,
 * whether a SIM is ready, whether a subscriber id contains one of three fixed codes, and which
 * kind of network is active. Hidden platform classes (ServiceManager, the phone sub-info binder,
 * SystemProperties) are reached through reflection, and each reflective method swallows any
 * Throwable and returns its default of null, false or 0. isMobileSimNetwork joins the pieces: with
 * two slots it checks each slot through getSubscriberId, otherwise it uses the public
 * TelephonyManager path in isChinaMobileSim. Small helpers also parse integers and convert between
 * strings and UTF-8 bytes.
 */
package com.wiyun.game.iap.cmcc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SimNetworkUtils {

    public static final Pattern EMPTY_PATTERN = Pattern.compile("");
    private static char[] EMPTY_CHARS = new char[0];
    private static List<Utilities.LoadingCallback> loadingCallbacks = new ArrayList<Utilities.LoadingCallback>();
    private static final Paint PAINT = new Paint();
    private static final Rect BOUNDS = new Rect();
    private static final Rect OLD_BOUNDS = new Rect();
    private static Canvas canvas = new Canvas();

	/**
	 * Parse a string to integer in the given radix. If the string
	 * is not a valid number, then 0 is returned.
	 */
	public static int parseIntWithRadix(int radix, String value) {
		return parseIntOrDefault(radix, value, 0);
	}

	/**
	 * Parse a string to integer in the given radix. If the string
	 * is null or not a valid number, then defaultValue is returned.
	 */
	public static int parseIntOrDefault(int radix, String value, int defaultValue) {
		// Starting from the default means null input and any parse failure both return it; a radix
		// outside 2..36 also ends in NumberFormatException and so in the default.
		int result = defaultValue;
		if (value != null) {
			try {
				String str = value.trim();
				// Parsing as long and then casting means values beyond int range wrap instead of
				// failing: "4294967297" in radix 10 gives 1. Surrounding whitespace is trimmed, so
				// " ff " in radix 16 gives 255.
				result = (int) Long.parseLong(str, radix);
			} catch (NumberFormatException e) {
			}
		}
		return result;
	}

	/**
	 * Return the integer value of the string, assume that the string is base 10. If the string
	 * is not a valid integer, then 0 is returned.
	 */
	public static int parseInt(String value) {
		return parseIntWithRadix(10, value);
	}

	/**
	 * Reads the subscriber id of the given SIM slot through the hidden phone sub info service.
	 */
	public static String getSubscriberId(int simId) {
		String imsi = null;
		try {
			Class c_ServiceManager = Class.forName("android.os.ServiceManager");
			Method m_getService = c_ServiceManager.getDeclaredMethod("getService",
					new Class[]{String.class});
			m_getService.setAccessible(true);
			// Slot 1 maps to the second sub-info service; every other id, including 0, asks for
			// the unsuffixed service.
			String serviceName = simId == 1 ? "iphonesubinfo2" : "iphonesubinfo";
			Object o_phoneSubInfo = m_getService.invoke(c_ServiceManager,
					new Object[]{serviceName});
			// Only slot 0 gets a second try under the suffixed name; other ids return null as soon
			// as the first lookup fails.
			if (o_phoneSubInfo == null && simId == 0) {
				o_phoneSubInfo = m_getService.invoke(c_ServiceManager,
						new Object[]{"iphonesubinfo1"});
			}
			if (o_phoneSubInfo == null) return imsi;
			Class c_phoneSubInfo = Class.forName(
					"com.android.internal.telephony.IPhoneSubInfo$Stub");
			Method m_asInterface = c_phoneSubInfo.getDeclaredMethod("asInterface",
					new Class[]{IBinder.class});
			m_asInterface.setAccessible(true);
			// asInterface is static, so it is invoked with a null receiver and turns the raw
			// binder into the interface proxy.
			Object o_iPhoneSubInfo = m_asInterface.invoke(null, o_phoneSubInfo);
			if (o_iPhoneSubInfo == null) return imsi;
			Class c_iPhoneSubInfo = o_iPhoneSubInfo.getClass();
			// The method is looked up on the proxy's runtime class, so it must be public there.
			Method m_getSubscriberId = c_iPhoneSubInfo.getMethod("getSubscriberId");
			m_getSubscriberId.setAccessible(true);
			imsi = (String) m_getSubscriberId.invoke(o_iPhoneSubInfo);
		} catch (Throwable t) {
		}
		return imsi;
	}

	public static String bytesToString(byte[] b) {
		// A null array returns the empty string without reaching the range variant.
		return b == null ? "" : bytesToStringRange(b, 0, b.length);
	}

	public static String bytesToStringRange(byte[] b, int start, int length) {
		String result = "";
		try {
			// Only the encoding exception is caught, so start and length must lie inside b or the
			// String constructor throws to the caller.
			result = b == null ? "" :
					new String(b, start, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	public static boolean hasDualSim() {
		boolean result = false;
		try {
			Class c_ServiceManager = Class.forName("android.os.ServiceManager");
			Method m_getService = c_ServiceManager.getDeclaredMethod("getService",
					new Class[]{String.class});
			m_getService.setAccessible(true);
			Object o_phoneService = m_getService.invoke(c_ServiceManager, "phone");
			// Both the first and the second phone service must be registered; any reflection
			// failure leaves false.
			result = o_phoneService != null && m_getService.invoke(c_ServiceManager, "phone2") != null;
		} catch (Throwable t) {
		}
		return result;
	}

	public static boolean isChinaMobileSim(Context context) {
		boolean isSimReady = isSimStateReady(context);
		final String sub = getTelephonySubscriberId(context);
		// A null or empty subscriber id gives false, and a matching id still needs the SIM to be
		// ready.
		boolean isChinaMobileProvider = !TextUtils.isEmpty(sub) &&
				(sub.contains("46000") || sub.contains("46002") || sub.contains("46007"));
		return isSimReady && isChinaMobileProvider;
	}

	public static boolean isConnectedState(NetworkInfo.State state) {
		// A network that is still connecting already counts as connected here.
		return state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING;
	}

	public static int getSimState() {
		return getSimStateProperty("gsm.sim.state");
	}

	public static boolean isMobileSimInSlot(int slotId) {
		String sub = getSubscriberId(slotId);
		// Same code test as isChinaMobileSim, but without any SIM readiness check.
		return !TextUtils.isEmpty(sub) &&
				(sub.contains("46000") || sub.contains("46002") || sub.contains("46007"));
	}

	public static boolean isSimStateReady(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);
		return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}


	public static byte[] getUtf8Bytes(String str) {
		byte[] ret;
		if (str == null) {
			ret = new byte[0];
		} else {
			try {
				ret = str.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e1) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					dos.writeUTF(str);
					byte[] wrap = baos.toByteArray();
					baos.close();
					dos.close();
					// writeUTF puts a two-byte length before the encoded text, so the copy starts
					// at offset 2: "ab" is written as 00 02 61 62 and 61 62 is kept. Text longer
					// than 65535 encoded bytes throws and yields an empty array.
					ret = new byte[wrap.length - 2];
					System.arraycopy(wrap, 2, ret, 0, ret.length);
				} catch (IOException ignore) {
					ret = new byte[0];
				}
			}
		}
		return ret;
	}

	public static int getSimStateAnySlot() {
		// The second slot is read first; the first slot is read only when the second gives 0,
		// which is both SIM_STATE_UNKNOWN and the result of a failed read.
		int ret = getSimStateProperty("gsm.sim.state_2");
		if (ret == 0) ret = getSimStateProperty("gsm.sim.state_1");
		return ret;
	}

	private static int getSimStateProperty(String which) {
		int ret = 0;
		try {
			Class c_SystemProp = Class.forName("android.os.SystemProperties");
			Method m_get = c_SystemProp.getDeclaredMethod("get",
					new Class[]{String.class});
			m_get.setAccessible(true);
			String value = (String) m_get.invoke(null, which);
			// Only the first comma-separated field counts, so "READY,ABSENT" maps to
			// SIM_STATE_READY; a null property throws here and the method returns 0.
			final String state = value.split(",")[0];
			if ("ABSENT".equals(state)) {
				ret = TelephonyManager.SIM_STATE_ABSENT;
			} else if ("PIN_REQUIRED".equals(state)) {
				ret = TelephonyManager.SIM_STATE_PIN_REQUIRED;
			} else if ("PUK_REQUIRED".equals(state)) {
				ret = TelephonyManager.SIM_STATE_PUK_REQUIRED;
			} else if ("NETWORK_LOCKED".equals(state)) {
				ret = TelephonyManager.SIM_STATE_NETWORK_LOCKED;
			} else if ("READY".equals(state)) {
				ret = TelephonyManager.SIM_STATE_READY;
			} else {
				// Any text not listed, including an empty value, maps to SIM_STATE_UNKNOWN.
				ret = TelephonyManager.SIM_STATE_UNKNOWN;
			}
		} catch (Throwable t) {
		}
		return ret;

	}

	public static String getTelephonySubscriberId(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(
				Context.TELEPHONY_SERVICE);
		return manager == null ? null : manager.getSubscriberId();
	}

	public static boolean isSimReady() {
		return getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public static WiPay.Network getNetworkType(Context context) {
		ConnectivityManager conn = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device without Wi-Fi or without a mobile radio has no info for that type
		NetworkInfo wifi = conn == null ? null : conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = conn == null ? null : conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Wi-Fi wins whenever it is connected or connecting; otherwise the mobile info decides,
		// and without it the result is NONE. The mobile network's own state is not checked, only
		// its extra info.
		return wifi != null && SimNetworkUtils.isConnectedState(wifi.getState()) ?
						WiPay.Network.WIFI : mobile == null ? WiPay.Network.NONE : "".equals(mobile.getExtraInfo()) ?
						WiPay.Network.CMWAP : WiPay.Network.CMNET;
	}

	public static boolean isSimReadyAnySlot() {
		return getSimStateAnySlot() == TelephonyManager.SIM_STATE_READY;
	}

	public static boolean isMobileSimNetwork(Context context) {
		boolean ret = false;
		final boolean hasDualSim = SimNetworkUtils.hasDualSim();
		// On dual-SIM devices either slot may match and readiness is not checked; the single-SIM
		// path requires a ready SIM.
		if (hasDualSim) {
			ret = SimNetworkUtils.isMobileSimInSlot(0) || SimNetworkUtils.isMobileSimInSlot(1);
		} else {
			ret = SimNetworkUtils.isChinaMobileSim(context);
		}
		return ret;
	}

}
