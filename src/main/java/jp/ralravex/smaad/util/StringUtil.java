/*
 * Null-or-empty test for strings.
 */
package jp.ralravex.smaad.util;

public final class StringUtil {
    public static boolean isEmpty( String str )
    {
        return ( str == null || str.length() == 0 );
    }
}
