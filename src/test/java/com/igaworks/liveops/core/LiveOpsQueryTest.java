/*
 * Tests LiveOpsQuery and BackendRequestManager end to end against the backend that
 * LiveOpsBackend.start returns. Before each test, setUp resets that backend and fills the "Score"
 * collection with four rows. Each test then drives requests through two helpers: call for raw
 * manager commands, and find for queries. Both helpers wait through LiveOpsTestSupport.await,
 * which fails the test if no answer comes in time.
 */
package com.igaworks.liveops.core;

import static com.igaworks.liveops.LiveOpsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.igaworks.liveops.net.BackendRequestManager;
import com.igaworks.liveops.net.ILiveOpsHTTPSCallback;
import com.igaworks.stub.LiveOpsBackend;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LiveOpsQueryTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final BackendRequestManager manager = BackendRequestManager.getBackendRequestManager();
	private LiveOpsBackend backend;

	/**
	 * Lets call accept any manager method of this shape as a method reference, such as
	 * manager::countCollection.
	 */
	private interface Call {
		void send(Context context, String body, ILiveOpsHTTPSCallback cb);
	}

	/**
	 * Only the response text is kept, and the error is ignored. A request that never answers
	 * therefore fails in await instead of returning.
	 */
	private JSONObject call(Call call, String body) throws Exception {
		final AtomicReference<String> reply = new AtomicReference<String>();
		call.send(app, body, (rs, e) -> reply.set(rs));
		await("reply", () -> reply.get() != null);
		return new JSONObject(reply.get());
	}

	/**
	 * The rest argument begins with a comma. For example, body(",\"row\":{...}") gives
	 * {"appKey":"infinity","id":"Score","row":{...}}.
	 */
	private static String body(String rest) {
		return "{\"appKey\":\"infinity\",\"id\":\"Score\"" + rest + "}";
	}

	private List<LiveOpsObject> find(LiveOpsQuery<LiveOpsObject> query, final AtomicReference<LiveOpsException> error) throws Exception {
		final List<LiveOpsObject> found = new ArrayList<LiveOpsObject>();
		final boolean[] done = {false};
		query.findInBackground(app, (objects, e) -> {
			if (objects != null)
				found.addAll(objects);
			error.set(e);
			// The done flag is set last, so await returns only after both the rows and the error
			// are recorded.
			done[0] = true;
		});
		await("query", () -> done[0]);
		return found;
	}

	@Before
	public void setUp() throws Exception {
		backend = LiveOpsBackend.start();
		backend.reset();
		// Only collection creation checks for code 0. Bob is the single row that has a banned
		// field.
		assertEquals(0, call(manager::createCollection, body("")).getInt("code"));
		call(manager::createRowCollection, body(",\"row\":{\"name\":\"alice\",\"points\":30}"));
		call(manager::createRowCollection, body(",\"row\":{\"name\":\"malik\",\"points\":12}"));
		call(manager::createRowCollection, body(",\"row\":{\"name\":\"carl\",\"points\":20}"));
		call(manager::createRowCollection, body(",\"row\":{\"name\":\"bob\",\"points\":50,\"banned\":true}"));
	}

	@Test
	public void queryFindsTheCreatedRowsThatMatchItsConditions() throws Exception {
		LiveOpsQuery<LiveOpsObject> query = LiveOpsQuery.getQuery("Score");
		// With points > 10 all four rows pass. Name containing "li" keeps alice and malik, and bob
		// would be dropped anyway. Sorting descending gives alice (30) before malik (12).
		query.whereGreaterThan("points", 10);
		query.whereContains("name", "li");
		query.whereDoesNotExist("banned");
		query.orderDescending("points");
		AtomicReference<LiveOpsException> error = new AtomicReference<LiveOpsException>();
		List<LiveOpsObject> rows = find(query, error);

		assertNull(error.get());
		assertEquals(2, rows.size());
		assertEquals("alice", rows.get(0).getString("name"));
		assertEquals("malik", rows.get(1).getString("name"));

		final AtomicReference<LiveOpsObject> one = new AtomicReference<LiveOpsObject>();
		LiveOpsQuery.getQuery("Score").getInBackground(rows.get(1).getString("objectId"), app, (object, e) -> one.set(object));
		await("get by id", () -> one.get() != null);
		assertEquals(12, one.get().getInt("points"));
	}

	@Test
	public void countUpdateAndDeleteActOnTheSameRows() throws Exception {
		// Of 30, 12, 20 and 50, three are below 40. Then malik becomes 99 and bob is deleted, so
		// the highest row left is malik.
		assertEquals(3, call(manager::countCollection, body(",\"where\":{\"points\":{\"$lt\":40}}")).getInt("count"));
		assertEquals(1, call(manager::updateCollectionRow, body(",\"where\":{\"name\":\"malik\"},\"row\":{\"points\":99}")).getInt("count"));
		assertEquals(1, call(manager::delCollectionRow, body(",\"where\":{\"banned\":{\"$exists\":true}}")).getInt("count"));

		LiveOpsQuery<LiveOpsObject> query = LiveOpsQuery.getQuery("Score");
		query.orderDescending("points");
		query.setLimit(1);
		List<LiveOpsObject> rows = find(query, new AtomicReference<LiveOpsException>());
		assertEquals(1, rows.size());
		assertEquals("malik", rows.get(0).getString("name"));
		assertEquals(99, rows.get(0).getInt("points"));
	}

	@Test
	public void serverErrorCodeAndUnavailableServerComeBackAsLiveOpsException() throws Exception {
		AtomicReference<LiveOpsException> error = new AtomicReference<LiveOpsException>();
		assertTrue(find(LiveOpsQuery.getQuery("Missing"), error).isEmpty());
		assertEquals("Message from server: CANT_FIND_DOCUMENT", error.get().getMessage());

		// Making getRow fail turns the next query into an HTTP 503 error.
		backend.setFailing("/v1/collections/getRow", true);
		error.set(null);
		assertTrue(find(LiveOpsQuery.getQuery("Score"), error).isEmpty());
		assertTrue(error.get().getMessage().contains("HTTP 503"));
	}
}
