/*
 * Checks how BillingClient turns a billing server's answer into a StatusCode. Each test points the
 * static NetworkConfig.billingUrl at a local HTTP server. That server is either GameServer or one
 * started here, whose status and body the test sets. The test then calls bill, which posts a fresh
 * request and reads back getStatus. Signing goes through MMClientSDK_ForPhone, whose static
 * signResult and certificate flag all tests share, so tearDown restores both and clears the url
 * after every test.
 */
package com.zentezo.vending.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.ccit.wlan.phone.MMClientSDK_ForPhone;
import com.sun.net.httpserver.HttpServer;
import com.wiyun.stubs.GameServer;
import com.zentezo.vending.util.NetworkConfig;

import mm.vending.OnPurchaseListener.StatusCode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingClientTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null when no server of this class is running; tearDown stops it only when it is set.
	 */
	private HttpServer billing;
	/** The status and body the test's billing server answers with. */
	private volatile int replyStatus = 200;
	/**
	 * Read on the server's handler thread, hence volatile; bill sets it before each request, and
	 * with GameServer it is never read.
	 */
	private volatile String reply;
	/**
	 * Every request body the local server got, in arrival order; the handler appends to it under
	 * the list's lock from its own thread.
	 */
	private final List<String> bodies = new ArrayList<String>();

	@After
	public void tearDown() throws Exception {
		if (billing != null)
			billing.stop(0);
		// Cleared so that a later test cannot post to this test's stopped port.
		NetworkConfig.billingUrl = null;
		// Resets the shared signing state: signatures succeed again and no certificate is held.
		MMClientSDK_ForPhone.signResult = 0;
		MMClientSDK_ForPhone.DestorySecCert(null);
	}

	/** A billing server of the test's own, answering whatever the test sets. */
	private void startBilling() throws Exception {
		// Port 0 lets the system pick a free loopback port; the real port is read back for the
		// url.
		billing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		billing.createContext("/mm/billing", ex -> {
			synchronized (bodies) {
				// The body is read in full before answering, so bodies holds exactly what
				// BillingClient sent.
				bodies.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			}
			byte[] body = reply.getBytes("UTF-8");
			ex.sendResponseHeaders(replyStatus, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		billing.start();
		NetworkConfig.billingUrl = "http://127.0.0.1:" + billing.getAddress().getPort() + "/mm/billing";
	}

	/**
	 * Each call builds a new client and bills app 300008, pay code 30000800001, count 2. No answer
	 * used here completes a bill, so processResponse must return false and only the status
	 * differs.
	 */
	private StatusCode bill(String answer) {
		reply = answer;
		BillingClient client = new BillingClient(app, null, true);
		assertFalse(client.processResponse(new BillRequest("300008", "30000800001", 2), "mark"));
		return client.getStatus();
	}

	@Test
	public void billsThroughTheServerStandInWhichAnswersUnpaid() throws Exception {
		GameServer server = new GameServer();
		server.start();
		// GameServer routes /mm/billing to BillingEndpoint, which always answers return code 13;
		// reply stays null because no handler of this class serves the request.
		NetworkConfig.billingUrl = "http://127.0.0.1:" + server.getPort() + "/mm/billing";
		try {
			assertEquals(StatusCode.BILL_INTERNAL_FAIL, bill(null));
		} finally {
			// tearDown stops only the server of this class, so this one is stopped here, even when
			// the assertion fails.
			server.stop();
		}
	}

	@Test
	public void everyReturnCodeMapsToItsStatus() throws Exception {
		startBilling();
		// Codes and expected status names alternate. After the split, pairs[0] is 1 and pairs[1]
		// is BILL_CHECKCODE_ERROR, so the loop steps by two and compares by name().
		String codes = "1 BILL_CHECKCODE_ERROR 36 BILL_PW_FAIL 14 BILL_INVALID_USER 13 BILL_INTERNAL_FAIL "
				+ "11 BILL_INVALID_SESSION 12 BILL_CSSP_BUSY 15 BILL_INVALID_APP 16 BILL_LICENSE_ERROR "
				+ "17 BILL_INVALID_SIGN 18 BILL_NO_ABILITY 19 BILL_NO_APP 101 BILL_NO_BUSINESS "
				+ "42 BILL_DYMARK_ERROR 38 BILL_SMSCODE_ERROR 99 BILL_UNDEFINED_ERROR";
		String[] pairs = codes.split(" ");
		for (int i = 0; i < pairs.length; i += 2) {
			assertEquals(pairs[i + 1], bill("{\"return_code\":\"" + pairs[i] + "\"}").name());
		}
		// An answer with no return_code gets the same status as code 99.
		assertEquals(StatusCode.BILL_UNDEFINED_ERROR, bill("{}"));
		// a billed answer still needs a licence, and none is valid without the server's key
		assertEquals(StatusCode.AUTH_PARSE_FAIL, bill("{\"return_code\":\"0\"}"));
		assertEquals(StatusCode.BILL_INVALID_LICENSE,
				bill("{\"return_code\":\"0\",\"license\":\"bGljZW5jZQ==\",\"verify_data\":\"c2ln\"}"));
		assertEquals(StatusCode.BILL_PARSE_FAIL, bill("not json"));

		// The first request, sent for code 1, shows the JSON body: app_id, pay_code, count and a
		// signature. The signature starts with the sid-300008- prefix that the phone SDK's SIDSign
		// gives when signResult is 0.
		JSONObject sent = new JSONObject(bodies.get(0));
		assertEquals("300008", sent.getString("app_id"));
		assertEquals("30000800001", sent.getString("pay_code"));
		assertEquals(2, sent.getInt("count"));
		assertTrue(sent.getString("signature").startsWith("sid-300008-"));
	}

	@Test
	public void networkAndSigningFailures() throws Exception {
		startBilling();
		replyStatus = 500;
		assertEquals(StatusCode.BILL_NETWORK_FAIL, bill("{\"return_code\":\"0\"}"));
		// On a 500 the client sent the same bill three times in all before reporting the network
		// failure.
		assertEquals(3, bodies.size());

		billing.stop(0);
		// Nulled so tearDown does not stop it again; billingUrl still names the dead port, so the
		// next bills cannot connect.
		billing = null;
		assertEquals(StatusCode.BILL_NETWORK_FAIL, bill(""));

		// signResult 1 fails signing in the phone SDK and in the pad SDK, which reads the same
		// field; clients made with true and with false both report BILL_INVALID_SIDSIGN.
		MMClientSDK_ForPhone.signResult = 1;
		assertEquals(StatusCode.BILL_INVALID_SIDSIGN, bill(""));
		BillingClient pad = new BillingClient(app, null, false);
		assertFalse(pad.processResponse(new BillRequest("300008", "30000800001", 1), null));
		assertEquals(StatusCode.BILL_INVALID_SIDSIGN, pad.getStatus());
		MMClientSDK_ForPhone.signResult = 0;

		BillingClient client = new BillingClient(app, null, true);
		// An empty pay code is reported as BILL_SDK_ERROR, not as the network failure the dead url
		// would otherwise give.
		assertFalse(client.processResponse(new BillRequest("300008", "", 1), null));
		assertEquals(StatusCode.BILL_SDK_ERROR, client.getStatus());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Once ConnectivityManager reports no active network, the client reports
		// BILL_NETWORK_FAIL.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(StatusCode.BILL_NETWORK_FAIL, bill(""));
	}
}
