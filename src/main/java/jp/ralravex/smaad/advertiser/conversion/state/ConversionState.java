/*
 * Mutable holder for conversion settings: a Context, app and package IDs, URL scheme and host, a
 * site-open URL and three flags. Each setter stores its argument as given with no checks, so null
 * and empty strings pass straight through. Unset strings stay null.
 */
package jp.ralravex.smaad.advertiser.conversion.state;

import android.content.Context;

/**
 * コンバージョンの状態
 */
public class ConversionState {

	/** コンテキスト **/
	private Context context = null;

	/** アプリID **/
	private String appId = null;

	/** パッケージID **/
	private String packageId = null;

	/** URLスキーム **/
	private String urlScheme = null;

	/** URLホスト **/
	private String urlHost = null;

	/** サイトオープンURL **/
	private String siteOpenUrl = null;

	/** 重複コンバージョンチェックフラグ **/
	private boolean checkDuplicateConversion = true;

	/** 自然流入チェックフラグ **/
	private boolean checkNaturalInFlow = false;

	/** 広告ID使用フラグ **/
	private boolean useAdvertisingId = false;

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
		// The Context is held as a plain reference for as long as this object lives.
		this.context = context;
	}

	/**
	 * 設定：アプリID
	 */
	public void setAppId(final String appId) {
		this.appId = appId;
	}

	/**
	 * 設定：重複コンバージョンチェック
	 */
	public void setCheckDuplicateConversion(final boolean checkDuplicateConversion) {
		// Defaults to true, so duplicate checking stays on unless this is called with false.
		this.checkDuplicateConversion = checkDuplicateConversion;
	}

	/**
	 * 返却値：アプリID
	 */
	public String getAppId() {
		return appId;
	}

	/**
	 * 設定：パッケージID
	 */
	public void setPackageId(final String packageId) {
		this.packageId = packageId;
	}

	/**
	 * 設定：自然流入チェック
	 */
	public void setCheckNaturalInFlow(final boolean checkNaturalInFlow) {
		// Defaults to false, so natural inflow checking stays off unless this is called with true.
		this.checkNaturalInFlow = checkNaturalInFlow;
	}

	/**
	 * 返却値：パッケージID
	 */
	public String getPackageId() {
		return packageId;
	}

	/**
	 * 設定：URLスキーム
	 */
	public void setUrlScheme(final String urlScheme) {
		this.urlScheme = urlScheme;
	}

	/**
	 * 設定：広告ID使用
	 */
	public void setUseAdvertisingId(final boolean useAdvertisingId) {
		// Defaults to false, so the advertising ID is not used unless this is called with true.
		this.useAdvertisingId = useAdvertisingId;
	}

	/**
	 * 返却値：URLスキーム
	 */
	public String getUrlScheme() {
		return urlScheme;
	}

	/**
	 * 設定：URLホスト
	 */
	public void setUrlHost(final String urlHost) {
		this.urlHost = urlHost;
	}

	/**
	 * 返却値：URLホスト
	 */
	public String getUrlHost() {
		return urlHost;
	}

	/**
	 * 設定：サイトオープンURL
	 */
	public void setSiteOpenUrl(final String siteOpenUrl) {
		this.siteOpenUrl = siteOpenUrl;
	}

	/**
	 * 返却値：サイトオープンURL
	 */
	public String getSiteOpenUrl() {
		return siteOpenUrl;
	}

	/**
	 * 返却値：重複コンバージョンチェック
	 */
	public boolean isCheckDuplicateConversion() {
		return checkDuplicateConversion;
	}

	/**
	 * 返却値：自然流入チェック
	 */
	public boolean isCheckNaturalInFlow() {
		return checkNaturalInFlow;
	}

	/**
	 * 返却値：広告ID使用
	 */
	public boolean isUseAdvertisingId() {
		return useAdvertisingId;
	}
}
