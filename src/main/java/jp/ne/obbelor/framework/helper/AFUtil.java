/*
 * Static helpers for a debug flag, logging under the tag AFLog[J], emulator detection, and
 * splitting a URL query string into name-value pairs.
 */
package jp.ne.obbelor.framework.helper;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 共通処理群を公開するクラス
 */
public class AFUtil {
	private static boolean _debugMode = false;
	public static final String ASSETS_KEYWORD = "assets/";

	/**
	 * コンストラクタ
	 */
	public AFUtil() {
	}

	/**
	 * デバックモードのオン・オフ
	 * @param enable
	 */
	public static void setDebugMode(boolean enable) {
		_debugMode = enable; 
	}

	/**
	 * デバックモードのチェック
	 * @return 現在のデバックモードが返ります
	 */
	public static boolean getDebugMode() {
		return _debugMode;
	}

	/**
	 * LogCat へデバック用の情報を出力します
	 * @param str
	 */
	public static void logDebug(String str) {
		Log.d("AFLog[J]", str);
	}

	/**
	 * LogCat へ例外をスローするようなエラーの情報を出力するときに使用する
	 * @param str
	 */
	public static void logError(String str) {
		Log.e("AFLog[J]", str);
	}

	/**
	 * エミュレータか否かのチェックを行う
	 * @return
	 */
	public static boolean isEmulator() {
		boolean res = false;
		final String product = Build.PRODUCT;
		if (product != null) {
		    // Matches products such as sdk, google_sdk or sdk_x86. A null product counts as a real
		    // device.
		    res = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
		} else {
			res = false;
		}
		return res;
	}

	/**
	 * URLキーをパースする
	 * @param query 送信するクエリを入力
	 * @return
	 */
	public static ArrayList<NameValuePair> parseUrlQuery(String query) {
		ArrayList<NameValuePair> tmpList = new ArrayList<NameValuePair>();
		// Each piece is split at its first '=' with no URL decoding. Pieces without '=' are
		// dropped, and duplicate keys are kept in order. For example, "a=1&b&c=x=y" gives (a,1)
		// and (c,x=y), and an empty string gives an empty list.
		String[] querySplit = query.split("&");
		for (int i=0; i<querySplit.length; i++) {
			String s = querySplit[i];
			int idx = s.indexOf("=");
			if (idx >= 0) {
				String key = s.substring(0,idx);
				String val = s.substring(idx+1);
				tmpList.add(new BasicNameValuePair(key, val));
			}
		}
		return tmpList;
	}
}
