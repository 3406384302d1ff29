/*
 * Builds the view for one live popup campaign and handles what the user does with it. The
 * constructor copies the campaign's fields and calls initValue, which loads the arrow icons and
 * button backgrounds that the layouts use. A caller then asks getRootView for the content. It
 * returns either an image layout (scrollable picture plus a bar with a stop-today checkbox, a
 * landing button and a close button) or a web layout (a web view plus back, forward, checkbox and
 * close). Landing clicks lead to onUserClickPopup, which opens a tracked URL or a deep link. Close
 * clicks move through the pending-campaign queue that PopUpHandler holds in static fields.
 * Impressions are written through addImpression to the tracking database and to the per-campaign
 * popup history.
 */
package com.igaworks.liveops.livepopup;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.dao.tracking.TrackingActivitySQLiteDB;
import com.igaworks.liveops.dao.LiveOpsCommonDAO;
import com.igaworks.liveops.dao.PopupHistoryDAO;
import com.igaworks.liveops.model.LiveOpsPopupCampaign;
import com.igaworks.liveops.model.PopupHistoryModel;
import com.igaworks.liveops.net.LiveOpsNetConfiguration;
import com.igaworks.liveops.net.PopupTrackingHttpManager;
import com.igaworks.liveops.pushservice.PushServiceImpl;
import com.igaworks.liveops.utils.LanguageUtil;
import com.igaworks.liveops.utils.LiveOpsLogger;
import com.igaworks.liveops.utils.LiveOpsUtils;
import com.igaworks.util.CommonHelper;
import com.igaworks.util.image.ImageCacheFactory;
import com.igaworks.util.image.ImageDownloadAsyncCallback;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveDialogContentsCreator {

    /**
     * Holds a layout reference for subclasses; none of the code here reads or assigns it.
     */
    protected LinearLayout contentsMainLl;

    /**
     * Receives the scaled bitmap once the image download finishes, so it must already exist before
     * the download callback runs on the main thread.
     */
    protected ImageView popupIv;
    /**
     * Wraps the image and carries the landing click listener, so tapping anywhere on the picture
     * acts like the landing button.
     */
    protected LinearLayout popupIvContainer;

    /**
     * Created only by the image layout; in the web layout it stays null, which is why getRootView
     * checks it before hiding it.
     */
    protected Button landingBtn;
    protected Button cancelBtn;

    /**
     * Built by both layouts; getRootView hides it together with checkBox when the campaign has no
     * stop-today option.
     */
    protected TextView checkBoxTv;
    /**
     * Read by checkPopupState, so it is null and unusable until getRootView has built one of the
     * layouts.
     */
    protected CustomCheckBox checkBox;

    /**
     * Exists only in the web layout; onPageFinished swaps its icon between LeftOn and LeftOff
     * depending on the web history.
     */
    protected ImageView backBtn;
    protected ImageView forwardBtn;

    /**
     * Static, so every instance shares it. Each web layout built replaces it, and the navigation
     * listeners and the web view client act on whatever view was stored last rather than on a view
     * of their own.
     */
    public static WebView popup_webview;

    /**
     * Rebuilt as a new FrameLayout on every getRootView call; it is the view handed back to the
     * caller.
     */
    protected FrameLayout containerLayout;

    private Activity activity;

    protected Bitmap normal_btn_bg;
    protected Bitmap pressed_btn_bg;

    private int placementType;
    /**
     * Selects the layout in getRootView: 0 builds the image layout, 1 builds the web layout, and
     * any other value closes the popup and makes getRootView return null.
     */
    private int noticeViewType;
    private String img;
    private String webPageUrl;
    private String buttonText;
    /**
     * Drives the landing action: 0 hides the landing button and makes onUserClickPopup do nothing,
     * 1 opens a tracked URL, and 2 follows the deep link.
     */
    private int noticeLinkType;
    private String linkUrl;
    /**
     * Used only when deepLinkUrl is null or empty. It is first parsed as JSON and handed to the
     * callback; if parsing fails it is opened as a URI instead.
     */
    private String deepLink;
    /**
     * Takes precedence over deepLink whenever it is non-empty and is opened directly as a URI.
     */
    private String deepLinkUrl;

    /**
     * When false, getRootView makes the checkbox and its label invisible, so the user cannot opt
     * out for today.
     */
    private boolean stopTodayOption;
    /**
     * The conversion key, sent with the impression data, with the click tracking and as the ck
     * query parameter of the landing URL.
     */
    private String ck;
    private String spaceId;
    private String campaignId;
    /**
     * Receives JSON deep link data, always posted to the activity's main looper.
     */
    private LiveOpsDeepLinkEventListener callback;

    /**
     * The enabled and disabled arrow pairs are loaded once in initValue; the On variants are shown
     * only while the web view can move in that direction.
     */
    private Bitmap LeftOn = null;
    private Bitmap LeftOff = null;

    private Bitmap RightOn = null;
    private Bitmap RightOff = null;
    /**
     * Static and replaced by a new instance every time a creator runs initValue, so all instances
     * use the manager created most recently.
     */
    private static PopupTrackingHttpManager httpManager;

    /**
     * Read from LiveOpsUtils.getDialogStyle in initValue and passed to each progress dialog that
     * is created.
     */
    private int commonDialogStyle = 0;

    /**
     * At most one progress dialog is tracked at a time; showProgressDialog dismisses the previous
     * one before making another.
     */
    private LiveOpsUtils.CommonProgressDialog commonProgressDialog;

    private StateListDrawable btn_long_states;
    private StateListDrawable btn_short_states;

    /**
     * The device language code; a value containing "ko" selects the larger text size (32 instead
     * of 28) for the checkbox label and the close button.
     */
    private String locale = "";

    public LiveDialogContentsCreator(Activity activity, int placementType, String spaceId, LiveOpsPopupCampaign currentPopupCp, LiveOpsDeepLinkEventListener cb) {
        this.activity = activity;
        this.placementType = placementType;
        this.noticeViewType = currentPopupCp.getNoticeViewType();
        this.img = currentPopupCp.getImg();
        this.webPageUrl = currentPopupCp.getWebPageUrl();

        if(currentPopupCp.getButtonText().equals("바로가기")) {
            buttonText = "";
        } else {
            buttonText =currentPopupCp.getButtonText();
        }
        noticeLinkType = currentPopupCp.getNoticeLinkType();
        linkUrl = currentPopupCp.getLinkUrl();
        deepLink = currentPopupCp.getDeepLink();
        deepLinkUrl = currentPopupCp.getDeepLinkUrl();
        stopTodayOption = currentPopupCp.getStopTodayOption();
        ck = currentPopupCp.getCk();
        this.spaceId = spaceId;
        this.campaignId = currentPopupCp.getCampaignId();
        this.callback = cb;
        // initValue must run before any layout is built, because the layouts read the arrow
        // bitmaps and the state drawables it creates.
        initValue();
        intiLayout();
        // The locale is captured after initialisation but before getRootView, which is the first
        // code that reads it.
        Locale defaultLocale = Locale.getDefault();
        locale = defaultLocale.getLanguage();

    }

    /**
     * Every call creates a fresh container and fresh child views, which overwrites the view fields
     * and the static popup_webview from any earlier call.
     */
    public View getRootView(){
        containerLayout = new FrameLayout(getActivity());

        try {

            LiveOpsLogger.logging(getActivity(), "LiveOps", String.format("NoticeType: %s", noticeViewType == 0 ? "Image" : noticeViewType == 1 ? "Web" : "Error"), 3, true);

            // The web layout records its impression as soon as it is built. The image layout
            // records one only after the bitmap has been downloaded and shown, so a failed
            // download never counts as an impression.
            if (noticeViewType == 1) {
                containerLayout.addView(getContainerForWebView());
                addImpression(getActivity(), ck, spaceId, campaignId);
            }
            else if(noticeViewType == 0) {
                containerLayout.addView(getContainerForImage());
            }
            else {
                // An unknown view type closes the popup and returns null, so callers must be ready
                // for a null root view.
                PopUpHandler.closePopup();
                return null;
            }

            LiveOpsLogger.logging(getActivity(), "LiveOps", String.format("stopTodayOption: %s", stopTodayOption), 2, true);
            // INVISIBLE rather than GONE keeps the hidden views' space, so the rest of the bottom
            // bar stays where it is.
            if (!stopTodayOption) {
                if (checkBox != null)
                    checkBox.setVisibility(View.INVISIBLE);
                if (checkBoxTv != null)
                    checkBoxTv.setVisibility(View.INVISIBLE);
            }

            LiveOpsLogger.logging(getActivity(), "LiveOps", String.format("Button text: %s", buttonText.isEmpty() ? "Empty" : buttonText), 3, true);
            LiveOpsLogger.logging(getActivity(), "LiveOps", String.format("noticeLinkType: %s", noticeLinkType == 0 ? "링크없음" : noticeLinkType == 1 ? "URL" : "deeplink"), 2, true);
            // Only the button is hidden. In the image layout the picture still carries the landing
            // listener, but onUserClickPopup takes no action for type 0, so a tap only notifies
            // the popup event listener.
            if (noticeLinkType == 0) {
                if (landingBtn != null)
                    landingBtn.setVisibility(View.INVISIBLE);
            }
        }
        catch (Exception e) {
            // Any failure is swallowed, and the container is still returned with whatever was
            // added before the exception.
            e.printStackTrace();
        }

        return containerLayout;
    }

    private void intiLayout() {

    }

    /**
     * Loads the arrow icons and the button background bitmaps, then wraps the backgrounds in state
     * lists. A failure here is only logged, which leaves some bitmaps or drawables null for the
     * layouts.
     */
    private void initValue() {
        try {
            // The shared static manager is replaced here, so the click tracking in
            // onUserClickPopup uses the one built by the latest creator.
            httpManager = new PopupTrackingHttpManager();
            // Selects the message set for the current locale; the later getMessageByLocale lookups
            // for button and label texts depend on this call.
            LanguageUtil.getInstance(getActivity()).setMessageByLocale();

            LeftOn = LiveOpsUtils.getResource(getActivity(), LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "ic_arrow_left_normal.png");
            LeftOff = LiveOpsUtils.getResource(getActivity(), LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "ic_arrow_left_disabled.png");

            RightOn = LiveOpsUtils.getResource(getActivity(), LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "ic_arrow_right_normal.png");
            RightOff = LiveOpsUtils.getResource(getActivity(), LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "ic_arrow_right_disabled.png");

            pressed_btn_bg = LiveOpsUtils.getResource(getActivity(), LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "btn_long_pressed.png");
            normal_btn_bg = LiveOpsUtils.getResource(getActivity(), LiveOpsNetConfiguration.IS_NATIVE_ANDROID_SDK, "btn_long_normal.png");

            // A StateListDrawable uses the first state set that matches, so the pressed entry must
            // come before the empty set, which matches every state.
            btn_long_states = new StateListDrawable();
            btn_long_states.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getActivity().getResources(), pressed_btn_bg));
            btn_long_states.addState(new int[]{}, new BitmapDrawable(getActivity().getResources(), normal_btn_bg));

            // Same bitmaps as the long state list, but a separate drawable instance, so the
            // landing and close buttons each have their own background drawable.
            btn_short_states = new StateListDrawable();
            btn_short_states.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getActivity().getResources(), pressed_btn_bg));
            btn_short_states.addState(new int[]{}, new BitmapDrawable(getActivity().getResources(), normal_btn_bg));
        }
        catch (Exception e){
            Log.e("LiveOps", "Create live dialog error: " + e.getMessage());
        }

        // Kept outside the try so the dialog style is still read even when resource loading
        // failed.
        this.commonDialogStyle = LiveOpsUtils.getDialogStyle(getActivity());
    }

    /**
     * Copied from img when the image layout is built and read later by the asynchronous download
     * callbacks.
     */
    private String imageUrl;
    /**
     * Lays out a vertical column: a weighted scroll view holding the image, then a fixed-height
     * bar. The image loads asynchronously, so the method returns while the picture is still empty.
     * It returns null if building the layout throws.
     */
    private View getContainerForImage() {

        FrameLayout contentsContainerFl;
        try {
            showProgressDialog("Loading image", true);
            imageUrl = this.img;
                /* Image text layout start */
            contentsContainerFl = new FrameLayout(getActivity());
            contentsContainerFl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            LinearLayout contentsContainerLl = new LinearLayout(getActivity());
            contentsContainerLl.setOrientation(LinearLayout.VERTICAL);
            contentsContainerLl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            final ScrollView imageScrollView = new ScrollView(getActivity());
            // A height of 0 with weight 1 lets the scroll view take all the height the fixed bar
            // below leaves free.
            LinearLayout.LayoutParams isvParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            isvParams.weight = 1;
            imageScrollView.setLayoutParams(isvParams);
            // Filling the viewport stretches the image container to the full visible height even
            // when the image is short, so the whole area stays clickable.
            imageScrollView.setFillViewport(true);

            popupIvContainer = new LinearLayout(getActivity());
            popupIvContainer.setId(1010); // Popup image id -> 1010
            popupIvContainer.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            popupIvContainer.setOnClickListener(landingBtnClickLisetner);

            popupIv = new ImageView(getActivity());
            // image view params
            LinearLayout.LayoutParams popupIvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            popupIv.setLayoutParams(popupIvParam);

            // Chooses the loader: if the check passes, the shared image downloader with the
            // "imagecache" cache is used; otherwise a plain background thread fetches the bitmap.
            if(LiveOpsUtils.CheckPermissionForCommonSDK(activity)){

                PopUpHandler.getImageDownloader(activity).download(imageUrl, null, null, null, new ImageDownloadAsyncCallback(imageUrl, null, ImageCacheFactory.getInstance().get("imagecache"), null) {

                    @Override
                    public void onResultCustom(Bitmap bitmap) {

                        // A failed download closes this popup and shows the next campaign from
                        // PopUpHandler's queue by taking and removing index 0; no impression is
                        // recorded.
                        if (bitmap == null) {
                            Log.e("LiveOps", "Fail to download image, url = " + imageUrl);
                            PopUpHandler.closePopup();
                            if (PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0) {
                                LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
                                PopUpHandler.currentPopupCpList.remove(0);
                                PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);
                            }
                            dismissProgressDialog();
                        } else {
                            // Scales the image to the display width and keeps its aspect ratio.
                            // For example, a 720×1280 bitmap on a screen 1080 pixels wide gets a
                            // height of 1280*1080/720 = 1920. Multiplying before dividing keeps
                            // integer precision.
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();

                            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                            Display display = wm.getDefaultDisplay();
                            DisplayMetrics metrics = new DisplayMetrics();
                            display.getMetrics(metrics);

                            int dislayW = metrics.widthPixels;

                            Bitmap bitmapScale = Bitmap.createScaledBitmap(
                                    bitmap, dislayW, (height * dislayW) / width, true);

                            popupIv.setImageBitmap(bitmapScale);

                            // WRAP_CONTENT together with adjustViewBounds lets the view's height
                            // follow the scaled bitmap, so the scroll view can scroll tall images.
                            LinearLayout.LayoutParams new_popupIvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                            popupIv.setLayoutParams(new_popupIvParam);

                            popupIv.setAdjustViewBounds(true);
                            popupIv.postInvalidate();
                            // The impression is recorded only here, after the image is actually
                            // displayed.
                            addImpression(getActivity(), ck, spaceId, campaignId);
                            dismissProgressDialog();
                        }
                    }
                });
            }else {
                // The fetch runs off the main thread because it reaches the network. Its result is
                // then posted to the main looper, since views may only be changed on the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        final Bitmap bitmap = LiveOpsUtils.getBitmapFromURL(imageUrl);

                        Handler handler = new Handler(getActivity().getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // Mirrors the download-callback branch: on failure, move to the
                                // next queued campaign; on success, scale the image, set it, and
                                // record the impression.
                                if (bitmap == null) {
                                    Log.e("LiveOps", "Fail to download image, url = " + imageUrl);
                                    PopUpHandler.closePopup();
                                    if (PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0) {
                                        LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
                                        PopUpHandler.currentPopupCpList.remove(0);
                                        PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);
                                    }
                                    dismissProgressDialog();
                                } else {
                                    int width = bitmap.getWidth();
                                    int height = bitmap.getHeight();

                                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                                    Display display = wm.getDefaultDisplay();
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    display.getMetrics(metrics);

                                    int dislayW = metrics.widthPixels;

                                    Bitmap bitmapScale = Bitmap.createScaledBitmap(
                                            bitmap, dislayW, (height * dislayW) / width, true);

                                    popupIv.setImageBitmap(bitmapScale);

                                    LinearLayout.LayoutParams new_popupIvParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                                    popupIv.setLayoutParams(new_popupIvParam);

                                    popupIv.setAdjustViewBounds(true);
                                    popupIv.postInvalidate();
                                    addImpression(getActivity(), ck, spaceId, campaignId);
                                    dismissProgressDialog();
                                }
                            }
                        });
                    }
                }).start();
            }

            LinearLayout inputLayout = new LinearLayout(getActivity());
            // The bar's height and the sizes below all go through LiveOpsCommonFormat helpers
            // rather than raw pixel values.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LiveOpsCommonFormat.convertPixelToDP(getActivity(),80, true));
            inputLayout.setLayoutParams(rowParams);
            inputLayout.setBackgroundColor(Color.parseColor("#262626"));
            inputLayout.setOrientation(LinearLayout.HORIZONTAL);

            //체크박스 설정
            LinearLayout.LayoutParams checkBoxParam = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(),60, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(),60, true));
            checkBoxParam.gravity = Gravity.CENTER_VERTICAL;
            checkBoxParam.leftMargin =  LiveOpsCommonFormat.convertPixelToDP(getActivity(),20, true);
            checkBox = new CustomCheckBox(getActivity());
            checkBox.setLayoutParams(checkBoxParam);
            checkBox.setScaleType(ImageView.ScaleType.FIT_XY);

            //오늘 하루 그만보기
            LinearLayout.LayoutParams checkBoxTvParams = new LinearLayout.LayoutParams(0, LiveOpsCommonFormat.convertPixelToDP(getActivity(),60, true), 1);
            checkBoxTvParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            checkBoxTvParams.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(),12, true);
            checkBoxTv = new TextView(getActivity());
            checkBoxTv.setLayoutParams(checkBoxTvParams);
            if (locale.contains("ko")) {
                checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(),32, false));
            } else {
                checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(),28, false));
            }
            checkBoxTv.setTypeface(Typeface.DEFAULT);
            checkBoxTv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            checkBoxTv.setTextColor(Color.parseColor("#ffffff"));
            checkBoxTv.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale("not_show_today_anymore"));
            checkBoxTv.setPadding(0,0,0,0);

            //바로 가기 btn
            landingBtn = new Button(getActivity());
            LinearLayout.LayoutParams landingBtnPara = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(),192, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(),63, true));
            landingBtnPara.gravity = Gravity.CENTER_VERTICAL;
            landingBtn.setLayoutParams(landingBtnPara);
            landingBtn.setGravity(Gravity.CENTER);
            landingBtn.setBackgroundDrawable(btn_long_states);
            // An empty campaign text falls back to the localized "Land_btn_text" message.
            if(!buttonText.isEmpty()) {
                landingBtn.setText(buttonText);
            }
            else {
                landingBtn.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale("Land_btn_text"));
            }
            landingBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(),28, false));
            landingBtn.setTextColor(Color.parseColor("#ffffff"));
            landingBtn.setPadding(0, 0, 0, 0);
            landingBtn.setOnClickListener(landingBtnClickLisetner);

            //닫기 버튼
            cancelBtn = new Button(getActivity());
            LinearLayout.LayoutParams cancelRlPara = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(),122, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(),63, true));
            cancelRlPara.gravity = Gravity.CENTER_VERTICAL;
            cancelRlPara.rightMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(),20, true);
            cancelRlPara.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(),14, true);
            cancelBtn.setLayoutParams(cancelRlPara);
            cancelBtn.setGravity(Gravity.CENTER);
            cancelBtn.setBackgroundDrawable(btn_short_states);
            cancelBtn.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale("close_btn_text"));
            cancelBtn.setTextColor(Color.parseColor("#ffffff"));
            if (locale.contains("ko")) {
                cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(),32, false));
            } else {
                cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(),28, false));
            }
            cancelBtn.setPadding(0, 0, 0, 0);
            cancelBtn.setOnClickListener(cancelBtnClickListner);

            // The order of addView calls sets the left-to-right order in the horizontal bar:
            // checkbox, label, landing button, close button.
            inputLayout.addView(checkBox);
            inputLayout.addView(checkBoxTv);
            inputLayout.addView(landingBtn);
            inputLayout.addView(cancelBtn);

            // Nesting is image, then clickable container, then scroll view. A ScrollView accepts
            // only one direct child, which is why the image is wrapped.
            popupIvContainer.addView(popupIv);
            imageScrollView.addView(popupIvContainer);

            contentsContainerLl.addView(imageScrollView);
            contentsContainerLl.addView(inputLayout);
            contentsContainerFl.addView(contentsContainerLl);

        }
        catch (Exception e) {
            Log.e("LiveOps", "Live Popup Layout Error: " + e.getMessage());
            // The download callbacks dismiss the progress dialog once the image is in or has
            // failed; only this error path, which starts no download, dismisses it here.
            dismissProgressDialog();
            return null;
        }

        return contentsContainerFl;
    }

    /**
     * Builds a vertical column: a weighted container holding the static web view, then a bar with
     * back, forward, a spacer, the checkbox, its label and the close button. There is no landing
     * button, so landingBtn stays null for this layout.
     */
    private View getContainerForWebView() {

        FrameLayout contentsContainerFl = null;
        try {

            contentsContainerFl = new FrameLayout(getActivity());
            contentsContainerFl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            LinearLayout contentsContainerLl = new LinearLayout(getActivity());
            contentsContainerLl.setOrientation(LinearLayout.VERTICAL);
            contentsContainerLl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            LinearLayout webViewContainer = new LinearLayout(getActivity());
            webViewContainer.setBackgroundColor(Color.TRANSPARENT);
            webViewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

            // Assigned to the static field; the back and forward listeners and onPageFinished all
            // act on this shared reference.
            popup_webview = new WebView(getActivity());
            popup_webview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            popup_webview.setVerticalScrollBarEnabled(false);
            popup_webview.setHorizontalScrollBarEnabled(false);
            popup_webview.setBackgroundColor(Color.WHITE);
            popup_webview.getSettings().setJavaScriptEnabled(true);

            popup_webview.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Forwards page load progress to the hosting activity's window progress.
                    activity.setProgress(progress * 100);
                }
            });

            // The client returns false from shouldOverrideUrlLoading, so links open inside the web
            // view and build the history that back and forward use.
            popup_webview.setWebViewClient(new LiveOpsWebViewClient());

            // Loading starts before the view is attached; the bar icons are updated only when a
            // page finishes.
            popup_webview.loadUrl(webPageUrl);

            LinearLayout inputLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LiveOpsCommonFormat.convertPixelToDP(getActivity(),80, true));
            inputLayout.setLayoutParams(rowParams);
            inputLayout.setBackgroundColor(Color.parseColor("#262626"));
            inputLayout.setOrientation(LinearLayout.HORIZONTAL);

            // 좌측 버튼
            LinearLayout.LayoutParams backBtnParam = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(),60, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(),60, true));
            backBtnParam.gravity = Gravity.CENTER_VERTICAL;
            backBtnParam.leftMargin =  LiveOpsCommonFormat.convertPixelToDP(getActivity(),10, true);
            backBtn = new ImageView(getActivity());
            // Both arrows start disabled, because a new web view has no history yet;
            // onPageFinished turns them on as history builds.
            backBtn.setImageBitmap(LeftOff);
            backBtn.setLayoutParams(backBtnParam);
            backBtn.setScaleType(ImageView.ScaleType.FIT_XY);
            backBtn.setOnClickListener(backBtnOnClick);

            // 우측 버튼
            LinearLayout.LayoutParams forwardBtnParam = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(),60, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(),60, true));
            forwardBtnParam.gravity = Gravity.CENTER_VERTICAL;
            forwardBtnParam.leftMargin =  LiveOpsCommonFormat.convertPixelToDP(getActivity(),20, true);
            forwardBtn = new ImageView(getActivity());
            forwardBtn.setImageBitmap(RightOff);
            forwardBtn.setLayoutParams(forwardBtnParam);
            forwardBtn.setScaleType(ImageView.ScaleType.FIT_XY);
            forwardBtn.setOnClickListener(forwardBtnOnClick);

            // spacer that pushes the check box and close button to the right
            View emptyView = new View(getActivity());
            emptyView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

            //체크박스 설정
            LinearLayout.LayoutParams checkBoxParam = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(),60, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(),60, true));
            checkBoxParam.gravity = Gravity.CENTER_VERTICAL;
            checkBox = new CustomCheckBox(getActivity());
            checkBox.setLayoutParams(checkBoxParam);
            checkBox.setScaleType(ImageView.ScaleType.FIT_XY);

            //오늘 하루 그만보기
            LinearLayout.LayoutParams checkBoxTvParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LiveOpsCommonFormat.convertPixelToDP(getActivity(),60, true));
            checkBoxTvParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            checkBoxTvParams.leftMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(),12, true);
            // The right margin keeps the label apart from the close button that follows it.
            checkBoxTvParams.rightMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(),30, true);
            checkBoxTv = new TextView(getActivity());
            checkBoxTv.setLayoutParams(checkBoxTvParams);
            if (locale.contains("ko")) {
                checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(),32, false));
            } else {
                checkBoxTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(),28, false));
            }
            checkBoxTv.setTypeface(Typeface.DEFAULT);
            checkBoxTv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            checkBoxTv.setTextColor(Color.parseColor("#ffffff"));
            checkBoxTv.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale("not_show_today_anymore"));
            checkBoxTv.setPadding(0,0,0,0);

            //닫기 버튼
            cancelBtn = new Button(getActivity());
            LinearLayout.LayoutParams cancelRlPara = new LinearLayout.LayoutParams(LiveOpsCommonFormat.convertPixelToDP(getActivity(),122, true), LiveOpsCommonFormat.convertPixelToDP(getActivity(),63, true));
            cancelRlPara.gravity = Gravity.CENTER_VERTICAL;
            cancelRlPara.rightMargin = LiveOpsCommonFormat.convertPixelToDP(getActivity(),20, true);
            cancelBtn.setLayoutParams(cancelRlPara);
            cancelBtn.setGravity(Gravity.CENTER);
            cancelBtn.setBackgroundDrawable(btn_short_states);
            cancelBtn.setText(LanguageUtil.getInstance(getActivity()).getMessageByLocale("close_btn_text"));
            cancelBtn.setTextColor(Color.parseColor("#ffffff"));
            if (locale.contains("ko")) {
                cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(),32, false));
            } else {
                cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, LiveOpsCommonFormat.calNormPixel(getActivity(),28, false));
            }
            cancelBtn.setPadding(0, 0, 0, 0);
            cancelBtn.setOnClickListener(cancelBtnClickListner);

            webViewContainer.addView(popup_webview);

            // Order sets the bar from left to right; the weighted spacer between the arrows and
            // the checkbox pushes the remaining views to the right.
            inputLayout.addView(backBtn);
            inputLayout.addView(forwardBtn);
            inputLayout.addView(emptyView);
            inputLayout.addView(checkBox);
            inputLayout.addView(checkBoxTv);
            inputLayout.addView(cancelBtn);

            contentsContainerLl.addView(webViewContainer);
            contentsContainerLl.addView(inputLayout);
            contentsContainerFl.addView(contentsContainerLl);

        }
        catch (Exception e) {
            Log.e("LiveOps", "Live Popup Layout Error: " + e.getMessage());
            return null;
        }
        finally {
            dismissProgressDialog();
        }

        return  contentsContainerFl;
    }

    /**
     * Returns the activity passed to the constructor or set later, which all inflation, database
     * and intent calls use.
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * Replaces the activity used by all later calls, including the handlers built on its main
     * looper.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Used by both the landing button and the image container. It first posts onPopupClick to the
     * main looper, then posts onUserClickPopup with a 400 ms delay, so the listener always runs
     * before the link is opened.
     */
    private View.OnClickListener landingBtnClickLisetner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if(PopUpHandler.mLiveOpsPopupEventListener != null && activity != null) {
                    Handler mainHandler = new Handler(activity.getMainLooper());
                    try {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                PopUpHandler.mLiveOpsPopupEventListener.onPopupClick();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(activity == null) {
                    Log.e("LiveOps", "LiveOps Popup Activity is null");
                }
                else {
                    Handler mHandler = new Handler(activity.getMainLooper());
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onUserClickPopup();
                        }
                    }, 400);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e("LiveOps",  "error: " + e.getMessage());

                // If scheduling fails, the campaign's conversion flag is still set in the popup
                // history.
                PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);

            }
        }
    };

    /**
     * Closes the current popup and, if campaigns are still queued, shows the next one from the
     * front of the list. For example, with a queue of [B, C] the first close shows B and leaves
     * [C], the second close shows C, and the third clears PopUpHandler's static state and
     * dismisses the dialog. The popup event listener is notified afterwards on the main thread.
     */
    private View.OnClickListener cancelBtnClickListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                PopUpHandler.closePopup();

                // Dismisses any image-loading dialog that is still open, so it does not outlive
                // the closed popup.
                dismissProgressDialog();

                if (PopUpHandler.currentPopupCpList != null && PopUpHandler.currentPopupCpList.size() > 0) {
                    LiveOpsPopupCampaign currentPopupCp = PopUpHandler.currentPopupCpList.get(0);
                    PopUpHandler.currentPopupCpList.remove(0);
                    PopUpHandler.showPopup(PopUpHandler.dialogOpenner, PopUpHandler.currentPlacementType, PopUpHandler.currentSpaceId, currentPopupCp, PopUpHandler.callback);
                }
                else {
                    // With nothing left in the queue, every static reference is cleared, so
                    // PopUpHandler keeps no stale campaign, opener or dialog.
                    PopUpHandler.currentPopupCp = null;
                    PopUpHandler.dialogOpenner = null;
                    PopUpHandler.currentPopupCpList = null;
                    if (PopUpHandler.popupDialog != null)
                        PopUpHandler.popupDialog.dismiss();
                    PopUpHandler.popupDialog = null;
                }

                if(PopUpHandler.mLiveOpsPopupEventListener != null && activity != null) {
                    Handler mainHandler = new Handler(activity.getMainLooper());
                    try {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                PopUpHandler.mLiveOpsPopupEventListener.onCancelPopupBtnClick();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void closePopupForUnity() {
        boolean usePauseAPI = false;

        if(usePauseAPI) {
            LiveOpsLogger.logging(activity.getApplicationContext(), "LiveOps", "Unity >> close current popup", 3, true);
            PopUpHandler.backupPopupForUnity();
        }
    }

    /**
     * Goes back only when history exists. The icon is not changed here; onPageFinished updates it
     * once the previous page has loaded.
     */
    private View.OnClickListener backBtnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                if (popup_webview != null && popup_webview.canGoBack()) {
                    popup_webview.goBack();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener forwardBtnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (popup_webview != null && popup_webview.canGoForward()) {
                    popup_webview.goForward();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Keeps navigation inside the popup web view and, after each page load, sets the arrow icons
     * from the shared web view's history.
     */
    private class LiveOpsWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap facIcon) { }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            try {
                // Reads the static popup_webview rather than the view argument; if it is null,
                // both arrows show as disabled.
                if (popup_webview != null) {
                    if (popup_webview.canGoBack()) {
                        if(backBtn != null)
                            backBtn.setImageBitmap(LeftOn);
                    } else {
                        if(backBtn != null)
                            backBtn.setImageBitmap(LeftOff);
                    }

                    if (popup_webview.canGoForward()) {
                        if(forwardBtn != null)
                            forwardBtn.setImageBitmap(RightOn);
                    } else {
                        if(forwardBtn != null)
                            forwardBtn.setImageBitmap(RightOff);
                    }
                } else {
                    if(backBtn != null)
                        backBtn.setImageBitmap(LeftOff);
                    if(forwardBtn != null)
                        forwardBtn.setImageBitmap(RightOff);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the landing action after a click. Type 1 builds a tracked landing URL with the app key,
     * the conversion key, the advertising ID, the encoded user id and a doConversion flag, then
     * opens it with ACTION_VIEW. Type 2 tracks the click and follows the deep link. Type 0 does
     * nothing.
     */
    private void onUserClickPopup() {

        if (noticeLinkType == 1) { //linkTye = 0 : 링크 없음 , 1 : URL 링크, 2: 딥링크

            RequestParameter parameter = RequestParameter.getATRequestParameter(getActivity());
            String landingUrlStr = LiveOpsNetConfiguration.POPUP_TRACKING_DOMAIN;

            // The user id comes from the "userId" key in private preferences; a missing value
            // becomes an empty string, so the usn parameter is always present.
            SharedPreferences demoPref = getActivity().getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE);
            String usn = demoPref.getString("userId", null);
            if(usn == null){
                usn="";
            }

            PopupHistoryModel cpHistory = PopupHistoryDAO.getDAO(getActivity()).getSingleCampaignHistory(spaceId, campaignId);

            // doConversion is true unless the stored history already has its conversion flag set
            // to 1. The flag is set right after the first opening, so later clicks on the same
            // campaign send false.
            boolean doConversion = true;

            if(cpHistory == null) {
                doConversion = true;
            }
            else {
                if(cpHistory.getIsDoConversionTrue() == 1)
                    doConversion = false;
                else
                    doConversion = true;
            }

            // Uses the cached advertising ID when it is non-empty. Otherwise the ID is fetched
            // asynchronously and the same URL is built inside the callback.
            String google_ad_id_ = LiveOpsCommonDAO.getInstance().getAdid(getActivity());
            if (!google_ad_id_.equals("")) {
                if (doConversion) {
                    // Only usn is URI-encoded; the app key, conversion key and advertising ID are
                    // appended as they are.
                    landingUrlStr += "?ak=" + parameter.getAppkey() + "&ck=" + ck + "&agreement_key=" + google_ad_id_ + "&usn="+ Uri.encode(usn) +  "&doConversion=true";
                } else {
                    landingUrlStr += "?ak=" + parameter.getAppkey() + "&ck=" + ck + "&agreement_key=" + google_ad_id_ + "&usn="+ Uri.encode(usn) + "&doConversion=false";
                }

                LiveOpsLogger.logging(getActivity(), "LiveOps", "LiveOps > popup landing url : " + landingUrlStr, 3, true);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrlStr));
                // The conversion flag is written before startActivity, so the history marks the
                // campaign as converted even if opening the intent then fails.
                PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);
                getActivity().startActivity(i);
                closePopupForUnity();
            } else {
                // Copied into final locals so the anonymous callback can capture them.
                final String _usn = usn;
                final boolean _doConversion = doConversion;
                final String _baseLandingUrlStr = landingUrlStr;

                DeviceIDManger.getInstance(getActivity()).getAndroidADID(getActivity(), new AdvertisingIdClient.ADIDCallbackListener() {
                    @Override
                    public void onResult(AdvertisingIdClient.AdInfo adInfo) {
                        // With no ID available, nothing is opened and the history is left
                        // unchanged; the error is only logged.
                        if (adInfo != null) {
                            String _landingUrlStr = _baseLandingUrlStr;

                            if (_doConversion) {
                                _landingUrlStr += "?ak=" + parameter.getAppkey() + "&ck=" + ck + "&agreement_key=" + adInfo.getId() + "&usn="+ Uri.encode(_usn) + "&doConversion=true";
                            } else {
                                _landingUrlStr += "?ak=" + parameter.getAppkey() + "&ck=" + ck + "&agreement_key=" + adInfo.getId() + "&usn="+ Uri.encode(_usn) + "&doConversion=false";
                            }

                            LiveOpsLogger.logging(getActivity(), "LiveOps", "LiveOps > popup landing url : " + _landingUrlStr, 3, true);
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(_landingUrlStr));
                            PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);
                            getActivity().startActivity(i);
                            closePopupForUnity();
                        } else {
                            Log.e("LiveOps", "@trackPopupClick: google_ad_id is null");
                        }
                    }
                });
            }
        } else if (noticeLinkType == 2) { // 딥링크

            // The click is tracked before any open is attempted, so it counts even when the deep
            // link cannot be opened.
            httpManager.trackPopupClick(getActivity(), ck, spaceId, campaignId);

            try {
                if (deepLinkUrl != null && !deepLinkUrl.isEmpty()) {
                    LiveOpsLogger.logging(getActivity(), "LiveOps", "Deeplink URL: " + deepLinkUrl, 3, true);

                    // http and https links are opened with a plain VIEW intent. Any other scheme
                    // also gets the BROWSABLE category, so only activities that declare that
                    // category can receive it.
                    if (deepLinkUrl.startsWith("http://") || deepLinkUrl.startsWith("https://")) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(deepLinkUrl));
                            getActivity().startActivity(i);
                            closePopupForUnity();
                        } catch (Exception e) {
                            Log.e("LiveOps", "LiveOps Popup >> Deeplink URL: " + deepLinkUrl + " >> Error: " + e.getMessage());
                        }
                    } else {
                        try {
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_VIEW);
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            i.setData(Uri.parse(deepLinkUrl));
                            getActivity().startActivity(i);
                            closePopupForUnity();
                        } catch (Exception e) {
                            Log.e("LiveOps", "LiveOps Popup >> Deeplink Shema: " + deepLinkUrl + " >> Error: " + e.getMessage());
                        }
                    }
                } else {
                    try {
                        // throws JSONException when the deep link is a schema rather than JSON data
                        new JSONObject(deepLink);
                        LiveOpsLogger.logging(getActivity(), "LiveOps", "Deeplink JSON: " + deepLink, 3, true);

                        // Valid JSON is never opened as an intent. It is passed as the raw string
                        // to the callback on the main thread, and is dropped if there is no
                        // callback or activity.
                        if(callback != null && activity != null) {

                            Handler mainHandler = new Handler(activity.getMainLooper());
                            try {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onReceiveDeeplinkData(deepLink);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (JSONException e) {
                        // Text that is not valid JSON is treated as a URI scheme and opened with a
                        // BROWSABLE VIEW intent.
                        Log.d("LiveOps", "Deeplink schema: " + deepLink);
                        try {
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_VIEW);
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            i.setData(Uri.parse(deepLink));
                            getActivity().startActivity(i);
                            closePopupForUnity();
                        } catch (Exception ex) {
                            Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity >> Deeplink Shema: " + deepLink + " >> Error: " + e.getMessage());
                        }
                    }
                }
            } catch (ActivityNotFoundException e) {
                Log.e("LiveOps", "Deeplink URL: Wrong format! >> Error: " + e.getMessage());
                PopupHistoryDAO.getDAO(getActivity()).updateDoConversionTrueCol(spaceId, campaignId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records one impression. It writes the impression to the tracking database, then updates the
     * campaign's popup history: the display count, the session count and two JSON timestamp lists.
     * Each step's failure is caught, so a broken history never stops the popup.
     */
    private void addImpression(Context context, String conversion_key, String spaceId, String campaignId){

        try {
            Calendar mDateAndTime = Calendar.getInstance();
            String createdAt = "";
            // With a context, the creation time comes from CommonHelper's server-time helper;
            // without one, it falls back to LiveOpsUtils.
            if(context != null)
                createdAt = CommonHelper.GetKSTServerTimeAsString(context);
            else
                createdAt = LiveOpsUtils.GetKSTCreateAtAsString();

            PopupHistoryModel cpHistory = PopupHistoryDAO.getDAO(context).getSingleCampaignHistory(spaceId, campaignId);

            // The current local time in PopUpHandler's database format; it is both appended to the
            // history lists and stored as the last time shown.
            String last_time_shown = PopUpHandler.DB_DATE_FORMAT.format(mDateAndTime.getTime());

            JSONObject todayObj = new JSONObject();
            JSONArray dateHistoryArray = new JSONArray();
            JSONArray hourHistoryArray = new JSONArray();

            boolean isFirstTime = true;

            if(cpHistory == null) {
                isFirstTime = true;
            }
            else {
                // A stored flag of 1 makes isFirstTime false; with no history row, or any other
                // value, the impression is reported as a first one.
                if(cpHistory.getIsFirstTimeImpression() == 1)
                    isFirstTime = false;
                else
                    isFirstTime = true;

                try {
                    String lastShownTime_str = cpHistory.getLast_time_shown();
                    Calendar lastShownTime_Cal = Calendar.getInstance();
                    lastShownTime_Cal.setTime(LiveOpsUtils.StringDateToDate(lastShownTime_str));

                    boolean sameDate = false;
                    // Old entries are kept only when the last display was earlier today; for the
                    // hour list, also within the same hour. For example, last shown at 10:15 and
                    // now 10:40 today: both lists are extended. Now 11:05: the date list is
                    // extended and the hour list restarts. Tomorrow: both lists restart with just
                    // the new timestamp.
                    if(mDateAndTime.get(Calendar.YEAR) == lastShownTime_Cal.get(Calendar.YEAR) && mDateAndTime.get(Calendar.DAY_OF_YEAR) == lastShownTime_Cal.get(Calendar.DAY_OF_YEAR))
                        sameDate = true;
                    else
                        sameDate = false;

                    if(sameDate) {
                        JSONObject historyObj = new JSONObject(cpHistory.get_notice_history());
                        dateHistoryArray = historyObj.getJSONArray("popup_shown_date_history");

                        boolean sameHour = false;
                        if(mDateAndTime.get(Calendar.HOUR_OF_DAY) == lastShownTime_Cal.get(Calendar.HOUR_OF_DAY))
                            sameHour = true;

                        if(sameHour)
                            hourHistoryArray = historyObj.getJSONArray("popup_shown_hour_history");
                    }
                } catch (JSONException e) {
                    Log.e("LiveOps", "Fail to get popup impression history : " + e.getMessage());
                    e.printStackTrace();
                }
            }

            if (isFirstTime) {
                LiveOpsLogger.logging(context, "LiveOps", String.format("Add impression for Adbrix for the first time CK = %s, spaceId = %s, creatAt = %s", conversion_key, spaceId, createdAt), 2, true);
            } else {
                LiveOpsLogger.logging(context, "LiveOps", String.format("Add new impression for Adbrix CK = %s, spaceId = %s, creatAt = %s", conversion_key, spaceId, createdAt), 2, true);
            }

            // The tracking row is written before the history update and uses the isFirstTime value
            // decided above.
            TrackingActivitySQLiteDB.getInstance(context).setImpressionData(context, 0, 0, spaceId, createdAt, conversion_key, isFirstTime);

            try {
                dateHistoryArray.put(last_time_shown);
                hourHistoryArray.put(last_time_shown);
                todayObj.put("popup_shown_date_history", dateHistoryArray);
                todayObj.put("popup_shown_hour_history", hourHistoryArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A new campaign gets an inserted history row. An existing row gets its display count
            // raised by one and its session count raised by one within the same push-service
            // session. For example, a count of 3 in the same session becomes 4, while a count of 3
            // from an earlier session resets to 1.
            if (cpHistory == null) {
                PopupHistoryDAO.getDAO(context).insertSingleCpHistory(spaceId, campaignId, last_time_shown, todayObj.toString());
            } else {
                int previous_sessionIndex = cpHistory.getPrevious_sessionIndex();
                long previous_start_session_time = cpHistory.getPrevious_start_session_time();


                // The same session is recognised only when both the stored session index and the
                // stored start time match PushServiceImpl's current static values.
                if(previous_sessionIndex == PushServiceImpl.sessionIndex && previous_start_session_time == PushServiceImpl.startSessionTime) {
                    PopupHistoryDAO.getDAO(context).updateSingleCpHistory(spaceId, campaignId, cpHistory.getNotice_count() + 1, last_time_shown, todayObj.toString(), cpHistory.get_notice_session_count() + 1);
                }
                else{
                    PopupHistoryDAO.getDAO(context).updateSingleCpHistory(spaceId, campaignId, cpHistory.getNotice_count() + 1, last_time_shown, todayObj.toString(), 1);
                }
            }
            LiveOpsLogger.logging(getActivity(), "LiveOps", "Update todayObj.toString(): " + todayObj.toString(), 2, true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the popup is dismissed. If the box is ticked it stores 0 as the campaign's
     * show-today option. It needs getRootView to have built a layout first, because checkBox is
     * null before that.
     */
    public void checkPopupState() {
        if (checkBox.isChecked()) {
            PopupHistoryDAO.getDAO(getActivity()).updateShowTodayOption(spaceId, campaignId, PopupHistoryDAO.isShowTodayFalse);
        }
    }

    /**
     * Only one dialog is kept: the previous one is dismissed first. Nothing is shown while the
     * activity is finishing, and any failure is ignored so loading continues without a dialog.
     */
    public void showProgressDialog(String message, boolean cancelable) {

        try {

            dismissProgressDialog();

            if(!getActivity().isFinishing()) {
                commonProgressDialog = new LiveOpsUtils.CommonProgressDialog(getActivity(), commonDialogStyle);
                commonProgressDialog.setCancelable(cancelable);
                commonProgressDialog.show();
            }
        }catch (Exception e){

        }
    }

    /**
     * Clears the reference after dismissing, so repeated calls (from finally blocks, callbacks and
     * the close button) do nothing after the first one.
     */
    private void dismissProgressDialog() {
        try {
            if(commonProgressDialog != null) {
                commonProgressDialog.dismiss();
                commonProgressDialog = null;
            }
        }catch (Exception e){

        }
    }
}
