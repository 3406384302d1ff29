/*
 * Holds one popup campaign's display settings as a plain mutable bean: identifiers, the order
 * value that CampaignComparator reads, image and web page content, link and button details, deep
 * link data and the ck values. Every String field starts as an empty string and every int field
 * starts at -1, so a field that was never set reads as one of those values rather than null. The
 * setters store whatever they are given, null included.
 */
package com.igaworks.liveops.model;

/**
 * 캠페인 정보 객체 
 */
public class LiveOpsPopupCampaign {

	private String campaignId = "";
	private String popupSpaceId = "";
	private String campaignName = "";
	/**
	 * This is the sort key read by CampaignComparator; a campaign left at -1 sorts ahead of any
	 * campaign with a non-negative order.
	 */
	private int order = -1;
	private int noticeViewType = -1;

	private String img = "";

	private String webPageUrl = "";

	private int noticeLinkType = -1;
	private String buttonText = "";
	private String linkUrl = "";

	//DeepLink (SRC 정보)
	private String deepLink = "";
	private int deepLinkNo = -1;
	private String deepLinkUrl = "";

	/**
	 * 오늘 하루 보지 않기 옵션
	 */
	private boolean stopTodayOption = true;

	//추가적으로 알아야할 CK 값
	private String ck = "";
	/**
	 * This is exposed through getSub_ck and setSub_ck, which keep the underscore in the accessor
	 * names.
	 */
	private String sub_ck = "";

	/**
	 * The no-argument constructor leaves every field at its default, so callers fill the campaign
	 * in through the setters.
	 */
	public LiveOpsPopupCampaign(){}

	public String getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(String campaignId) {
		this.campaignId = campaignId;
	}

	public String getPopupSpaceId() {
		return popupSpaceId;
	}

	public void setPopupSpaceId(String popupSpaceId) {
		this.popupSpaceId = popupSpaceId;
	}

	public String getCampaignName() {
		return campaignName;
	}

	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getNoticeViewType() {
		return noticeViewType;
	}

	public void setNoticeViewType(int noticeViewType) {
		this.noticeViewType = noticeViewType;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getWebPageUrl() {
		return webPageUrl;
	}

	public void setWebPageUrl(String webPageUrl) {
		this.webPageUrl = webPageUrl;
	}

	public int getNoticeLinkType() {
		return noticeLinkType;
	}

	public void setNoticeLinkType(int noticeLinkType) {
		this.noticeLinkType = noticeLinkType;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getDeepLink() {
		return deepLink;
	}

	public void setDeepLink(String deepLink) {
		this.deepLink = deepLink;
	}

	public int getDeepLinkNo() {
		return deepLinkNo;
	}

	public void setDeepLinkNo(int deepLinkNo) {
		this.deepLinkNo = deepLinkNo;
	}

	public String getDeepLinkUrl() {
		return deepLinkUrl;
	}

	public void setDeepLinkUrl(String deepLinkUrl) {
		this.deepLinkUrl = deepLinkUrl;
	}

	/**
	 * This returns true unless setStopTodayOption has cleared it, because the field starts as
	 * true.
	 */
	public boolean getStopTodayOption() {
		return stopTodayOption;
	}

	public void setStopTodayOption(boolean stopTodayOption) {
		this.stopTodayOption = stopTodayOption;
	}

	public String getCk() {
		return ck;
	}

	public void setCk(String ck) {
		this.ck = ck;
	}

	public String getSub_ck() {
		return sub_ck;
	}

	public void setSub_ck(String sub_ck) {
		this.sub_ck = sub_ck;
	}
}
