/*
 * Small file helpers that log or ignore I/O failures instead of throwing. They create a per-app-ID
 * cache folder, read or write a whole file in a given charset, close streams quietly and delete a
 * directory tree depth-first.
 */
package jp.ralravex.smaad.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

// File関連のユーティリティ
public final class FileUtil {

    // キャッシュ用のディレクトリを取得する
    public static File getCacheDirectory( Context context, String appId  )
    {
        // キャッシュ用のディレクトリを準備
        File dir = new File( context.getCacheDir(), appId );

        // The result of mkdirs is not checked, so the returned directory may still not exist if
        // creation failed.
        if( !dir.exists() )
        {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Reads in 1024-char chunks until read returns -1; on failure it returns whatever was read so
     * far, which may be an empty string.
     */
    public static String readFile( File file, String charset )
    {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader( new InputStreamReader( new FileInputStream( file ), charset ) );

            char[] temp = new char[1024];
            int count = 0;

            while ( ( count = br.read( temp, 0, temp.length ) ) > -1 ) {
                sb.append( temp, 0, count );
            }
        }
        catch( Exception e )
        {
            Logger.debug( e );
        }
        finally
        {
            FileUtil.closeQuietly( br );
        }

        return sb.toString();
    }

    /**
     * FileOutputStream is opened without append, so any existing content is replaced; failures are
     * only logged at debug level.
     */
    public static void writeFile( File file, String data, String charset )
    {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( file ), charset ) );
            writer.write( data );
            writer.flush();
        }
        catch( Exception e )
        {
            Logger.debug( e );
        }
        finally
        {
            FileUtil.closeQuietly( writer );
        }
    }

    /**
     * A null array is ignored, and a null element throws inside the try and is swallowed, so
     * readers that failed to open can be passed safely.
     */
    public static void closeQuietly( Closeable...closeables)
    {
        if( closeables != null )
        {
            for ( Closeable closeable : closeables ) {
                try {
                    closeable.close();
                } catch ( Exception ex ) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns true when the file is already absent.
     */
    public static boolean deleteRecursively( File f )
    {
        if ( !f.exists() ) {
            return true;
        }

        if ( f.isDirectory() ) {
            // Children are deleted first because a directory must be empty before delete succeeds;
            // their results are ignored, so a failure shows only as false from the final delete.
            for ( File child : f.listFiles() ) {
                deleteRecursively( child );
            }
        }

        return f.delete();
    }
}
