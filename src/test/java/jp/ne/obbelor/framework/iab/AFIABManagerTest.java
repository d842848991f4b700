/*
 * Robolectric tests for AFIABManager's in-app purchase flow. A Store stub plays the billing
 * service, bound by playStore, and a local HttpServer plays the game backend. The backend's
 * /payload hands out a developer payload, and settlement posts are answered YES only when their
 * body contains tokB. Purchases start through launchPurchaseFlow, which launches AFIABActivity.
 * The tests feed the activity's result and watch the backend requests in posts, the tokens the
 * store consumed and the calls logged for the engine; the singleton is terminated after each test.
 */
package jp.ne.obbelor.framework.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import jp.ne.obbelor.EngineLog;
import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AFIABManagerTest.ShowDialogShadow.class)
public class AFIABManagerTest {
    /** Android's showDialog(id, args) calls onCreateDialog(id, args), Robolectric's only onCreateDialog(id). */
    @Implements(Activity.class)
    public static class ShowDialogShadow extends ShadowActivity {
        @RealObject private Activity real;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // Calls Activity's own showDialog through the reflector, skipping Robolectric's
            // shadowed version.
            return reflector(ActivityDirect.class, real).showDialog(id, args);
        }

        @ForType(Activity.class)
        interface ActivityDirect {
            @Direct
            boolean showDialog(int id, Bundle args);
        }
    }

    /**
     * Purchase data for two items; the backend confirms only bodies containing tokB, so COIN
     * settles as granted and GEM as kept.
     */
    private static final String GEM = "{\"productId\":\"gem10\",\"purchaseToken\":\"tokA\"}";
    private static final String COIN = "{\"productId\":\"coin\",\"purchaseToken\":\"tokB\"}";

    private Application app;
    private MainActivity main;
    private HttpServer backend;
    /** Requests the backend got, as "path body". */
    private final List<String> posts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Raw /payload answer; "OK|dp-77" is expected to give payload dp-77 to getBuyIntent. volatile
     * because the server thread reads it while tests change it.
     */
    private volatile String payloadReply = "OK|dp-77";
    /** The backend answers once this is open. */
    private volatile CountDownLatch answer = new CountDownLatch(0);

    /** A paying store, played by the test; it owns what is in owned. */
    private final Store store = new Store();

    /**
     * Binder stub whose methods the billing code calls; tests set its fields before the flow
     * reaches them.
     */
    private class Store extends IInAppBillingService.Stub {
        /**
         * RESPONSE_CODE returned by getBuyIntent; 0 lets the buy intent be launched.
         */
        int buyResponse;
        String payload;
        final ArrayList<String> owned = new ArrayList<>();
        /**
         * Synchronized because the test polls it while the billing code adds to it.
         */
        final List<String> consumed = Collections.synchronizedList(new ArrayList<>());

        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only the "inapp" type is supported (0); any other type gets 3.
            return "inapp".equals(type) ? 0 : 3;
        }

        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            payload = developerPayload;
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", buyResponse);
            // A PendingIntent for a dummy action, which the activity sends as an intent sender
            // that the test can then find.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent("store.BUY"), 0));
            return b;
        }

        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
            // One "sig" per owned item keeps the signature list the same length as the data list;
            // owned itself is passed, so items added before the query are seen.
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(owned.size(), "sig")));
            return b;
        }

        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes any free port, which is read back when the URLs are built.
        backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            // The body is URL-decoded, so "user%3D42" is recorded as "user=42".
            String body = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8");
            String path = exchange.getRequestURI().getPath();
            posts.add(path + " " + body + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            try {
                // Holds this request until the latch is open; an interrupt fails the exchange.
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // /payload gets payloadReply; any other path gets "YES|granted" when the body mentions
            // tokB, and "NO|kept" otherwise.
            byte[] reply = (path.equals("/payload") ? payloadReply : body.contains("tokB") ? "YES|granted" : "NO|kept")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        backend.start();
        String url = "http://127.0.0.1:" + backend.getAddress().getPort();
        // Passes the user agent, the URL-encoded user parameter, then the settlement, subscription
        // and payload URLs; every recorded request ends with GameUA.
        AFIABManager.setRequireData("GameUA", "user%3D42", url + "/sett", url + "/subs", url + "/payload");
        // Empties ShadowLog after setup; the tests check EngineLog.calls() against exact lists.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Terminating the singleton resets it between tests; stop(0) closes the server without
        // waiting.
        AFIABManager.getSingleton().terminate();
        backend.stop(0);
    }

    /**
     * Registers a service for the billing bind intent and maps its component to the Store stub. It
     * then starts the service and idles so the connection callback has run.
     */
    private void playStore() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "BillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "BillingService"), store);
        AFIABManager.startService();
        ShadowLooper.idleMainLooper();
    }

    /**
     * launchPurchaseFlow starts an activity from MainActivity, and that intent builds the
     * AFIABActivity under test.
     */
    private AFIABActivity purchase(String productId) {
        AFIABManager.launchPurchaseFlow(productId, "inapp");
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AFIABActivity.class, intent).setup().get();
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each time because
     * backend and store work finish on other threads, then asserts the condition.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Gives the message of the latest dialog if it is showing and "" otherwise, so a poll stays
     * false until an error is on screen.
     */
    private static String shownError() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : "";
    }

    @Test
    public void withoutStoreFlowEndsInUnavailableDialog() {
        // No store is registered, so billing is unavailable. The flow must end in the (AA-1)
        // dialog, finish the activity and never contact the backend.
        AFIABManager.startService();
        AFIABActivity iab = purchase("gem10");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SystemError", shadowOf(dialog).getTitle());
        assertEquals("In-app billing is not available on this device.\n(AA-1)", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("nativeFinish()"), EngineLog.calls());
        assertTrue(iab.isFinishing());
        assertTrue(posts.isEmpty());
    }

    @Test
    public void paidPurchasePostsReceiptConsumesAndReportsToEngine() throws Exception {
        playStore();
        // Both flags are set once the bind succeeds and "inapp" is supported.
        assertEquals(AFIABManager.ENV_SETUP_DONE | AFIABManager.ENV_SUPPORT_INAPP, AFIABManager.getSingleton().getEnv());
        AFIABActivity iab = purchase("gem10");
        // By the time the buy intent is sent, one /payload request carrying the user and product
        // has been made, and its payload has reached the store.
        until(() -> shadowOf(iab).getLastIntentSenderRequest() != null);
        assertEquals(Arrays.asList("/payload user=42&product_id=gem10 GameUA"), posts);
        assertEquals("dp-77", store.payload);

        // The returned purchase is COIN even though gem10 was bought; settlement uses the returned
        // data, so tokB is granted and consumed.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", COIN).putExtra("INAPP_DATA_SIGNATURE", "sig");
        ShadowActivity.IntentSenderRequest request = shadowOf(iab).getLastIntentSenderRequest();
        shadowOf(iab).callOnActivityResult(request.requestCode, Activity.RESULT_OK, result);
        assertEquals("nativeOnIABResult(granted)", EngineLog.await("nativeOnIABResult("));
        assertEquals("/sett purchase=" + COIN + "&signature=sig&user=42 GameUA", posts.get(1));
        assertEquals(Arrays.asList("tokB"), store.consumed);
        assertTrue(EngineLog.calls().contains("nativeFinish()"));
    }

    @Test
    public void ownedItemsConsumedAtStartOnlyWhenBackendConfirms() throws Exception {
        // Both owned items are settled when the service starts (two posts), and only COIN, which
        // the backend confirms, is consumed.
        store.owned.addAll(Arrays.asList(GEM, COIN));
        playStore();
        until(() -> posts.size() == 2);
        until(() -> store.consumed.size() == 1);
        assertEquals(Arrays.asList("tokB"), store.consumed);

        // Response 7 means the item is already owned. The flow is expected to settle the owned GEM
        // instead (post 3, after the payload request at 2) and report kept without consuming it.
        store.buyResponse = 7;
        purchase("gem10");
        assertEquals("nativeOnIABResult(kept)", EngineLog.await("nativeOnIABResult("));
        assertEquals("/sett purchase=" + GEM + "&signature=sig&user=42 GameUA", posts.get(3));
        assertEquals(Arrays.asList("tokB"), store.consumed);
    }

    @Test
    public void terminateWhileSettlingLetsTheSettlementThreadGoOn() throws Exception {
        // Two COIN purchases with the latch closed, so the first settlement waits while terminate
        // runs. The second post still arrives once the latch opens, yet nothing is consumed.
        store.owned.addAll(Arrays.asList(COIN, COIN));
        answer = new CountDownLatch(1);
        playStore();
        until(() -> posts.size() == 1);
        AFIABManager.getSingleton().terminate();
        answer.countDown();
        until(() -> posts.size() == 2);
        assertTrue(store.consumed.isEmpty());
    }

    @Test
    public void refusedPayloadRefusedBuyAndUserCancelEndWithoutResult() throws Exception {
        playStore();
        // "NG" is not an OK payload, so the flow stops with the AB-1 error; a buy response of 3
        // then gives AB-3-3.
        payloadReply = "NG";
        purchase("gem10");
        until(() -> shownError().endsWith("(AB-1)"));
        payloadReply = "OK|dp";
        store.buyResponse = 3;
        purchase("gem10");
        until(() -> shownError().endsWith("(AB-3-3)"));

        store.buyResponse = 0;
        AFIABActivity iab = purchase("gem10");
        until(() -> shadowOf(iab).getLastIntentSenderRequest() != null);
        // Clears earlier log entries so the test can show that the cancel produces only
        // nativeFinish.
        ShadowLog.clear();
        // RESULT_CANCELED with response 1 is a user cancel, so no result is sent to the engine and
        // nothing is consumed.
        shadowOf(iab).callOnActivityResult(shadowOf(iab).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(Arrays.asList("nativeFinish()"), EngineLog.calls());
        assertTrue(store.consumed.isEmpty());
    }
}
