/*
 * Tests the popup flow end to end against a stub backend and a real activity. A fetch stores the
 * popup spaces by revision, and a check of space "main" filters campaigns and shows the first one.
 * The queue is then walked as popups are closed. Clicks, impressions and "not today" choices land
 * in the popup history database, which the filters read on the next check. Shared static state in
 * PopUpHandler, the history table and the event listener is reset before each test, so results do
 * not depend on test order.
 */
package com.igaworks.liveops.livepopup;

import static com.igaworks.liveops.LiveOpsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.igaworks.IgawCommon;
import com.igaworks.core.AESGetPuid;
import com.igaworks.dao.CoreIDDAO;
import com.igaworks.liveops.core.LiveOpsUser;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PopupClickRestoreDAO;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.dao.PopupHistoryDBManager;
import com.igaworks.liveops.model.LiveOpsPopupCampaign;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.stub.LiveOpsBackend;
import com.jalnovia.infinity.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopUpHandlerTest {
	private static final String NOTICELINK = "/v1/referrallink/noticelink";

	private LiveOpsBackend backend;
	private MainActivity activity;
	/**
	 * Each show() bumps this, so the backend always serves a revision the app has not stored yet.
	 */
	private int revision = 0;
	private final List<String> deepLinks = new ArrayList<String>();
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		backend = LiveOpsBackend.start();
		backend.reset();
		// The bundled image is served by the stub as /p.png and used as the image of every
		// campaign.
		backend.putFile("/p.png", getClass().getClassLoader().getResourceAsStream("com/igaworks/liveops/res/btn_long_normal.png").readAllBytes());
		PopUpHandler.popupDialog = null;
		PopUpHandler.currentPopupCp = null;
		// The handler keeps the open dialog and its queue in static fields, which must be cleared
		// between tests.
		PopUpHandler.currentPopupCpList = null;
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PopupHistoryDAO.getDAO(activity);
		// Old impressions in the history table would trip the caps, so the table is emptied before
		// each test.
		PopupHistoryDBManager.getInstance().getDatabase().delete("PopupCpHistory", null, null);
		PopupHistoryDBManager.getInstance().closeDatabase();
		// The listener records cancel and click callbacks in order, so the tests can assert the
		// exact sequence.
		PopUpHandler.mLiveOpsPopupEventListener = new LiveOpsPopupEventListener() {
			public void onCancelPopupBtnClick() {
				events.add("cancel");
			}

			public void onPopupClick() {
				events.add("click");
			}
		};
	}

	/** A campaign as the backend sends it (shared/maps/liveops.md §7.1), image, deep link, no caps that bite. */
	private JSONObject campaign(String id, int order) throws Exception {
		// The period runs from 2020 to 2099, the time window spans the whole day and noticeDay
		// lists 0 to 6, so this campaign passes every filter; each test overrides one field to
		// trip one filter.
		return new JSONObject("{\"popupSpaceId\":\"s1\",\"name\":\"n\",\"status\":0,\"noticeViewType\":0,\"webPageUrl\":\"\",\"noticeLinkType\":2,"
				+ "\"buttonText\":\"Go\",\"linkUrl\":\"\",\"deepLink\":\"{\\\"k\\\":1}\",\"deepLinkUrl\":\"\",\"stopTodayOption\":true,\"ck\":\"123\",\"sub_ck\":\"1\","
				+ "\"noticePeriodStart\":\"2020-01-01T00:00:00\",\"noticePeriodEnd\":\"2099-01-01T00:00:00\",\"noticeTimeStart\":\"00:00:00\",\"noticeTimeEnd\":\"23:59:59\","
				+ "\"noticeMax\":10,\"noticeLimitTime\":0,\"noticeLimitMax\":5,\"noticeSessionMax\":3,\"noticeDay\":[0,1,2,3,4,5,6],\"where\":{},\"puids\":[]}")
				.put("_id", id).put("order", order).put("img", backend.url("/p.png"));
	}

	private JSONObject web(String id, int order) throws Exception {
		// noticeViewType 1 switches the campaign to a web page.
		return campaign(id, order).put("noticeViewType", 1).put("webPageUrl", backend.url("/page.html"));
	}

	private boolean fetch() throws Exception {
		// The array acts as a holder the callback lambda can write; it stays null until the fetch
		// answers.
		final Boolean[] result = new Boolean[1];
		LiveOpsUser.getPopUps(activity, r -> result[0] = r);
		await("popup resources", () -> result[0] != null);
		return result[0];
	}

	/** The backend gets a new revision of space "main", the app fetches it and checks the placement. */
	private void show(JSONObject... campaigns) throws Exception {
		// placementType 0 is sent with the space.
		backend.setPopups(++revision, new JSONArray().put(new JSONObject().put("popupSpaceKey", "main").put("placementType", 0).put("campaigns", new JSONArray(Arrays.asList(campaigns)))));
		assertTrue(fetch());
		PopUpHandler.checkAvailableCampaign(activity, "main", deepLinks::add);
	}

	private void logIn() throws Exception {
		IgawCommon.setUserId(activity, "hero-1");
		await("login", () -> LiveOpsUser.getLiveOpsUser() != null);
	}

	private LiveDialogContentsCreator shown() {
		assertTrue(PopUpHandler.popupDialog.isShowing());
		return PopUpHandler.popupDialog.contentsProvider;
	}

	private PopupHistoryModel history(String id) {
		return PopupHistoryDAO.getDAO(activity).getSingleCampaignHistory("main", id);
	}

	private void awaitImpression(final String id) throws Exception {
		await("impression of " + id, () -> history(id) != null);
	}

	private void clickLanding() {
		shown().landingBtn.performClick();
		// Advances the main looper by 400 ms so that delayed work posted by the click runs before
		// the assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** The ids that passed the filters on the last check: the one shown, then the queue. */
	private TreeSet<String> passed() {
		// A sorted set gives a stable string such as "[c2]", whatever the queue order.
		TreeSet<String> ids = new TreeSet<String>();
		if (PopUpHandler.currentPopupCp != null)
			ids.add(PopUpHandler.currentPopupCp.getCampaignId());
		for (LiveOpsPopupCampaign cp : PopUpHandler.currentPopupCpList)
			ids.add(cp.getCampaignId());
		return ids;
	}

	private static int colour(StateListDrawable states, int... state) {
		// Each state picks one bitmap from the list, and the colour of its top-left pixel
		// identifies it.
		states.setState(state);
		return ((BitmapDrawable) states.getCurrent()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void fetchStoresTheSpacesAndKeepsThemWhileTheRevisionIsUnchanged() throws Exception {
		backend.setFailing("/v1/users/getPopups", true);
		// A failing endpoint makes the fetch callback answer false.
		assertFalse(fetch());
		backend.setFailing("/v1/users/getPopups", false);

		backend.setPopups(3, new JSONArray().put(new JSONObject().put("popupSpaceKey", "main").put("campaigns", new JSONArray().put(campaign("c1", 1)))));
		assertTrue(fetch());
		String stored = LiveOpsCommonDAO.getInstance().getPopUpSpaces(activity);
		assertEquals("c1", new JSONArray(stored).getJSONObject(0).getJSONArray("campaigns").getJSONObject(0).getString("_id"));
		assertEquals(3, LiveOpsCommonDAO.getInstance().getPopupInfoRevision(activity));

		// The revision stays 3 but the campaigns are emptied; the app sends revision 3 and keeps
		// its stored spaces.
		backend.setPopups(3, new JSONArray());
		assertTrue(fetch());
		// Index 2 is the third request, since the failed first fetch is counted too.
		assertEquals(3, backend.requests("/v1/users/getPopups").get(2).json().getInt("revision"));
		assertEquals(stored, LiveOpsCommonDAO.getInstance().getPopUpSpaces(activity));
	}

	@Test
	public void imageCampaignShowsItsDownloadedImageAndClosingShowsTheNextInItsWebView() throws Exception {
		logIn();
		// c2 is listed first, yet c1 with order 1 is shown first, so the queue follows order and
		// not list position.
		show(web("c2", 2), campaign("c1", 1));

		final LiveDialogContentsCreator image = shown();
		awaitImpression("c1");
		assertTrue(image.popupIv.getDrawable() != null);
		assertEquals(1, history("c1").getNotice_count());
		assertEquals("Go", image.landingBtn.getText().toString());
		assertEquals(View.VISIBLE, image.checkBox.getVisibility());
		assertEquals(View.VISIBLE, image.checkBoxTv.getVisibility());
		StateListDrawable states = (StateListDrawable) image.landingBtn.getBackground();
		// The landing button has one colour at rest and another when pressed.
		assertEquals(0xFF1565C0, colour(states));
		assertEquals(0xFF0D47A1, colour(states, android.R.attr.state_pressed));

		image.cancelBtn.performClick();
		LiveDialogContentsCreator page = shown();
		assertNotSame(image, page);
		// The web popup builds no landing button.
		assertNull(page.landingBtn);
		assertEquals(backend.url("/page.html"), shadowOf(LiveDialogContentsCreator.popup_webview).getLastLoadedUrl());
		awaitImpression("c2");
	}

	@Test
	public void notTodayKeepsTheCampaignAwayAndBackOnTheLastPopupIsHeardAsCancel() throws Exception {
		logIn();
		show(campaign("c1", 1), web("c2", 2));
		awaitImpression("c1");
		// Ticking the checkbox marks c1 as not wanted today before the dialog moves on.
		shown().checkBox.performClick();
		shown().cancelBtn.performClick();
		awaitImpression("c2");

		// Back on the last popup closes the dialog and is reported as a cancel.
		PopUpHandler.popupDialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(PopUpHandler.popupDialog);
		assertEquals(Arrays.asList("cancel", "cancel"), events);
		await("not today", () -> history("c1").getIsShowTodayOption() == 0);

		PopUpHandler.checkAvailableCampaign(activity, "main", null);
		// After "not today", c1 no longer passes the filters while c2 still does.
		assertEquals("[c2]", passed().toString());
	}

	@Test
	public void lastPopupHiddenForAPauseIsShownAgainOnRestore() throws Exception {
		logIn();
		show(campaign("c1", 1));
		shown();

		// Backup hides the showing dialog, and restore shows it again.
		PopUpHandler.backupPopupForUnity();
		assertFalse(PopUpHandler.popupDialog.isShowing());
		PopUpHandler.restorePopupForUnity();
		shown();
	}

	@Test
	public void landingClickOpensTheTrackedLandingLink() throws Exception {
		logIn();
		// noticeLinkType 1 with a link URL opens the link through the tracking domain.
		show(campaign("c1", 1).put("noticeLinkType", 1).put("linkUrl", "https://shop.example/sale"));
		awaitImpression("c1");
		clickLanding();

		assertEquals(Arrays.asList("click"), events);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		Uri link = opened.getData();
		// With the query removed, the opened link equals the tracking domain; the parameters carry
		// the app key, ck and user id.
		assertEquals(LiveOpsNetConfiguration.POPUP_TRACKING_DOMAIN, link.buildUpon().clearQuery().build().toString());
		assertEquals("infinity", link.getQueryParameter("ak"));
		assertEquals("123", link.getQueryParameter("ck"));
		assertEquals("hero-1", link.getQueryParameter("usn"));
		assertEquals("true", link.getQueryParameter("doConversion"));
		await("conversion noted", () -> history("c1").getIsDoConversionTrue() == 1);
	}

	@Test
	public void deepLinkClickIsReportedAndHandsTheLinkToTheApp() throws Exception {
		logIn();
		// c1 uses noticeLinkType 2, which hands its deepLink JSON to the app callback; c2 also has
		// a deepLinkUrl, which is opened as a view intent.
		show(campaign("c1", 1), campaign("c2", 2).put("ck", "124").put("deepLinkUrl", "infinity://shop/7"));
		awaitImpression("c1");
		clickLanding();

		// The click is reported to the noticelink endpoint as a form, and the deep link reaches
		// the callback passed to show().
		await("click report", () -> backend.requests(NOTICELINK).size() == 1 && deepLinks.size() == 1);
		assertEquals("{\"k\":1}", deepLinks.get(0));
		Map<String, String> report = backend.requests(NOTICELINK).get(0).form();
		assertEquals("infinity", report.get("ak"));
		assertEquals("123", report.get("ck"));
		// agreement_key carries the stored Google ad id.
		assertEquals(CoreIDDAO.getInstance().getGoogleAdId(activity), report.get("agreement_key"));
		assertEquals("hero-1", report.get("usn"));
		assertEquals("true", report.get("doConversion"));
		await("conversion noted", () -> history("c1").getIsDoConversionTrue() == 1);

		shown().cancelBtn.performClick();
		awaitImpression("c2");
		clickLanding();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("infinity://shop/7", opened.getDataString());
		assertEquals(Arrays.asList("click", "cancel", "click"), events);
	}

	@Test
	public void clickThatCouldNotBeReportedIsSentWithTheNextPopups() throws Exception {
		logIn();
		backend.setFailing(NOTICELINK, true);
		show(campaign("c1", 1));
		awaitImpression("c1");
		clickLanding();
		// When the report fails, the click is parked in the click restore preferences.
		await("parked click", () -> PopupClickRestoreDAO.getPopupClickRestoreSP(activity).getAll().size() == 1);

		backend.setFailing(NOTICELINK, false);
		// The next availability check resends parked clicks; the count of 2 includes the failed
		// attempt.
		PopUpHandler.checkAvailableCampaign(activity, "main", null);
		await("resent click", () -> backend.requests(NOTICELINK).size() == 2);
		assertEquals("123", backend.requests(NOTICELINK).get(1).form().get("ck"));
		await("reported", () -> history("c1").getIsDoConversionTrue() == 1);
		assertTrue(PopupClickRestoreDAO.getPopupClickRestoreSP(activity).getAll().isEmpty());
	}

	@Test
	public void eachFilterRejectsItsCampaign() throws Exception {
		logIn();
		// Calendar gives Sunday as 1 and Saturday as 7, so DAY_OF_WEEK % 7 names tomorrow in a
		// 0-based week; for example, Saturday 7 becomes 0. A GMT+9 calendar is used for this.
		int tomorrow = Calendar.getInstance(TimeZone.getTimeZone("GMT+9")).get(Calendar.DAY_OF_WEEK) % 7;
		show(campaign("paused", 1).put("status", 1),
				campaign("not-started", 2).put("noticePeriodStart", "2098-01-01T00:00:00"),
				campaign("ended", 3).put("noticePeriodEnd", "2020-01-02T00:00:00"),
				campaign("before-hours", 4).put("noticeTimeStart", "23:59:59"),
				campaign("after-hours", 5).put("noticeTimeEnd", "00:00:00"),
				campaign("other-day", 6).put("noticeDay", new JSONArray().put(tomorrow)),
				campaign("other-users", 7).put("where", new JSONObject().put("gp7", "ios")),
				campaign("open", 8).put("where", new JSONObject().put("gp7", "android")));
		assertEquals("[open]", passed().toString());
	}

	@Test
	public void testCampaignShowsOnlyOnItsTestDevicesAndLeavesTheOthersFiltered() throws Exception {
		logIn();
		// The test device id is the encrypted Google ad id, matched against the campaign's puids.
		String puid = AESGetPuid.encrypt(CoreIDDAO.getInstance().getGoogleAdId(activity));
		show(campaign("other-device", 1).put("puids", new JSONArray().put("someone-else")),
				campaign("tester", 2).put("puids", new JSONArray().put(puid)).put("noticePeriodEnd", "2020-01-02T00:00:00"),
				campaign("ended", 3).put("noticePeriodEnd", "2020-01-02T00:00:00"));
		assertEquals("[tester]", passed().toString());
	}

	@Test
	public void capsCountTheImpressionsInTheHistory() throws Exception {
		logIn();
		String[] ids = {"total", "daily", "hourly", "session", "open"};
		// The caps are total 1, per day 1, per hour 1 and per session 1. Each capped campaign
		// reaches its limit after one impression, and the uncapped "open" campaign stays
		// available.
		show(web("total", 1).put("noticeMax", 1),
				web("daily", 2).put("noticeLimitTime", 0).put("noticeLimitMax", 1),
				web("hourly", 3).put("noticeLimitTime", 1).put("noticeLimitMax", 1),
				web("session", 4).put("noticeSessionMax", 1),
				web("open", 5));
		// Each popup must record its impression before closing, since closing shows the next one
		// in the queue.
		for (String id : ids) {
			awaitImpression(id);
			shown().cancelBtn.performClick();
		}

		PopUpHandler.checkAvailableCampaign(activity, "main", null);
		assertEquals("[open]", passed().toString());
	}
}
