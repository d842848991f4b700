/*
 * Robolectric tests for AFWebView; setUp realizes a 300x200 web view at (10, 20) and keeps its
 * WebView, loading indicator and shadow. The first test drives navigation, user agent and colour
 * from the engine side. It also fires WebViewClient callbacks to check the indicator and the calls
 * logged for the engine. The second test covers mail and phone links, JavaScript alerts and the
 * JavaScript bridge.
 */
package jp.ne.obbelor.framework.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.List;

import jp.ne.obbelor.EngineLog;
import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AFWebViewTest {
    /**
     * Used for loads, history entries and alerts; its host becomes the alert title.
     */
    private static final String URL = "http://game.example/top";
    private MainActivity activity;
    private AFWebView web;
    private WebView view;
    private View loading;
    private ShadowWebView shadow;
    /**
     * Engine calls identify the widget by its hashCode.
     */
    private int id;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = AFGuiUnit.createWebView(10, 20, 300, 200);
        web.realize();
        shadowOf(Looper.getMainLooper()).idle();
        view = (WebView) web.getViews()[0];
        // The second view is the loading indicator, which sits on the GUI layer beside the
        // WebView.
        loading = web.getViews()[1];
        shadow = shadowOf(view);
        id = web.hashCode();
    }

    @Test
    public void engineDrivesThePageAndHearsOfIt() {
        ViewGroup gui = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertSame(gui, view.getParent());
        assertSame(gui, loading.getParent());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals("10,20,300,200", lp.leftMargin + "," + lp.topMargin + "," + lp.width + "," + lp.height);
        // The default user agent is kept so the test can check that setUserAgent(null) restores
        // it.
        String ua = view.getSettings().getUserAgentString();

        // Makes later loads run the page-started and page-finished callbacks, so the indicator
        // ends hidden.
        shadow.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(URL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, loading.getVisibility());
        // History is now top, /a, /b; goBack lands on /a, and goForward later returns to /b.
        shadow.pushEntryToHistory(URL + "/a");
        shadow.pushEntryToHistory(URL + "/b");
        web.goBack();
        web.reload();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URL + "/a", view.getUrl());
        assertEquals(1, shadow.getReloadInvocations());
        web.goForward();
        web.stopLoading();
        web.setUserAgent("Toyfli/1.0");
        // The colour is expected as an opaque Color.rgb; setTransparent(true) later replaces it
        // with 0, fully transparent.
        web.setBackGroundColor(10, 20, 30);
        web.setTransparent(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URL + "/b", view.getUrl());
        assertEquals("Toyfli/1.0", view.getSettings().getUserAgentString());
        assertEquals(Color.rgb(10, 20, 30), shadow.getBackgroundColor());
        web.setUserAgent(null);
        web.setTransparent(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ua, view.getSettings().getUserAgentString());
        assertEquals(0, shadow.getBackgroundColor());

        // The client's callbacks are called directly. A page start shows the indicator unless
        // setDisplayLoadingIndicator(false) was called, and an error paints the background white.
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(view, URL, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        web.setDisplayLoadingIndicator(false);
        client.onPageFinished(view, URL);
        client.onPageStarted(view, URL, null);
        assertEquals(View.GONE, loading.getVisibility());
        client.onReceivedError(view, -2, "host lookup", URL);
        assertEquals(Color.WHITE, shadow.getBackgroundColor());
        // The last six calls are expected to end with the four direct callbacks, preceded by a
        // started and finished pair from the earlier loading.
        String s = "nativeOnPageStarted(" + id + "), ", f = "nativeOnPageFinished(" + id + "), ";
        List<String> calls = EngineLog.calls();
        assertEquals("[" + s + f + s + f + s + "nativeOnReceivedError(" + id + ",-2,host lookup," + URL + ")]",
                calls.subList(calls.size() - 6, calls.size()).toString());

        // release is expected to destroy the WebView and unset its client.
        web.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadow.wasDestroyCalled());
        assertNull(shadow.getWebViewClient());
    }

    @Test
    public void linksAlertsAndTheJsBridge() throws Exception {
        WebViewClient client = shadow.getWebViewClient();
        // mailto and tel links are handled as SENDTO and DIAL intents and return true; an ordinary
        // page link returns false and is reported to the engine.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@game.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:0123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(client.shouldOverrideUrlLoading(view, URL + "?p=2"));
        assertEquals("nativeShouldOverrideUrlLoading(" + id + "," + URL + "?p=2)", EngineLog.await("nativeShouldOverride"));

        WebChromeClient chrome = shadow.getWebChromeClient();
        JsResult result = Shadow.newInstanceOf(JsResult.class);
        // An empty alert message returns false and shows nothing; a non-empty one shows a dialog
        // titled with the page host and cancels the JsResult.
        assertFalse(chrome.onJsAlert(view, URL, "", result));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(chrome.onJsAlert(view, URL, "Saved!", result));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("game.example", shadowOf(alert).getTitle());
        assertEquals("Saved!", shadowOf(alert).getMessage());
        assertTrue(shadowOf(result).wasCancelled());

        // The bridge is registered under the JavaScript name "android". Its glue method must carry
        // JavascriptInterface to be callable from pages, and setAccessible covers a bridge class
        // that is not public.
        Object bridge = shadow.getJavascriptInterface("android");
        Method glue = bridge.getClass().getMethod("glue", String.class);
        assertTrue(glue.isAnnotationPresent(JavascriptInterface.class));
        glue.setAccessible(true);
        // glue is expected to pass the JSON text unchanged to nativeGlue.
        glue.invoke(bridge, "{\"cmd\":\"close\"}");
        assertEquals("nativeGlue(" + id + ",{\"cmd\":\"close\"})", EngineLog.await("nativeGlue("));
    }
}
