/*
 * Static, volatile settings read on every call, so a change made from any thread applies to the
 * next billing round. getHttpClient checks connectivity first, then builds a new Apache
 * DefaultHttpClient with the proxy from getHostAddress.
 */
package com.zentezo.vending.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Where the billing library talks to: settings that an application (or a test) may change.
 */
public class NetworkConfig {
	/** The billing server's address. */
	public static volatile String serverIp = "billing.example";
	public static volatile int serverPort = 80;
	/** The full billing URL; when null it is http://serverIp:serverPort/mm/billing. */
	public static volatile String billingUrl = null;
	/** The HTTP proxy (port 80) to go through, e.g. on a WAP connection; null for none. */
	public static volatile String proxyHost = null;

	public static String getServerIp() {
		return serverIp;
	}

	public static int getServerPort() {
		return serverPort;
	}

	public static String getBillingUrl(Context context) {
		String url = billingUrl;
		// For example, with billingUrl null and serverPort 8080, the URL ends in :8080/mm/billing.
		return url != null ? url : "http://" + serverIp + ":" + serverPort + "/mm/billing";
	}

	/**
	 * The proxy host that requests go through, or null.
	 */
	public static String getHostAddress(Context context) {
		return proxyHost;
	}

	/**
	 * A new client for one billing round, through the proxy if one is set; null when the device
	 * has no connection.
	 */
	public static HttpClient getHttpClient(Context context) {
		// A null context skips the connectivity check and always yields a client.
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing ConnectivityManager counts as no connection.
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				return null;
			}
		}
		DefaultHttpClient client = new DefaultHttpClient();
		String proxy = getHostAddress(context);
		if (proxy != null) {
			// The proxy port is always 80, whatever serverPort is.
			client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxy, 80, "http"));
		}
		return client;
	}
}
