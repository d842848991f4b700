/*
 * Wraps an Android WebView plus a dimmed loading overlay, and bridges both to native code. init
 * builds the views and must run before getViews or any other call, since every field it sets
 * starts as null. The public control methods hand their work to the UI thread through
 * runOnUiThread, so they can be called from other threads. Page events, URL loads that are not
 * mailto or tel links, and JavaScript calls to android.glue all reach native methods keyed by this
 * object's hashCode, which lets the native side tell instances apart.
 */
package jp.ne.obbelor.framework.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import jp.ne.obbelor.framework.AFNativeGlue;

public class AFWebView extends AFGraphicalUI {
	private WebView _webView;
	private String _originalUA;
	private FrameLayout _loadingLayer;

	/**
	 * Relays page lifecycle and navigation to native code. Its callbacks use _loadingLayer, which
	 * init creates before any page can start loading.
	 */
	private WebViewClient _webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The overlay is hidden whatever _displayLoadingLayer says, so turning the indicator
			// off during a load still clears an overlay that is already showing.
			_loadingLayer.setVisibility(View.GONE);
			nativeOnPageFinished(AFWebView.this.hashCode());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (_displayLoadingLayer) {
				_loadingLayer.setVisibility(View.VISIBLE);
			}
			nativeOnPageStarted(AFWebView.this.hashCode());
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A white background is set before the error is reported, replacing any transparent or
			// custom colour set earlier.
			view.setBackgroundColor(Color.WHITE);
			nativeOnReceivedError(AFWebView.this.hashCode(), errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL itself. mailto and tel links
			// are handed to the mail or dialler app and are always consumed. For any other URL the
			// native side decides; for example, false lets the page load normally.
			boolean isInterceptOverrideUrlLoading = true;
			if (url.startsWith("mailto")) {
			    final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			    _activity.startActivity(intent);
			} else if (url.startsWith("tel")) {
				final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				_activity.startActivity(intent);
			} else {
				isInterceptOverrideUrlLoading = nativeShouldOverrideUrlLoading(AFWebView.this.hashCode(), url);
			}
			return isInterceptOverrideUrlLoading;
		}
	};

	private WebChromeClient _webChromeClient = new WebChromeClient() {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// An empty message returns false, so the WebView's default alert handling applies.
			// Otherwise the alert is shown through AFNativeGlue with the page host as its title,
			// and result.cancel() completes the JavaScript dialog so the page does not stay
			// blocked.
			if (TextUtils.isEmpty(message)) {
				return false;
			} else {
				final Uri uri = Uri.parse(url);
				AFNativeGlue.showMessageBox(uri.getHost(), message);
				result.cancel();
				return true;
			}
		}
	};

	/**
	 * Read by onPageStarted to decide whether the overlay appears; it defaults to showing it.
	 */
	private boolean _displayLoadingLayer = true;

	/**
	 * コンストラクタ
	 * @param activity
	 */
	public AFWebView(Activity activity) {
		super(activity);
	}

	@Override
	public View[] getViews() {
		// Before init has run, both entries are null.
		return new View[] {_webView, _loadingLayer};
	}

	/**
	 * 初期化
	 * @param param
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void init(FrameLayout.LayoutParams param) {
		//　WebViewの作成
		_webView = new WebView(_activity);
		_webView.setLayoutParams(param);
		_webView.requestFocus(View.FOCUS_DOWN);
		_webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		_webView.setWebViewClient(_webViewClient);
		_webView.setWebChromeClient(_webChromeClient);
		// Pages reach JsInterface under the name android, for example android.glue('{...}'). The
		// id passed is this object's hashCode, matching the one sent with page events.
		_webView.addJavascriptInterface(new JsInterface(hashCode()), "android");

		// 長押し時にコンテキストメニューを表示させない
		_webView.setLongClickable(false);
		// Consuming the long click, on top of setLongClickable(false), keeps the context menu from
		// appearing.
		_webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		final WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Kept so that setUserAgent can restore the default agent when it is given an empty value.
		_originalUA = webSettings.getUserAgentString();

		// ローディングレイヤの作成
		FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) param);
		layoutParam.gravity = param.gravity;
		_loadingLayer = new FrameLayout(_activity.getApplicationContext());
		// Black at alpha 0x80, about half opacity, dims the page while it loads.
		_loadingLayer.setBackgroundColor(Color.argb(0x80, 0x00, 0x00, 0x00));
		_loadingLayer.setLayoutParams(layoutParam);
		_loadingLayer.setVisibility(View.GONE);

		// ローディングインジケータの作成
		FrameLayout.LayoutParams indicatorParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		ProgressBar indicator = new ProgressBar(_activity.getApplicationContext());
		_loadingLayer.addView(indicator, indicatorParam);
	}

	/**
	 * WebViewを破棄します
	 */
	public void release() {
		// Runs on the UI thread. Once it has run, _webView is null, so the other methods of this
		// class must not be called afterwards.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_webView.stopLoading();
				_webView.setWebChromeClient(null);
				_webView.setWebViewClient(null);
				_webView.destroy();
				_webView = null;
			}
		});
	}

	/**
	 * ユーザーエージェントを設定します
	 * @param userAgent
	 */
	public void setUserAgent(String userAgent) {
		final String ua = userAgent;
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// TextUtils.isEmpty treats null and "" alike, so either one restores the agent
				// captured in init.
				if (TextUtils.isEmpty(ua)) {
					_webView.getSettings().setUserAgentString(_originalUA);
				} else {
					_webView.getSettings().setUserAgentString(ua);
				}
			}
		});
	}

	/**
	 * ページを読み込みます
	 * @param url
	 */
	public void loadUrl(String url) {
		final String u = url;
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_webView.loadUrl(u);
			}
		});
	}

	/**
	 * ページをリロードします
	 */
	public void reload() {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_webView.reload();
			}
		});
	}

	/**
	 * １コマ戻る
	 */
	public void goBack() {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_webView.goBack();
			}
		});
	}

	/**
	 * １コマ進む
	 */
	public void goForward() {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_webView.goForward();
			}
		});
	}

	/**
	 * ページの読み込みをストップします
	 */
	public void stopLoading() {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_webView.stopLoading();
			}
		});
	}

	/**
	 * 背景色を変更します
	 * @param r
	 * @param g
	 * @param b
	 */
	public void setBackGroundColor(int r, int g, int b) {
		final int R = r;
		final int G = g;
		final int B = b;
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each component is expected in the range 0 to 255, and the resulting colour is
				// fully opaque.
				_webView.setBackgroundColor(Color.rgb(R, G, B));
			}
		});
	}

	/**
	 * 透過設定
	 * @param enable
	 */
	@SuppressLint("InlinedApi")
	public void setTransparent(final boolean enable) {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only true changes anything; false leaves whatever background is currently set.
				if (enable)
					_webView.setBackgroundColor(Color.TRANSPARENT);
			}
		});
	}

	/**
	 * Affects only pages started after the call.
	 */
	public void setDisplayLoadingIndicator(boolean enable) {
		_displayLoadingLayer = enable;
	}

	/**
	 * Native callbacks; each id is the hashCode of the owning AFWebView.
	 */
	private native boolean nativeShouldOverrideUrlLoading(int id, String url);
    private native void nativeOnPageFinished(int id);
    private native void nativeOnPageStarted(int id);
    private native void nativeOnReceivedError(int id, int errorCode, String description, String failingUrl);

	private class JsInterface {
		/**
		 * The owner's hashCode, captured at construction so that glue needs no reference back to
		 * the WebView.
		 */
		private final int _hash;

		/**
		 * コンストラクタ
		 * @param hash
		 */
		public JsInterface(int hash) {
			_hash = hash;
		}

		/**
		 * JSからNativeを呼び出すメソッド
		 * @param json
		 */
		@JavascriptInterface
		public void glue(String json) {
			nativeGlue(_hash, json);
		}

		private native void nativeGlue(int hash, String json);
	}
}
