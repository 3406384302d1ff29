/*
 * Drives payments through IapClient against the stub PaymentHost servers. startPayment sends a
 * payment request from MainActivity, builds IapWeb from the intent that request started, and runs
 * the main looper until idle. Each test then acts on that screen with the page's answer, a back
 * key and dialog confirmation, a Tmoney balance request or a bridge payment result. It checks what
 * reaches the Outcome callback, the WebView or the service bindings. Servers start before each
 * test and stop after it.
 */
package com.skplanet.dodo;

import static android.os.Looper.getMainLooper;
import static com.skplanet.payplanet.dodo.CommandRequestTest.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.KeyEvent;

import com.jalnovia.infinity.MainActivity;
import com.skplanet.payplanet.dodo.IapClient;
import com.skplanet.payplanet.dodo.PaymentValidator;
import com.skplanet.payplanet.dodo.util.ParameterBuilder;
import com.skplanet.payplanet.dodo.webview.IapWebViewManager;
import com.skplanet.stub.PaymentHost;
import com.skplanet.stub.PaymentPageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	/**
	 * The launcher activity built in startApp; IapClient requests are made with it as context.
	 */
	private MainActivity activity;

	/** Takes the outcome of one payment, which arrives on the main thread. */
	static class Outcome implements IapPlugin.RequestCallback {
		/**
		 * A field that is still null means the matching callback has not run; the tests read them
		 * only after idling the main looper.
		 */
		IapResponse response;
		String reqId;
		String code;
		String message;

		@Override
		public void onResponse(IapResponse data) {
			response = data;
		}

		@Override
		public void onError(String reqId, String errCode, String errMsg) {
			this.reqId = reqId;
			code = errCode;
			message = errMsg;
		}
	}

	@Before
	public void startApp() throws Exception {
		PaymentHost.install(RuntimeEnvironment.getApplication());
		PaymentHost.startServers();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stopServers() {
		PaymentHost.stopServers();
	}

	/** Starts a payment from the launcher and brings up the screen it asked for. */
	private ActivityController<IapWeb> startPayment(Outcome outcome) {
		// These are the payment text fields; "gold_100" is later looked for in what the page
		// server received and in the balance answer.
		String param = ParameterBuilder.makePaymentParams("device-1", "gold_100", "trx-1", "Gold");
		// 0 means the request was accepted; validation failures return other codes, such as -5
		// below.
		assertEquals(0, code(IapClient.getClient(activity).handlePaymentRequest(param, outcome)));
		// Robolectric records started activities without launching them, so IapWeb is built here
		// from the recorded intent.
		Intent started = shadowOf(activity).getNextStartedActivity();
		ActivityController<IapWeb> screen = Robolectric.buildActivity(IapWeb.class, started).setup();
		// Idling runs the tasks the screen posted during setup, so each test acts on a screen that
		// is fully set up.
		shadowOf(getMainLooper()).idle();
		return screen;
	}

	@Test
	public void thePageAnswersUnpaidAndIapWebFinishes() throws Exception {
		Outcome outcome = new Outcome();
		IapWeb web = startPayment(outcome).get();
		// The page's answer reaches onError, not onResponse: the code is PaymentPageServer.UNPAID
		// and the request id is the uid of the screen's request.
		PaymentHost.pages.answer(web.getWebView());
		shadowOf(getMainLooper()).idle();

		assertEquals(PaymentPageServer.UNPAID, outcome.code);
		assertEquals(web.getRequest().getUid(), outcome.reqId);
		assertTrue(PaymentHost.pages.params.get(0).contains("gold_100"));
		assertTrue(web.isFinishing());
	}

	@Test
	public void backThenYesReportsTheCancel() {
		Outcome outcome = new Outcome();
		IapWeb web = startPayment(outcome).get();
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both the down and the up event are sent; the back press then shows a dialog whose
		// positive button confirms the cancel, which is reported as error "SYSTEM".
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();

		assertEquals("SYSTEM", outcome.code);
		assertTrue(web.isFinishing());
	}

	@Test
	public void aBalanceRequestFromThePageIsAnsweredIntoThePage() throws Exception {
		ActivityController<IapWeb> screen = startPayment(new Outcome());
		PaymentHost.pages.requestTmoneyBalance(screen.get().getWebView());
		shadowOf(getMainLooper()).idle();

		String loaded = shadowOf(screen.get().getWebView()).getLastLoadedUrl();
		// The balance comes back into the page as a javascript: URL calling onTmoneyBalance with 0
		// as its first argument and text that names the product.
		assertTrue(loaded.startsWith("javascript:onTmoneyBalance(0, '"));
		assertTrue(loaded.contains("gold_100"));
		screen.destroy();
		// Destroying the screen must unbind exactly one service connection.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void afterTheTmoneyServiceDisconnectsABalanceRequestIsDroppedAndTheScreenStillUnbinds() throws Exception {
		ActivityController<IapWeb> screen = startPayment(new Outcome());
		// The first bound connection is taken as the Tmoney one. Calling onServiceDisconnected on
		// it directly imitates that service going away.
		ServiceConnection tmoney = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
		tmoney.onServiceDisconnected(new ComponentName("com.tmoney.inapp", "com.tmoney.inapp.BillingService"));
		PaymentHost.pages.requestTmoneyBalance(screen.get().getWebView());
		shadowOf(getMainLooper()).idle();

		// After the disconnect the balance request gets no onTmoneyBalance answer, yet destroy
		// still unbinds the connection.
		assertTrue(!shadowOf(screen.get().getWebView()).getLastLoadedUrl().startsWith("javascript:onTmoneyBalance"));
		screen.destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void aPaidResultReachesOnResponse() {
		Outcome outcome = new Outcome();
		IapWeb web = startPayment(outcome).get();
		// The private webViewManager field is read by reflection so the bridge's onPaymentResult
		// can be called as the page would call it. Code "0" with the receipt JSON must reach
		// onResponse unchanged.
		ReflectionHelpers.<IapWebViewManager>getField(web, "webViewManager").getJsbridge().onPaymentResult("0", "{\"receipt\":\"r-1\"}");
		shadowOf(getMainLooper()).idle();

		assertEquals("{\"receipt\":\"r-1\"}", outcome.response.getContentToString());
	}

	@Test
	public void theCheckerLooksForIapWeb() {
		// PaymentValidator keeps the name of the payment activity in a private field, read here by
		// reflection.
		String paymentActivity = ReflectionHelpers.getField(new PaymentValidator(activity, ""), "mainActivityName");
		assertTrue(paymentActivity.equals(IapWeb.class.getName()));
	}

	@Test
	public void aPaymentTextWithoutTheMandatoryFieldsGivesMinusFive() {
		// "gold" is not the JSON the payment builder makes, so validation returns -5 at once,
		// before any screen starts.
		assertEquals(-5, code(IapClient.getClient(activity).handlePaymentRequest("gold", new Outcome())));
	}
}
