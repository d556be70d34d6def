package com.wiyun.game;

import static com.wiyun.game.PurchaseDialogTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.wiyun.stubs.GameServer;
import com.wiyun.stubs.pay.AlipayProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The charge page screen. No JavaScript runs here, so the tests call the page's "wigame" bridge
 * as a WebView does: only its @JavascriptInterface methods, by argument count.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeBuyTest {
	private GameServer server;
	private final List<Message> results = new ArrayList<Message>();
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	private ChargeBuy open(String alias) {
		destroyFinished(screens, false);
		Intent i = new Intent().putExtra("alias", alias).putExtra("quantity", 2).putExtra("dlc_id", "d1");
		return openScreen(screens, ChargeBuy.class, i);
	}

	private static WebView web(ChargeBuy c) {
		return (WebView) view(c, "wy_webview");
	}

	private static String lastUrl(ChargeBuy c) {
		return shadowOf(web(c)).getLastLoadedUrl();
	}

	/** The page's wigame.ajax(...). */
	static void ajax(WebView web, String... args) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("wigame");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals("ajax") && m.getParameterTypes().length == args.length
					&& m.isAnnotationPresent(JavascriptInterface.class)) {
				m.invoke(bridge, (Object[]) args);
				return;
			}
		}
		throw new AssertionError("the page cannot call ajax with " + args.length + " arguments");
	}

	@Before
	public void setUp() throws Exception {
		server = loginNewUser(results);
	}

	@After
	public void tearDown() {
		destroyFinished(screens, true);
		WiGame.exitSession();
		server.stop();
	}

	@Test
	public void loadsTheChargesPageAndThePagesPurchaseEndsIt() throws Exception {
		ChargeBuy c = open("sword");
		assertEquals("http://" + CloudApi.getHost() + "/wiapi/charges?item_alias=sword&item_count=2", lastUrl(c));
		String cookies = CookieManager.getInstance().getCookie("http://gamesdk.example");
		assertTrue(cookies, cookies.contains("wigame_config_apiserver=/wiapi")
				&& cookies.contains("wigame_config_sdk_version=3.4.1"));

		ajax(web(c), "/purchase", "post", "transaction_id=T%2042", "1");
		assertTrue(c.isFinishing());
		destroyFinished(screens, false);
		assertEquals("T 42", new String(result(results, 1011, WiGame.IAPErrorCode.E_OK).getReceipt(), "UTF-8"));
	}

	@Test
	public void thePagesMessagesAndRequestsGoThroughTheBridge() throws Exception {
		final ChargeBuy c = open("sword");
		ajax(web(c), "/showinfo", "post", "msg=hello%20there", "1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello there", ShadowToast.getTextOfLatestToast());
		ajax(web(c), "/requireauth", "post", "ra_url=http%3A%2F%2Fauth.example%2Fra", "2");
		assertEquals("http://auth.example/ra", lastUrl(c));

		ajax(web(c), "/echo", "post", "a=1&b=x%20y", "r3", "true");
		TestSupport.await(() -> lastUrl(c).startsWith("javascript:"));
		String reply = lastUrl(c);
		assertTrue(reply, reply.startsWith("javascript:wigame_response('r3',200,{") && reply.endsWith("})"));
		JSONObject params = new JSONObject(reply.substring(reply.indexOf('{'), reply.length() - 1)).getJSONObject("params");
		assertEquals("x y", params.getString("b"));

		ajax(web(c), "/nothing", "get", "a=1", "r4");
		TestSupport.await(() -> lastUrl(c).contains("'r4'"));
		assertEquals("javascript:wigame_response('r4',404,'unknown endpoint nothing')", lastUrl(c));
		assertEquals("unknown endpoint nothing", ShadowToast.getTextOfLatestToast());

		ajax(web(c), "/sendsms", "post", "phone_number=10086&template=hi", "5");
		Intent sms = shadowOf(c).getNextStartedActivity();
		assertEquals("smsto:10086", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));
		assertFalse(c.isFinishing());
	}

	@Test
	public void thePollMarksTheOrderPaidOnceTheServerListsIt() throws Exception {
		final ChargeBuy c = open("sword");
		ajax(web(c), "/charge_and_buy", "post", "item_alias=sword&item_count=2", "r1", "true");
		TestSupport.await(() -> lastUrl(c).contains("'r1'"));
		assertFalse(c.paid);
		GameServer.Order o = server.getOrders().get(0);
		server.markPaid(o.id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TestSupport.await(() -> c.paid);
		assertEquals("Payment successful", ShadowToast.getTextOfLatestToast());
		view(c, "wy_b_close").performClick();
		destroyFinished(screens, false);
		assertEquals(o.transactionId, new String(result(results, 1011, WiGame.IAPErrorCode.E_OK).getReceipt(), "UTF-8"));
	}

	@Test
	public void paymentProvidersAnswerThroughBroadcasts() throws Exception {
		ChargeBuy c = open("sword");
		ajax(web(c), "/alipay", "post", "order_id=a1&subject=A%20sword&body=b&total_fee=1&notify_url=http%3A%2F%2Fn", "2");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.isFinishing());
		destroyFinished(screens, false);
		result(results, 10111, WiGame.IAPErrorCode.E_CANCELLED);

		c = open("sword");
		AlipayProvider.setPaid("a2");
		ajax(web(c), "/alipay", "post", "order_id=a2&subject=A%20sword&body=b&total_fee=1&notify_url=http%3A%2F%2Fn", "2");
		shadowOf(Looper.getMainLooper()).idle();
		destroyFinished(screens, false);
		assertEquals("alipay-a2", new String(result(results, 1011, WiGame.IAPErrorCode.E_OK).getReceipt(), "UTF-8"));
		assertTrue(results.isEmpty());
	}

	@Test
	public void closeBackAndTheWindowClosingReportOneCancel() throws Exception {
		ChargeBuy c = open("sword");
		view(c, "wy_b_close").performClick();
		destroyFinished(screens, false);
		result(results, 10111, WiGame.IAPErrorCode.E_CANCELLED);

		c = open("sword");
		c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		destroyFinished(screens, false);
		result(results, 10111, WiGame.IAPErrorCode.E_CANCELLED);

		c = open("sword");
		shadowOf(web(c)).getWebChromeClient().onCloseWindow(web(c));
		destroyFinished(screens, false);
		result(results, 10111, WiGame.IAPErrorCode.E_CANCELLED);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.isEmpty());
	}
}
