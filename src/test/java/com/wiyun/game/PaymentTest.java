/*
 * Drives WiGame's payment entry points (MM in-app, UMP, Alipay and MoPay) against the GameServer
 * and the provider classes in com.wiyun.stubs.pay and mm.vending. Outcomes are read from what
 * Robolectric records: broadcasts, dialogs, toasts and started activities. broadcasts returns and
 * clears what was sent since the last call, so each step sees only its own output. openGame starts
 * a plain game activity and clears the broadcasts from login, and clearPayments resets mmOnly and
 * UMP state after each test.
 */
package com.wiyun.game;

import static com.wiyun.game.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.wiyun.game.event.CloudEvent;
import com.wiyun.game.event.CloudEventDispatcher;
import com.wiyun.game.event.CloudInterceptor;
import com.wiyun.game.iap.ump.UMPPayment;
import com.wiyun.stubs.GameServer;
import com.wiyun.stubs.pay.AlipayProvider;
import com.wiyun.stubs.pay.MoPayProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The payment entries of WiGame: MM in-app payment, UMP through its plug-in, Alipay and MoPay.
 * Every provider answers unpaid unless the test itself marks an order paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends LoggedInTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity game;

	/** The actions broadcast since the last call; waits for at least one when told. */
	private List<Intent> broadcasts(final boolean wait) throws Exception {
		// When wait is false the condition holds at once, so the list may be empty. When it is
		// true, the wait lasts until at least one broadcast exists.
		await(() -> !wait || !shadowOf(app).getBroadcastIntents().isEmpty());
		List<Intent> l = new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
		// The copy is taken before clearing, so nothing sent later is lost or counted twice.
		shadowOf(app).clearBroadcastIntents();
		return l;
	}

	/** A new server order for the shield, as chargeAndBuy makes it; returns its id. */
	private GameServer.Order newOrder() throws Exception {
		// The new order is appended at index before. With one existing order, for example, it is
		// get(1).
		final int before = server.getOrders().size();
		CloudApi.chargeAndBuy(null, "shield", 1);
		await(() -> server.getOrders().size() > before);
		return server.getOrders().get(before);
	}

	private static String progressText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns null unless the latest dialog is a showing ProgressDialog, so callers can tell
		// when progress has ended.
		return d instanceof ProgressDialog && d.isShowing() ? shadowOf((ProgressDialog) d).getMessage().toString() : null;
	}

	private UMPPayment startedUMP() {
		Intent i = shadowOf(app).getNextStartedActivity();
		// Checks that the recorded intent targets UMPPayment before starting it by hand.
		assertEquals(UMPPayment.class.getName(), i.getComponent().getClassName());
		return start(UMPPayment.class, i);
	}

	private void installPlugin(int versionCode) {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.umpay.huafubao";
		// The installed version decides the prompt: version 0 gets the reinstall prompt in the
		// outdated-plugin test.
		p.versionCode = versionCode;
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	@Before
	public void openGame() {
		game = start(Activity.class, new Intent());
		// Drops broadcasts sent during login, so the first broadcasts call sees only the test's
		// own.
		shadowOf(app).clearBroadcastIntents();
	}

	@After
	public void clearPayments() {
		WiGame.mmOnly = false;
		WiGame.clearUMP();
	}

	@Test
	public void mmInAppPaymentInitialisesAuthorisesAndAnswersUnpaid() throws Exception {
		GameServer.Order o = newOrder();
		// Without mmOnly, the flow shows progress dialogs and then an alert.
		WiGame.startMMIAP(game, o.id, o.paycode);
		List<String> shown = new ArrayList<String>();
		shown.add(progressText());
		// Running one task at a time records each progress message before the next replaces it.
		// Only changed texts are appended, so repeats collapse.
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			String text = progressText();
			if (text != null && !text.equals(shown.get(shown.size() - 1)))
				shown.add(text);
		}
		assertEquals("[Initializing..., Authorizing...]", shown.toString());
		assertNull(progressText());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("订购失败！", shadowOf(d).getMessage().toString());
		// In this mode the failure is shown in the alert and no broadcast is sent.
		assertTrue(broadcasts(false).isEmpty());

		WiGame.mmOnly = true;
		// With mmOnly set, the same unpaid order is reported by broadcast instead.
		WiGame.startMMIAP(game, o.id, o.paycode);
		assertEquals("com.wiyun.game.MM_CHECK_PAYMENT_FAILED", broadcasts(true).get(0).getAction());
		assertFalse(server.getOrders().get(0).paid);
	}

	@Test
	public void mmCheckPaymentResultsLeadWherePaymentSays() throws Exception {
		// billed by MM (the test's own call) and paid on the server: the transaction id comes back
		GameServer.Order o = newOrder();
		server.markPaid(o.id);
		// Paid both on the server and by MM, so the OK broadcast carries the server order's
		// transaction id.
		mm.vending.Purchase.markPaid(o.paycode, "mm-1");
		WiGame.startMMIAP(game, o.id, o.paycode);
		List<Intent> sent = broadcasts(true);
		assertEquals("com.wiyun.game.ACTION_MM_CHECK_PAYMENT_OK", sent.get(0).getAction());
		assertEquals(server.getOrders().get(0).transactionId, sent.get(0).getStringExtra("transaction_id"));

		// checked before (1), or not paid on the server (3): not completed
		GameServer.Order unpaid = newOrder();
		// o has already been checked once, and unpaid was never marked paid on the server. Both
		// end with the toast and a failure with no error_code.
		for (GameServer.Order each : new GameServer.Order[] { o, unpaid }) {
			mm.vending.Purchase.markPaid(each.paycode, "mm-2");
			WiGame.startMMIAP(game, each.id, each.paycode);
			sent = broadcasts(true);
			assertEquals("Payment not completed", ShadowToast.getTextOfLatestToast());
			assertEquals("com.wiyun.game.MM_CHECK_PAYMENT_FAILED", sent.get(0).getAction());
			assertFalse(sent.get(0).hasExtra("error_code"));
		}

		// SUCCEED without a transaction id counts as not enough money
		CloudInterceptor noTransaction = new CloudInterceptor() {
			@Override
			public void onInterceptCloudEvent(CloudEvent event) {
				// Blanks the data of every type-106 event, so the check succeeds without a
				// transaction id. That must be reported as E_NOT_ENOUGH, by its ordinal.
				if (event.type == 106)
					event.data = "";
			}
		};
		CloudEventDispatcher.getInstance().addInterceptor(noTransaction);
		try {
			GameServer.Order third = newOrder();
			server.markPaid(third.id);
			mm.vending.Purchase.markPaid(third.paycode, "mm-3");
			WiGame.startMMIAP(game, third.id, third.paycode);
			sent = broadcasts(true);
		} finally {
			CloudEventDispatcher.getInstance().removeInterceptor(noTransaction);
		}
		assertEquals("com.wiyun.game.MM_CHECK_PAYMENT_FAILED", sent.get(0).getAction());
		assertEquals(WiGame.IAPErrorCode.E_NOT_ENOUGH.ordinal(), sent.get(0).getIntExtra("error_code", -1));
	}

	@Test
	public void umpPromptsToInstallThePluginThenHandsItTheOrder() throws Exception {
		// No plugin is installed, so UMPPayment is started with the order and prompts to install.
		WiGame.startUMP("o1", "g1", "100");
		UMPPayment u = startedUMP();
		assertEquals("o1", u.getIntent().getStringExtra("order_id"));
		// the progress dialog (an AlertDialog too) comes first
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Install payment plug-in", shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(u).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// the installer reads the private copy through the SDK's provider, by its read grant
		assertEquals("content://com.wiyun.game.umpplugin/temp.apk", install.getDataString());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Copying the provider's content to a file and parsing it as an archive shows the stream
		// is a real APK for the plugin package.
		File copy = File.createTempFile("plugin", ".apk");
		try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
			Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		PackageInfo plugin = app.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0);
		assertEquals("com.umpay.huafubao", plugin.packageName);
		assertTrue(u.isFinishing());

		// Installing at the archive's own version and broadcasting PACKAGE_ADDED makes the flow
		// start UMPPayment again.
		installPlugin(plugin.versionCode);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.umpay.huafubao")));
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Resetting the dialog record lets the null check see only dialogs shown after the
		// install.
		ShadowAlertDialog.reset();
		u = startedUMP();
		shadowOf(Looper.getMainLooper()).idle();
		// With a current plugin there is no prompt. The screen finishes, UMP_FAILED is the last
		// broadcast and no receiver is left registered.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(u.isFinishing());
		List<Intent> sent = broadcasts(true);
		assertEquals("com.wiyun.game.UMP_FAILED", sent.get(sent.size() - 1).getAction());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void umpAnOutdatedPluginIsOfferedAgainAndAPaidResultIsOk() throws Exception {
		// Version 0 is outdated, so the reinstall prompt and an immediate UMP_FAILED follow.
		installPlugin(0);
		WiGame.startUMP("o2", "g2", "200");
		startedUMP();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Reinstall payment plug-in", shadowOf(prompt).getTitle().toString());
		assertEquals("com.wiyun.game.UMP_FAILED", broadcasts(true).get(0).getAction());

		// the plug-in's answer for a paid order (the test's own call)
		WiGame.startUMP("o3", "g3", "300");
		Activity u = Robolectric.buildActivity(UMPPayment.class, shadowOf(app).getNextStartedActivity()).create().get();
		// onActivityResult is protected in Activity, so reflection delivers the plugin's answer to
		// the created screen.
		Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		m.setAccessible(true);
		// A RESULT_OK carrying succ true is reported as UMP_OK, finishes the screen and leaves no
		// receiver registered.
		m.invoke(u, 5554, Activity.RESULT_OK, new Intent().putExtra("succ", true));
		assertEquals("com.wiyun.game.UMP_OK", broadcasts(true).get(0).getAction());
		assertTrue(u.isFinishing());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void alipayAndMoPayTakeTheOrderAndAnswerUnpaid() throws Exception {
		WiGame.startAlipay(game, "a9", "Shield", "one shield", "5", "http://notify.example");
		// AlipayProvider records each order; index 1 holds the subject, "Shield" here.
		assertEquals("Shield", AlipayProvider.getOrders().get(AlipayProvider.getOrders().size() - 1)[1]);
		List<Intent> sent = broadcasts(true);
		assertEquals("com.wiyun.game.ALIPAY_FAILED", sent.get(0).getAction());

		WiGame.startMoPay("50", "btn9", "sec");
		// MoPay records the order with btn9 at index 1 but sends no broadcast and reports no
		// result.
		assertEquals("btn9", MoPayProvider.getOrders().get(MoPayProvider.getOrders().size() - 1)[1]);
		assertTrue(broadcasts(false).isEmpty());
		assertTrue(results.isEmpty());
	}
}
