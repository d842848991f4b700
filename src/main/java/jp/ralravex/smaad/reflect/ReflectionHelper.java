/*
 * Loads a class by name and gives null instead of an exception when it cannot be found.
 */
package jp.ralravex.smaad.reflect;

// リフレクションに関するHelperクラス
public final class ReflectionHelper {

    public static Class forName( String className ) {
        Class clazz = null;
        try {
            clazz = Class.forName(className);
        } catch (Exception ex) {
            // ignore
        }
        return clazz;
    }
}
