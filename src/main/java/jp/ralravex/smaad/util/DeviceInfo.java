/*
 * Collects device identity and network facts for the code, each getter returning null, false or a
 * fallback instead of throwing. getUuid builds one persistent ID by trying, in order, the
 * advertising ID, the phone device ID, a MAC address and ANDROID_ID, hashing each with SHA-1 and
 * falling back to a random UUID, then keeps the result in UniversalStorage under "uuid". The
 * permission-guarded getters depend on PermissionChecker, and isNetworkAvailable falls back to a
 * live HTTP request through HttpFetcher and TimeCallback when the connectivity service cannot be
 * queried.
 */
package jp.ralravex.smaad.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import jp.ralravex.smaad.advertising.AdvertisingIdFetcher;
import jp.ralravex.smaad.util.crypto.StringCipher;
import jp.ralravex.smaad.util.http.HttpFetcher;
import jp.ralravex.smaad.util.storage.UniversalStorage;

public final class DeviceInfo {

    // Device UUIDの取得
    public static String getUuid(final Context context, boolean useAdvertisingId) {

        String deviceId = null;
        try {
            // 既存IDがなければ作成/格納
            deviceId = UniversalStorage.get(context, "uuid");
            if( StringUtil.isEmpty(deviceId) == true ) {
                // The advertising ID is tried only when the caller asks for it; a source whose
                // hash comes out empty falls through to the next source.
                if (useAdvertisingId) {
                    deviceId = StringCipher.sha1Hash(AdvertisingIdFetcher.fetchAdvertisingId(context)); // GoogleAdvertising IDを取得
                    if (StringUtil.isEmpty(deviceId) == false) {
                        // Returning inside the try still runs the finally block, which stores this
                        // same deviceId, so every early return is persisted.
                        return deviceId;
                    }
                }

                deviceId = StringCipher.sha1Hash(getDeviceId(context)); // DeviceIDを取得
                if (StringUtil.isEmpty(deviceId) == false) {
                    return deviceId;
                }
                deviceId = StringCipher.sha1Hash(getMacAddress(context)); // MACaddressを取得
                if (StringUtil.isEmpty(deviceId) == false) {
                    return deviceId;
                }
                deviceId = StringCipher.sha1Hash(getAndroidId( context )); // ANDROID_IDを取得
                if (StringUtil.isEmpty(deviceId) == false) {
                    return deviceId;
                }

                // Last resort when no hardware source gives a value; being random, it stays stable
                // only because it is stored.
                deviceId = StringCipher.sha1Hash(UUID.randomUUID().toString());
            }
        } catch (Exception ex) {
            // Any exception in the chain replaces the result with a hashed random UUID, which is
            // then stored like any other value.
            deviceId = StringCipher.sha1Hash(UUID.randomUUID().toString());
        }
        finally {
            // Runs on every path, including the early returns and a stored ID that is written back
            // unchanged.
            UniversalStorage.put(context, "uuid", deviceId);
        }
        return deviceId;
    }

    // ネットワーク接続状態を確認
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        try {
            // Missing permission is turned into an exception so that it takes the same HTTP
            // fallback path as a failed query.
            if( PermissionChecker.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE") == false) {
                throw new Exception( "not permission: android.permission.ACCESS_NETWORK_STATE" );
            }

            ConnectivityManager manager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Connected only when an active network exists and reports itself connected; no active
            // network gives false.
            result = ( info != null && info.isConnected() );
        }
        catch( Exception ex ) {
            Logger.debug(ex);
            // 状態を取得できない場合は実際に通信して確認する
            boolean[] reachable = new boolean[1];
            // The one-element array lets TimeCallback hand its result back, since the callback
            // cannot assign a local variable.
            HttpFetcher fetcher = new HttpFetcher( "http://ntp-a1.nict.go.jp/cgi-bin/json", null, 10000, 10000, new TimeCallback(reachable));
            // run is called directly, so the request happens on the calling thread and the flag is
            // read only after it returns; the flag stays false unless onResponse ran.
            fetcher.run();
            result = reachable[0];
        }
        return result;
    }

    // Android Device ID (IMEI) の取得
    public static String getDeviceId(final Context context) {
        String ret = null;

        try {
            // Without READ_PHONE_STATE in the manifest the phone service is not touched and null
            // is returned.
            if( PermissionChecker.hasPermission(context, "android.permission.READ_PHONE_STATE") == false) {
                return null;
            }
            final TelephonyManager manager = (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
            ret = manager.getDeviceId();   // IMEI 電話用のデバイスID
        } catch (Exception ex) {
            Logger.debug(ex);
        }
        return ret;
    }

    // Mac Address取得
    public static String getMacAddress(final Context context) {
        String macAddress = null;
        try {
            // With ACCESS_WIFI_STATE the address comes from the current Wi-Fi connection info;
            // otherwise the network interfaces are scanned.
            if( PermissionChecker.hasPermission(context, "android.permission.ACCESS_WIFI_STATE") == true) {
                final WifiManager wifi = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
                macAddress = wifi.getConnectionInfo().getMacAddress(); // MACアドレス
            }
            else {
                // The interface scan uses getHardwareAddress, which is only available from API
                // level 9 (Gingerbread); on older levels the result stays null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface nif : all) {
                        final String name = nif.getName();
                        // Interfaces with no name or no hardware address, such as loopback, are
                        // skipped.
                        if (name == null || name.length() == 0) {
                            continue;
                        }
                        byte[] macBytes = nif.getHardwareAddress();
                        if (macBytes == null || macBytes.length <= 0) {
                            continue;
                        }
                        StringBuilder mac = new StringBuilder();
                        for (byte b : macBytes) {
                            if (mac.length() > 0) {
                                mac.append(":");
                            }
                            // Each byte becomes two lowercase hex digits joined by colons;
                            // negative bytes format unsigned, so bytes {0x0A, (byte)0xB3} give
                            // "0a:b3".
                            mac.append(String.format("%02x", b));
                        }

                        // 最初に取得できたものを返す
                        return mac.toString();
                    }
                }
            }
        }
        catch( Exception ex ) {
            Logger.debug(ex);
        }
        return macAddress;
    }

    // Android ID取得
    public static String getAndroidId(final Context context) {
        String ret = null;
        try {
            //  デバイスに固有のANDROID_ID
            ret = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // ignore
        }
        return ret;
    }
}
