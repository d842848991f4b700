/*
 * Typed reads and writes on the private SharedPreferences file SmaadPreference. Each getter
 * returns the supplied default when the read fails. Each setter opens an editor, stores one value
 * and passes it to applyEditor, which logs errors rather than throwing them.
 */
package jp.ralravex.smaad.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import jp.ralravex.smaad.util.Logger;

public final class Preferences{
	/**
	 * If the stored value is not an int, getInt throws, so the value is read as a string and
	 * parsed: a stored "42" gives 42, while "abc" leaves defVal.
	 */
	public static int getInt(Context ctx, String key,int defVal){
		int value=defVal;
		try{
			value=getPreferences(ctx).getInt(key, defVal);
		}catch(Exception e){
			try{
				value=Integer.parseInt(getString(ctx,key,String.valueOf(defVal)));
			}catch(Exception e2){
			}
		}
		return value;
	}
	/**
	 * Same string fallback as getInt, using Long.parseLong.
	 */
	public static long getLong(Context ctx, String key,long defVal){
		long value=defVal;
		try{
			value=getPreferences(ctx).getLong(key, defVal);
		}catch(Exception e){
			try{
				value=Long.parseLong(getString(ctx,key,String.valueOf(defVal)));
			}catch(Exception e2){
			}
		}
		return value;
	}
	private static SharedPreferences getPreferences(Context ctx){
		return ctx.getSharedPreferences("SmaadPreference", Context.MODE_PRIVATE);
	}
	public static String getString(Context ctx, final String key, final String defVal) {
		String value = defVal;
		try {
			value = getPreferences(ctx).getString(key, defVal);
		} catch (Exception e) {
		}
		return value;
	}
	private static void applyEditor(SharedPreferences.Editor editor){
		try{
			if (editor != null) {
				// apply, available from API 9, writes asynchronously; older platforms fall back to
				// the synchronous commit.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					editor.apply();
				} else {
					editor.commit();
				}
			}
		}catch(Exception e){
			Logger.debug(e);
		}
	}
	public static boolean getBoolean(Context ctx, String key, boolean defVal) {
		boolean value = defVal;
		try{
			value = getPreferences(ctx).getBoolean(key, defVal);
		}catch(Exception e){
		}
		return value;
	}
	public static void putInt(Context ctx, String key, int value) {
		// Starts as null so that applyEditor in finally skips the write when edit() fails; if only
		// putInt fails, the unchanged editor is still applied.
		SharedPreferences.Editor editor = null;
		try {
			editor = getPreferences(ctx).edit();
			editor.putInt(key, value);
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			applyEditor(editor);
		}
	}
	public static void putLong(Context ctx, String key, long value) {
		SharedPreferences.Editor editor = null;
		try {
			editor = getPreferences(ctx).edit();
			editor.putLong(key, value);
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			applyEditor(editor);
		}
	}
	public static void putString(Context ctx, String key, String value) {
		SharedPreferences.Editor editor = null;
		try {
			editor = getPreferences(ctx).edit();
			editor.putString(key, value);
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			applyEditor(editor);
		}
	}
	public static void putBoolean(Context ctx, String key, boolean value) {
		SharedPreferences.Editor editor = null;
		try {
			editor = getPreferences(ctx).edit();
			editor.putBoolean(key, value);
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			applyEditor(editor);
		}
	}
}
