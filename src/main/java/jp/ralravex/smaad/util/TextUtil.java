/*
 * Lenient number parsing and string concatenation helpers.
 */
package jp.ralravex.smaad.util;

public final class TextUtil {
    /**
     * Parses "0x"-prefixed hex or decimal as a long, then casts to int, so "0xFFFFFFFF" gives -1;
     * null, an uppercase "0X" prefix or bad digits give 0.
     */
    public static int parseInt(final String s) {
        int result = 0;
        try {
            if( s.startsWith( "0x" ) )
            {
                result = (int)Long.parseLong( s.substring(2), 16 );
            }
            else
            {
                result = (int)Long.parseLong( s );
            }
        } catch (Exception ex) {
            // ignore
        }
        return result;
    }

    /**
     * A null array gives "", while null elements are appended as the text "null".
     */
    public static String join( final String... input )
    {
        StringBuilder builder = new StringBuilder();
        if( input != null )
        {
            for( String part : input )
            {
                builder.append(part);
            }
        }
        return builder.toString();
    }
}
