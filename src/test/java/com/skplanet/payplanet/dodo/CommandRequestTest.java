/*
 * Checks IapClient command requests against the stub BillingServer. The server answers a command
 * once, and the same command is then answered from PayplanetContext's cache. A server failure
 * reports "-1" and empties the cache, validation failures return negative codes, and
 * exitGracefully shuts the request executor. Command outcomes arrive on a worker thread, so
 * Outcome blocks on a latch. code() reads the result code out of the Bundles IapClient returns,
 * and PaymentTest uses it as well.
 */
package com.skplanet.payplanet.dodo;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.jalnovia.infinity.MainActivity;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.payplanet.dodo.util.IapRequest;
import com.skplanet.payplanet.dodo.util.ParameterBuilder;
import com.skplanet.payplanet.iap.client.PayplanetContext;
import com.skplanet.stub.BillingServer;
import com.skplanet.stub.PaymentHost;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandRequestTest {
	/**
	 * One fixed command text; the tests compare the billing server's query field by field with its
	 * JSON.
	 */
	private static final String COMMAND = ParameterBuilder.makeCommandParams("device-1", "gold_100", "1");
	private MainActivity activity;

	/** Takes the outcome of one command, which arrives on the request worker thread. */
	static class Outcome implements IapPlugin.RequestCallback {
		/**
		 * Either callback counts the latch down. The latch and the volatile fields together make
		 * the worker thread's writes visible to the test thread.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		volatile IapResponse response;
		volatile String code;

		@Override
		public void onResponse(IapResponse data) {
			response = data;
			done.countDown();
		}

		@Override
		public void onError(String reqId, String errCode, String errMsg) {
			code = errCode;
			done.countDown();
		}

		Outcome await() throws InterruptedException {
			// The bounded wait makes a missing callback fail the test after 30 seconds instead of
			// hanging it.
			assertTrue(done.await(30, SECONDS));
			return this;
		}
	}

	/** The result code, the only int in the bundles IapClient returns (their keys are hidden). */
	public static int code(Bundle bundle) {
		// The first Integer value found is returned. If a bundle held several ints, keySet order
		// would decide which one; a bundle with none fails with "no code".
		for (String key : bundle.keySet()) {
			if (bundle.get(key) instanceof Integer) {
				return bundle.getInt(key);
			}
		}
		throw new AssertionError("no code");
	}

	@Before
	public void startApp() throws Exception {
		PaymentHost.install(RuntimeEnvironment.getApplication());
		PaymentHost.startServers();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The cache is cleared once the app is up, so an entry from an earlier test can't answer
		// this test's first command.
		PayplanetContext.getInstance().getCacheManager().clearCache();
	}

	@After
	public void stopServers() {
		PaymentHost.stopServers();
	}

	@Test
	public void commandIsAnsweredByTheBillingServerThenFromTheCache() throws Exception {
		Outcome first = new Outcome();
		assertEquals(0, code(IapClient.getClient(activity).handleCommandRequest(COMMAND, first)));
		assertEquals(BillingServer.UNPAID, first.await().response.getContentToString());

		JSONObject command = new JSONObject(COMMAND);
		JSONObject sent = PaymentHost.billing.queries.get(0);
		for (Iterator<String> keys = command.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// Every command field must be sent with the same string value.
			assertEquals(command.get(key).toString(), sent.get(key).toString());
		}
		// The query must hold exactly one field more than the command; for example, a command with
		// three fields is sent with four.
		assertEquals(command.length() + 1, sent.length());
		assertEquals(1, PaymentHost.billing.devices.size());

		Outcome again = new Outcome();
		assertEquals(0, code(IapClient.getClient(activity).handleCommandRequest(COMMAND, again)));
		assertEquals(BillingServer.UNPAID, again.await().response.getContentToString());
		// Still one query: the second answer came from the cache, not the server.
		assertEquals(1, PaymentHost.billing.queries.size());
	}

	@Test
	public void aFailingServerGivesMinusOneAndClearsTheCache() throws Exception {
		Outcome cached = new Outcome();
		IapClient.getClient(activity).handleCommandRequest(COMMAND, cached);
		cached.await();
		PaymentHost.billing.stop();
		Outcome failed = new Outcome();
		// A different product (gold_200) keeps the cache from answering, so the stopped server is
		// actually reached and the request fails.
		IapClient.getClient(activity).handleCommandRequest(ParameterBuilder.makeCommandParams("device-1", "gold_200", "1"), failed);
		assertEquals("-1", failed.await().code);
		// A request with a null callback is built only as a cache key. Its entry is gone, so the
		// failure cleared what the first command had cached.
		assertFalse(PayplanetContext.getInstance().getCacheManager().checkData(IapRequest.makeCommandRequest(COMMAND, null)));
	}

	@Test
	public void validationAnswersItsCodes() {
		Outcome never = new Outcome();
		// An application context instead of an activity gives -1; text without the mandatory
		// fields gives -5.
		assertEquals(-1, code(IapClient.getClient(activity.getApplication()).handleCommandRequest(COMMAND, never)));
		assertEquals(-5, code(IapClient.getClient(activity).handleCommandRequest("{\"product\":\"gold_100\"}", never)));
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network the answer is -4.
		assertEquals(-4, code(IapClient.getClient(activity).handleCommandRequest(COMMAND, never)));
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = new Bundle();
		// The network is still missing here, yet -3 is returned, so the meta-data check runs
		// before the network check.
		assertEquals(-3, code(IapClient.getClient(activity).handleCommandRequest(COMMAND, never)));
	}

	@Test
	public void exitGracefullyStopsTheExecutor() throws Exception {
		IapClient client = IapClient.getClient(activity);
		Outcome answered = new Outcome();
		client.handleCommandRequest(COMMAND, answered);
		answered.await();
		client.exitGracefully();
		// Once exitGracefully has run, a new request throws RejectedExecutionException in the
		// caller's thread instead of being queued.
		assertThrows(RejectedExecutionException.class,
				() -> client.handleCommandRequest(ParameterBuilder.makeCommandParams("device-1", "gold_200", "1"), new Outcome()));
	}
}
