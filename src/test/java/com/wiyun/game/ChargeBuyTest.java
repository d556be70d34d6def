/*
 * Exercises the charge page screen, opened for item "sword", quantity 2 and dlc "d1". The tests
 * stand in for the page by reflectively calling the WebView's "wigame" bridge, then check each
 * endpoint's effect: a purchase receipt, toasts, loaded URLs, javascript: replies, an SMS intent,
 * order polling and payment-provider outcomes. lastUrl is how both redirects and bridge replies
 * are observed. After destroyFinished, result consumes the one outcome a screen reports, and an
 * empty results list proves no second outcome was sent.
 */
package com.wiyun.game;

import static com.wiyun.game.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudEventListener;
import com.wiyun.stubs.GameServer;
import com.wiyun.stubs.pay.AlipayProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The charge page screen. No JavaScript runs here, so the tests call the page's "wigame" bridge
 * as a WebView does: only its @JavascriptInterface methods, by argument count.
 */
@RunWith(RobolectricTestRunner.class)
public class ChargeBuyTest extends LoggedInTest {
	/**
	 * Every screen here asks for two "sword" items under dlc "d1"; the loaded URL below reflects
	 * the alias and count.
	 */
	private ChargeBuy open(String alias) {
		Intent i = new Intent().putExtra("alias", alias).putExtra("quantity", 2).putExtra("dlc_id", "d1");
		return start(ChargeBuy.class, i);
	}

	private static WebView web(ChargeBuy c) {
		return (WebView) view(c, "wy_webview");
	}

	/**
	 * The bridge answers the page by loading javascript: URLs, so the last loaded URL carries both
	 * redirects and replies.
	 */
	private static String lastUrl(ChargeBuy c) {
		return shadowOf(web(c)).getLastLoadedUrl();
	}

	/** The page's wigame.ajax(...). */
	static void ajax(WebView web, String... args) throws Exception {
		// Fetches the object registered under the name the page uses.
		Object bridge = shadowOf(web).getJavascriptInterface("wigame");
		// Overloads differ only by arity, so the match is on name, argument count and the
		// annotation, which is all a page can reach.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals("ajax") && m.getParameterTypes().length == args.length
					&& m.isAnnotationPresent(JavascriptInterface.class)) {
				m.invoke(bridge, (Object[]) args);
				return;
			}
		}
		// Fails the test when no bridge overload takes this many arguments.
		throw new AssertionError("the page cannot call ajax with " + args.length + " arguments");
	}

	@Test
	public void loadsTheChargesPageAndThePagesPurchaseEndsIt() throws Exception {
		ChargeBuy c = open("sword");
		assertEquals("http://" + CloudApi.getHost() + "/wiapi/charges?item_alias=sword&item_count=2", lastUrl(c));
		// The screen stores the API path and the SDK version as cookies for the page to read.
		String cookies = CookieManager.getInstance().getCookie("http://gamesdk.example");
		assertTrue(cookies, cookies.contains("wigame_config_apiserver=/wiapi")
				&& cookies.contains("wigame_config_sdk_version=3.4.1"));

		// The transaction id is URL-encoded ("T%2042"), and the receipt checked below is its
		// decoded form "T 42".
		ajax(web(c), "/purchase", "post", "transaction_id=T%2042", "1");
		assertTrue(c.isFinishing());
		destroyFinished(false);
		assertEquals("T 42", new String(result(1011, WiGame.IAPErrorCode.E_OK).getReceipt(), "UTF-8"));
	}

	@Test
	public void thePagesMessagesAndRequestsGoThroughTheBridge() throws Exception {
		final ChargeBuy c = open("sword");
		// The toast is posted to the main thread, so the looper must be idled before reading it.
		ajax(web(c), "/showinfo", "post", "msg=hello%20there", "1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello there", ShadowToast.getTextOfLatestToast());
		// The decoded ra_url is loaded straight into the WebView.
		ajax(web(c), "/requireauth", "post", "ra_url=http%3A%2F%2Fauth.example%2Fra", "2");
		assertEquals("http://auth.example/ra", lastUrl(c));

		// This call answers asynchronously, so the test waits until a javascript: URL has been
		// loaded.
		ajax(web(c), "/echo", "post", "a=1&b=x%20y", "r3", "true");
		await(() -> lastUrl(c).startsWith("javascript:"));
		String reply = lastUrl(c);
		assertTrue(reply, reply.startsWith("javascript:wigame_response('r3',200,{") && reply.endsWith("})"));
		// Cuts from the first '{' to just before the closing ')', leaving the JSON object whose
		// "params" echo the decoded request.
		JSONObject params = new JSONObject(reply.substring(reply.indexOf('{'), reply.length() - 1)).getJSONObject("params");
		assertEquals("x y", params.getString("b"));

		// An unknown endpoint is answered with 404 and the same message is also shown as a toast.
		ajax(web(c), "/nothing", "get", "a=1", "r4");
		await(() -> lastUrl(c).contains("'r4'"));
		assertEquals("javascript:wigame_response('r4',404,'unknown endpoint nothing')", lastUrl(c));
		assertEquals("unknown endpoint nothing", ShadowToast.getTextOfLatestToast());

		// sendsms starts an smsto: intent with the template as its body and leaves the screen
		// open.
		ajax(web(c), "/sendsms", "post", "phone_number=10086&template=hi", "5");
		Intent sms = shadowOf(c).getNextStartedActivity();
		assertEquals("smsto:10086", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));
		assertFalse(c.isFinishing());
	}

	@Test
	public void thePollMarksTheOrderPaidOnlyByItsOwnPayment() throws Exception {
		// An earlier coin purchase is completed first, so a payment already exists for bob; the
		// poll must still not count it as this order's payment.
		server.grantCoins("bob", 30);
		final PurchaseDialog d = start(PurchaseDialog.class, new Intent().putExtra("alias", "sword"));
		await(() -> view(d, "wy_b_buy").getVisibility() == View.VISIBLE);
		PurchaseDialogTest.typeVerifyCode(d, server);
		// Consumes the dialog's result so that later result calls see only the charge screen's.
		result(1011, WiGame.IAPErrorCode.E_OK);

		final ChargeBuy c = open("sword");
		ajax(web(c), "/charge_and_buy", "post", "item_alias=sword&item_count=2", "r1", "true");
		await(() -> lastUrl(c).contains("'r1'"));
		// The listener can fire off the test thread, hence a thread-safe list; it keeps only
		// events of type 94.
		final List<CloudEvent> polls = new CopyOnWriteArrayList<CloudEvent>();
		CloudEventListener l = e -> {
			if (e.type == 94) {
				polls.add(e);
			}
		};
		CloudEventDispatcher.getInstance().addListener(l);
		// Advancing the main looper five seconds lets exactly one poll run while the order is
		// still unpaid.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> polls.size() == 1);
		CloudEventDispatcher.getInstance().removeListener(l);
		assertFalse(c.paid);
		GameServer.Order o = server.getOrders().get(0);
		// Marks this order paid on the server; the next five-second advance lets a poll see it.
		server.markPaid(o.id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> c.paid);
		assertEquals("Payment successful", ShadowToast.getTextOfLatestToast());
		// Closing after payment reports success with the order's transaction id instead of a
		// cancel.
		click(c, "wy_b_close");
		destroyFinished(false);
		assertEquals(o.transactionId, new String(result(1011, WiGame.IAPErrorCode.E_OK).getReceipt(), "UTF-8"));
	}

	@Test
	public void paymentProvidersAnswerThroughBroadcasts() throws Exception {
		ChargeBuy c = open("sword");
		// With no payment set for "a1", the provider's answer ends the screen and it reports a
		// cancel.
		ajax(web(c), "/alipay", "post", "order_id=a1&subject=A%20sword&body=b&total_fee=1&notify_url=http%3A%2F%2Fn", "2");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.isFinishing());
		destroyFinished(false);
		result(10111, WiGame.IAPErrorCode.E_CANCELLED);

		c = open("sword");
		// Marks "a2" as paid in the provider, so its broadcast reports success with receipt
		// "alipay-a2".
		AlipayProvider.setPaid("a2");
		ajax(web(c), "/alipay", "post", "order_id=a2&subject=A%20sword&body=b&total_fee=1&notify_url=http%3A%2F%2Fn", "2");
		shadowOf(Looper.getMainLooper()).idle();
		destroyFinished(false);
		assertEquals("alipay-a2", new String(result(1011, WiGame.IAPErrorCode.E_OK).getReceipt(), "UTF-8"));
		// Only one outcome was reported per screen.
		assertTrue(results.isEmpty());
	}

	@Test
	public void closeBackAndTheWindowClosingReportOneCancel() throws Exception {
		// Close button, back and the page closing its window must each report exactly one cancel.
		ChargeBuy c = open("sword");
		click(c, "wy_b_close");
		destroyFinished(false);
		result(10111, WiGame.IAPErrorCode.E_CANCELLED);

		c = open("sword");
		back(c);
		destroyFinished(false);
		result(10111, WiGame.IAPErrorCode.E_CANCELLED);

		c = open("sword");
		shadowOf(web(c)).getWebChromeClient().onCloseWindow(web(c));
		destroyFinished(false);
		result(10111, WiGame.IAPErrorCode.E_CANCELLED);
		// Flushes anything still queued, then proves that no second cancel arrived.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.isEmpty());
	}
}
