/*
 * Runs one in-app billing purchase for native code, from payload creation to receipt check.
 * onCreate reads the product, type and check URL from the launching intent, checks that the
 * billing manager is live and allows the type, then asks for a developer payload. The payload
 * callback starts the Play purchase flow, and onActivityResult passes the signed receipt to
 * buyComplete. buyComplete posts the receipt to the check URL on a worker thread. If the item is
 * already owned, launchOwnedItemConsumeFlow sends the stored receipt instead. Each path ends in an
 * error dialog or in finish, which reports _resultCode and _resultData to native code.
 */
package jp.ne.obbelor.framework.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import jp.ne.obbelor.framework.AFNativeGlue;
import jp.ne.obbelor.framework.helper.AFUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * A full-screen, input-blocking activity that stays open only while a purchase is in progress. It
 * leaves through finish, either directly or from the error dialog's OK button.
 */
public class AFIABActivity extends Activity implements AFIABManager.OnCreateDevPayloadResultListener
{
    /**
     * Tags the purchase flow started with startIntentSenderForResult, so onActivityResult can tell
     * its result from any other.
     */
    private static final int REQUEST_CODE = 8543;
    private String _productId;
    private String _type;
    private String _confUrl;
    private ProgressDialog _progressDialog;
    private View _view;
    /**
     * Read by finish. It defaults to 0, which equals Activity.RESULT_CANCELED, so a finish that
     * sets nothing reports a cancel.
     */
    private int _resultCode;
    /**
     * Carries the server's result string under the extra "result". It is only non-null after a
     * successful server check.
     */
    private Intent _resultData;

    /**
     * Creates the single progress dialog lazily on the first showDialog, ignoring the id, and
     * returns the same instance after that. Other methods call dismiss and show on _progressDialog
     * directly, so it must exist before any of them runs.
     */
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        if (_progressDialog == null)
        {
            _progressDialog = new ProgressDialog(this);
            _progressDialog.setMessage("Connecting...");
            _progressDialog.setCancelable(false);
        }
        return _progressDialog;
    }

    /**
     * Hides the progress dialog and shows a non-cancelable alert whose text ends with the code,
     * e.g. "...\n(AB-3-5)". Its OK button is the only way out, and it finishes the activity as a
     * cancel.
     */
    private void showErrorDialog(String errorCode, String errorMsg)
    {
        // プログレス・ダイアログ閉じる
        _progressDialog.dismiss();
        DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss(); // アラートを閉じる
                
                _resultCode = RESULT_CANCELED;
                _resultData = null;
                finish(); // アクティビティ終了
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert); // アイコン
        builder.setTitle("SystemError"); // タイトル
        builder.setMessage(errorMsg + "\n(" + errorCode + ")"); // メイン
        builder.setPositiveButton("OK", positiveClick); // ボタン
        builder.setCancelable(false);
        builder.show(); // アラート開く
    }

    /**
     * Outside debug mode every key, Back included, is consumed, so the user cannot leave the
     * purchase screen while it runs. In debug mode keys pass through, so Back can close the debug
     * view.
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (AFUtil.getDebugMode())
        {
            return super.dispatchKeyEvent(event);
        }
        else
        {
            // キー入力を無効化する
            return true;
        }
    }

    /**
     * Consumes every touch that reaches the activity, so taps on the empty view do nothing.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        // 画面のタッチを無効化する
        return true;
    }

    /**
     * Overridden so every exit path notifies native code. The result string is passed on only for
     * RESULT_OK with data. nativeFinish is called on every path, before the activity really
     * finishes.
     */
    public void finish()
    {
        // 呼び出し基に返値を設定する
        if (_resultCode == Activity.RESULT_OK && _resultData != null)
        {
            // _resultData is only built with a "result" extra, so getExtras is non-null on this
            // path.
            String result = _resultData.getExtras().getString("result");
            nativeOnIABResult(result);
        }

        // ネイティブ側に終了を通知
        nativeFinish();

        super.finish();
    }

    /**
     * Sets up the view, reads the request extras, shows the progress dialog, then starts the
     * payload request. The type's bit mask must be fully contained in the manager's environment
     * mask.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Debug mode uses a white-text TextView that updateView can fill. Otherwise a blank view
        // is used, and updateView returns false for it.
        if (AFUtil.getDebugMode())
        {
            // デバッグ・モード
            TextView textView = new TextView(getApplicationContext());
            textView.setPadding(10, 10, 10, 10);
            textView.setTextColor(0xFFFFFFFF);
            _view = textView;
        }
        else
        {
            // デフォルトモード
            _view = new View(getApplicationContext());
        }

        // ビュー・コンテンツ設定
        setContentView(_view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // 選択アイテム情報に更新する
        Intent data = getIntent();
        _productId = data.getExtras().getString("productId");
        _confUrl = data.getExtras().getString("confUrl");
        _type = data.getExtras().getString("type");
        // Runs before the progress dialog exists; updateView checks for null, so this is allowed.
        updateView(null);

        // プログレスダイアログ開く
        showDialog(1, null);

        AFIABManager iabManager = AFIABManager.getSingleton();
        // 課金タイプに応じた環境マスク
        byte env = 1;
        // The mask always includes bit 0; "inapp" adds bit 1 (3) and "subs" adds bit 2 (5). For
        // example, with getEnv() = 3, inapp passes (3 & 3 = 3), but subs fails (3 & 5 = 1, not 5).
        if ("inapp".equals(_type))
        {
            env = 3;
        }
        else if ("subs".equals(_type))
        {
            env = 5;
        }
        // The dialog shown just before ensures _progressDialog is non-null for showErrorDialog on
        // the failure branch.
        if (!iabManager.isDisposed() && ((iabManager.getEnv() & env) == env))
        {
            // ペイロード作成依頼 開発者情報を作成する
            iabManager.createDevPayload(_productId, this);
        }
        else
        {
            // エラー処理
            showErrorDialog("AA-1", AFNativeGlue.localizedString("AJ_IAc_DisableService"));
        }
    }

    /**
     * Callback for createDevPayload. A payload starting with "OK" goes on to the buy request; any
     * other text, including null or empty, is an error.
     */
    @Override
    public void onCreateDevPayloadResult(String devPayload)
    {
        // The first three characters are stripped: "OK" and the character after it. For example,
        // "OK:abc" becomes "abc", which is sent as the developer payload.
        if (!TextUtils.isEmpty(devPayload) && devPayload.startsWith("OK"))
        {
            // 開発者情報と付きIAB決済リクエスト
            devPayload = devPayload.substring(3);

            AFIABManager iabManager = AFIABManager.getSingleton();

            // IAB決済リクエスト
            Bundle buyIntentBundle = iabManager.getBuyIntent(_productId, _type, devPayload);

            // A null bundle means the manager could not get a buy intent at all. No response code
            // is read in that case.
            if (buyIntentBundle == null)
            {
                // エラー処理
                showErrorDialog("AB-2", AFNativeGlue.localizedString("AJ_IAc_NotStartFlow"));
                return;
            }

            // Response 0 means OK and 7 means the item is already owned, as in Play Billing. Any
            // other code is shown after "AB-3-", e.g. "AB-3-4".
            int response = iabManager.getResponseCodeFromBundle(buyIntentBundle);
            switch (response)
            {
            case 0:
                // 購買成功 IABフロー開く - Activityからリクエスト
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                try
                {
                    // The purchase UI reports back through onActivityResult with REQUEST_CODE. The
                    // progress dialog is dismissed only after the launch succeeds; a failed launch
                    // shows AB-4.
                    startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(),
                            0, 0, 0);
                    _progressDialog.dismiss();
                }
                catch (IntentSender.SendIntentException e)
                {
                    showErrorDialog("AB-4", AFNativeGlue.localizedString("AJ_IAc_NotStartFlow"));
                }
                break;
            case 7:
                // 既に商品を持っている 消費フローを開く
                launchOwnedItemConsumeFlow(_productId);
                break;
            // In debug mode updateView shows the returned text and returns true, so no dialog
            // appears and the user leaves with Back. In normal mode it returns false and AB-1 is
            // shown.
            default:
                // エラー処理
                showErrorDialog("AB-3-" + response, AFNativeGlue.localizedString("AJ_IAc_NotStartFlow"));
                break;
            }
        }
        else
        {
            // その他は全て同じエラー処理
            if (!updateView(devPayload))
            {
                // エラー処理
                showErrorDialog("AB-1", AFNativeGlue.localizedString("AJ_IAc_UnCreatePayload"));
                return;
            }
        }
    }

    /**
     * Handles only the purchase flow's result. The manager is checked again first, because it may
     * have been disposed while the purchase UI was open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != REQUEST_CODE)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            AFIABManager iabManager = AFIABManager.getSingleton();

            byte env = 1;
            if ("inapp".equals(_type))
            {
                env = 3;
            }
            else if ("subs".equals(_type))
            {
                env = 5;
            }
            if (iabManager.isDisposed() || ((iabManager.getEnv() & env) != env))
            {
                // エラー処理
                showErrorDialog("AC-1", AFNativeGlue.localizedString("AJ_IAc_DisableService"));
            }
            else
            {
                if (data == null)
                {
                    // エラー処理
                    showErrorDialog("AC-2", AFNativeGlue.localizedString("AJ_IAc_UnknownError"));
                }
                else
                {
                    int response = iabManager.getResponseCodeFromIntent(data);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                    // Success needs both the activity result RESULT_OK and billing response 0. The
                    // purchase data and signature are then wrapped in AFIABPurchase, whose parsing
                    // can throw JSONException.
                    if (resultCode == RESULT_OK && response == 0)
                    {
                        // 購買データを取得できた場合 サーバーに送る
                        if (purchaseData == null || dataSignature == null)
                        {
                            // エラー処理
                            showErrorDialog("AC-3", AFNativeGlue.localizedString("AJ_IAc_UnknownError"));
                        }
                        else
                        {
                            try
                            {
                                buyComplete(new AFIABPurchase(purchaseData, dataSignature));
                                // Shown again after buyComplete starts its thread. The payload
                                // branch dismissed it when the purchase UI opened.
                                _progressDialog.show();
                            }
                            catch (JSONException e)
                            {
                                // エラー処理
                                showErrorDialog("AC-4", AFNativeGlue.localizedString("AJ_IAc_UnknownError"));
                            }
                        }
                    }
                    else if (resultCode == RESULT_OK)
                    {
                        // エラー処理
                        showErrorDialog("AC-5-" + response, AFNativeGlue.localizedString("AJ_IAc_UnknownError"));
                    }
                    else if (resultCode == RESULT_CANCELED)
                    {
                        // For consumable items, a cancel with response 7 means the item is already
                        // owned. The stored purchase is then sent through the consume flow rather
                        // than treated as a user cancel.
                        if ("inapp".equals(_type) && response == 7)
                        {
                            // 既に商品を持ってる場合は、消費フローを開く
                            launchOwnedItemConsumeFlow(_productId);
                        }
                        else
                        {
                            // ユーザキャンセル
                            // 呼び出し基に正常返値を設定する
                            _resultCode = Activity.RESULT_CANCELED;
                            _resultData = null;

                            // Reports a cancel with no result string, so finish only calls
                            // nativeFinish.
                            finish();
                        }
                    }
                    else
                    {
                        // エラー処理
                        showErrorDialog("AC-6", AFNativeGlue.localizedString("AJ_IAc_UnknownError"));
                    }
                }
            }
        }
    }

    /**
     * Sends the purchase receipt to _confUrl as a form body "purchase=<json>&signature=<sig>" on a
     * new thread. The Handler is created on the calling thread, so every posted runnable, and so
     * all dialog and finish calls, runs back on that thread.
     */
    private void buyComplete(final AFIABPurchase purchase)
    {
        final Handler handler = new Handler();
        Runnable worker = new Runnable()
        {
            @Override
            public void run()
            {
                // レシートをサーバーに送る
                StringBuilder data = new StringBuilder();
                data.append("purchase=").append(purchase.getOriginalJson());
                data.append("&signature=").append(purchase.getSignature());

                ResponseHandler<Boolean> handleableResponse = new ResponseHandler<Boolean>()
                {
                    @Override
                    public Boolean handleResponse(HttpResponse response)
                            throws ClientProtocolException, IOException
                    {
                        // true only when the server answered HTTP 200, whatever the body says; it
                        // is the handler's return value.
                        boolean reultFlag = false;
                        int code = response.getStatusLine().getStatusCode();
                        if (code == 200)
                        {
                            String responseData = EntityUtils.toString(response.getEntity(), "UTF-8");
                            reultFlag = true;

                            // A body starting with "YES" means the item was granted. For "inapp"
                            // the purchase is consumed right away so it can be bought again;
                            // "subs" purchases are never consumed.
                            boolean result = responseData.startsWith("YES");
                            // 通常の消耗は消費返却
                            if ("inapp".equals(_type) && result)
                            {
                                AFIABManager.getSingleton().consumePurchase(purchase.getPurchaseToken());
                            }
                            // Bodies starting with "YES" or "NO" both end as success. The text
                            // after the first "|" is the result, e.g. "YES|42" splits to
                            // ["YES","42"] and "42" is passed to native code.
                            if (result | responseData.startsWith("NO"))
                            {
                                // 成功
                                // 呼び出し基に正常返値を設定する
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Runs on the handler's thread, which sets the result
                                        // fields before finish reads them.
                                        String[] responseParse = responseData.split("\\|");
                                        _resultData = (new Intent()).putExtra("result", responseParse[1]);
                                        _resultCode = Activity.RESULT_OK;

                                        finish();
                                    }
                                });
                            }
                            else
                            {
                                // アイテム反映失敗
                                // メイン・スレッド実行をポストする
                                handler.post(new Runnable()
                                {
                                    // Any other 200 body is shown as HTML in debug mode. Without
                                    // the debug view it becomes error AD-1.
                                    @Override
                                    public void run()
                                    {
                                        // 画面のテキスト・ビューを更新する
                                        if (!updateView(responseData))
                                        {
                                            // エラー処理
                                            showErrorDialog("AD-1",
                                                    AFNativeGlue.localizedString("AJ_IAc_ConnectError"));
                                        }
                                    }
                                });
                            }
                        }
                        else
                        {
                            // ネットワーク・エラー
                            // メイン・スレッド実行をポストする
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // エラー処理
                                    showErrorDialog("AD-2-" + code, AFNativeGlue.localizedString("AJ_IAc_ConnectError"));
                                }
                            });
                        }
                        return reultFlag;
                    }
                };

                // A negative return from connectToBackend means the request itself failed. The
                // value is shown after "AD-3-". Non-negative values are left to the response
                // handler above.
                int result = AFIABManager.getSingleton().connectToBackend(_confUrl, data.toString(), handleableResponse);
                if (result < 0)
                {
                    // リクエストエラー
                    // メイン・スレッド実行をポストする
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // エラー処理
                            showErrorDialog("AD-3-" + result, AFNativeGlue.localizedString("AJ_IAc_ConnectError"));
                        }
                    });
                }
            }
        };

        new Thread(worker).start();
    }

    /**
     * Used when Play reports the item as already owned. It fetches the owned purchases of _type on
     * a worker thread and sends the first receipt whose product id matches, by the same server
     * protocol as buyComplete, with AE error codes. The Handler comes from the calling thread, so
     * UI work is posted back there.
     */
    private void launchOwnedItemConsumeFlow(final String productId)
    {
        _progressDialog.show();
        final Handler handler = new Handler();
        Runnable worker = new Runnable()
        {
            @Override
            public void run()
            {
                // Each owned purchase is checked in order. Only the first match is sent, and the
                // method then returns, so later duplicates are ignored.
                ArrayList<AFIABPurchase> purchases = AFIABManager.getSingleton().getPurchases(_type);
                for (final AFIABPurchase purchase : purchases)
                {
                    if (productId.equals(purchase.getProductId()))
                    {
                        // レシートをサーバーに送る
                        StringBuilder data = new StringBuilder();
                        data.append("purchase=").append(purchase.getOriginalJson());
                        data.append("&signature=").append(purchase.getSignature());

                        ResponseHandler<Boolean> handleableResponse = new ResponseHandler<Boolean>()
                        {
                            @Override
                            public Boolean handleResponse(HttpResponse response)
                                    throws ClientProtocolException, IOException
                            {
                                boolean reultFlag = false;
                                int code = response.getStatusLine().getStatusCode();
                                if (code == 200)
                                {
                                    String responseData = EntityUtils.toString(response.getEntity(), "UTF-8");
                                    reultFlag = true;

                                    // Same rules as buyComplete: "YES" grants and, for "inapp",
                                    // consumes; "YES" and "NO" both finish with the text after "|"
                                    // as the result.
                                    boolean result = responseData.startsWith("YES");
                                    // 通常の消耗は消費返却
                                    if ("inapp".equals(_type) && result)
                                    {
                                        AFIABManager.getSingleton().consumePurchase(purchase.getPurchaseToken());
                                    }
                                    if (result | responseData.startsWith("NO"))
                                    {
                                        // 成功
                                        // 呼び出し基に正常返値を設定する
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                String[] responseParse = responseData.split("\\|");
                                                _resultData = (new Intent()).putExtra("result", responseParse[1]);
                                                _resultCode = Activity.RESULT_OK;

                                                finish();
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // アイテム反映失敗
                                        // メイン・スレッド実行をポストする
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // 画面のテキスト・ビューを更新する
                                                if (!updateView(responseData))
                                                {
                                                    // エラー処理
                                                    showErrorDialog("AE-1",
                                                            AFNativeGlue.localizedString("AJ_IAc_ConnectError"));
                                                }
                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    // ネットワーク・エラー
                                    // メイン・スレッド実行をポストする
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // エラー処理
                                            showErrorDialog("AE-2-" + code,
                                                    AFNativeGlue.localizedString("AJ_IAc_ConnectError"));
                                        }
                                    });
                                }
                                return reultFlag;
                            }
                        };

                        int result = AFIABManager.getSingleton().connectToBackend(_confUrl, data.toString(),
                                handleableResponse);
                        if (result < 0)
                        {
                            // リクエストエラー
                            // メイン・スレッド実行をポストする
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // エラー処理
                                    showErrorDialog("AE-3-" + result, AFNativeGlue.localizedString("AJ_IAc_ConnectError"));
                                }
                            });
                        }
                        // Stops the thread after the first matching purchase is handled, so the
                        // AE-4 post below runs only when nothing matched.
                        return;
                    }
                }

                // 既に所属するアイテムに該当アイテムがない場合
                // メイン・スレッド実行をポストする
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // エラー処理
                        showErrorDialog("AE-4", AFNativeGlue.localizedString("AJ_IAc_PurchasedItem"));
                    }
                });
            }
        };

        new Thread(worker).start();
    }

    /**
     * Fills the debug TextView with a header of manager state and the request fields, followed by
     * the given HTML. The environment mask is printed in binary, e.g. getEnv() = 5 shows "101". It
     * then hides the progress dialog and returns true. Without the debug view it returns false,
     * and callers then show an error dialog.
     */
    private boolean updateView(String html)
    {
        if (_view instanceof TextView)
        {
            TextView textView = (TextView) _view;

            String env = Integer.toBinaryString(AFIABManager.getSingleton().getEnv());
            StringBuilder strb = new StringBuilder();
            strb.append("【Debug Print】<br />");
            strb.append("[Env] " + env + "<br />");
            strb.append("[Type] " + _type + "<br />");
            strb.append("[ProductId] " + _productId + "<br />");
            strb.append("[ConfUrl] " + _confUrl + "<br />");

            strb.append("<br />");
            strb.append("'Back'キーで戻る<br />");
            strb.append("----------<br />");

            // A null or empty argument shows only the header, as when onCreate calls this before
            // any reply.
            if (!TextUtils.isEmpty(html))
            {
                strb.append(html);
            }
            CharSequence cs = Html.fromHtml(strb.toString());
            textView.setText(cs);
            textView.invalidate();

            if (_progressDialog != null)
            {
                _progressDialog.dismiss();
            }

            return true;
        }
        return false;
    }

    /**
     * Implemented in native code and bound through JNI. It is called from finish on every exit.
     */
    private native void nativeFinish();

    /**
     * Implemented in native code. It receives the server's result string, only for a successful
     * purchase.
     */
    private native void nativeOnIABResult(String result);
}
