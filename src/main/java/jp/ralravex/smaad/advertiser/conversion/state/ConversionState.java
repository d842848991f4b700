package jp.ralravex.smaad.advertiser.conversion.state;

import android.content.Context;

/**
 * コンバージョンの状態
 */
public class ConversionState {

	/** コンテキスト **/
	private Context context = null;

	/** 広告主ID **/
	private String advertiserId = null;

	/** トラッキングID **/
	private String trackingId = null;

	/** リファラURL **/
	private String referrerUrl = null;

	/** クリックID **/
	private String clickId = null;

	/** セッションID **/
	private String sessionId = null;

	/** 送信フラグ **/
	private boolean sendable = true;

	/** 初期化フラグ **/
	private boolean initialized = false;

	/** 広告非表示フラグ **/
	private boolean disabled = false;

	/** 拡張パラメータ **/
	private String extraData = null;

	/**
	 * 返却値：コンテキスト
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * 設定：コンテキスト
	 */
	public void setContext(final Context context) {
		this.context = context;
	}

	/**
	 * 設定：広告主ID
	 */
	public void setAdvertiserId(final String advertiserId) {
		this.advertiserId = advertiserId;
	}

	/**
	 * 設定：送信可能
	 */
	public void setSendable(final boolean sendable) {
		this.sendable = sendable;
	}

	/**
	 * 返却値：広告主ID
	 */
	public String getAdvertiserId() {
		return advertiserId;
	}

	/**
	 * 設定：トラッキングID
	 */
	public void setTrackingId(final String trackingId) {
		this.trackingId = trackingId;
	}

	/**
	 * 設定：初期化済み
	 */
	public void setInitialized(final boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * 返却値：トラッキングID
	 */
	public String getTrackingId() {
		return trackingId;
	}

	/**
	 * 設定：リファラURL
	 */
	public void setReferrerUrl(final String referrerUrl) {
		this.referrerUrl = referrerUrl;
	}

	/**
	 * 設定：広告非表示
	 */
	public void setDisabled(final boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * 返却値：リファラURL
	 */
	public String getReferrerUrl() {
		return referrerUrl;
	}

	/**
	 * 設定：クリックID
	 */
	public void setClickId(final String clickId) {
		this.clickId = clickId;
	}

	/**
	 * 返却値：クリックID
	 */
	public String getClickId() {
		return clickId;
	}

	/**
	 * 設定：セッションID
	 */
	public void setSessionId(final String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * 返却値：セッションID
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * 返却値：送信可能
	 */
	public boolean isSendable() {
		return sendable;
	}

	/**
	 * 返却値：初期化済み
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * 返却値：広告非表示
	 */
	public boolean isDisabled() {
		return disabled;
	}
}
