/*
 * Sends SDK log messages to Android's log under one fixed tag, with a global switch that silences
 * every method.
 */
package jp.ralravex.smaad.util;

import android.util.Log;

// ログ出力用ユーティリティクラス
public final class Logger {
    /**
     * Starts enabled; setEnabled applies to all later calls from any caller.
     */
    private static boolean enabled = true;

    // ログタグの定数の宣言
	static private final String LOG_TAG = "SmaadSDK";

    // DEBUGログの出力
    public static void debug( String message )
    {
        if( isEnabled() ) {
            Log.d(LOG_TAG, message);
        }
    }

    // DEBUGログの出力
    public static void debug( String message, Throwable t )
    {
        if( isEnabled() ) {
            Log.d( LOG_TAG, message, t );
        }
    }

    // デバッグログの出力
    public static void debug( Throwable t )
    {
        if( isEnabled() ) {
            Log.d( LOG_TAG, null, t );
        }
    }

    // ERRORログの出力
    public static void error( Throwable t )
    {
        if( isEnabled() ) {
            Log.e(LOG_TAG, null, t);
        }
    }

    public static void setEnabled( boolean enabled )
    {
        Logger.enabled = enabled;
    }

    public static boolean isEnabled()
    {
        return enabled;
    }
}
