/*
 * Reads a string value from the application's manifest meta-data for a ConfigKey.
 */
package jp.ralravex.smaad.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ApplicationMetaData {

    /**
     * Returns null when the key is absent or when anything fails, including a package with no
     * meta-data bundle, since every exception is swallowed.
     */
    public static String getMetaData(Context context, ConfigKey key)
    {
        String metaDataValue = null;
        try{
            String metaKey = key.getValue();

            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // AndroidManifestからデータを取得
            if( ( appInfo != null ) && ( appInfo.metaData.containsKey( metaKey ) ) ) {
                // toString is used so that numeric or boolean meta-data entries also come back as
                // text.
                metaDataValue = appInfo.metaData.get( metaKey ).toString();
            }
        }
        catch (Exception e)
        {
        }

        return metaDataValue;
    }

}
