/*
 * Fetches the current time from a fixed HTTPS endpoint that returns JSON, falling back to the
 * local clock. formatDate formats a time as a calendar day in the Asia/Tokyo zone.
 */
package jp.ralravex.smaad.util.ntp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.ralravex.smaad.util.http.HttpFetcher;

/**
 * NtpTime
 */
public final class NtpTime {
    /**
     * NTPサーバーにアクセスして時間を取得
     *
     * @return 取得した時間
     */
    public static long fetchNtpTime() {
        final String NTP_URL = "https://ntp-a1.nict.go.jp/cgi-bin/json";
        // A one-element array lets the handler overwrite the local-clock default. If the request
        // or parsing fails, the local time taken before the request is returned.
        final long[] NTP_TIME = { System.currentTimeMillis() };
        // run() is called directly rather than on a new thread, and the array is read as soon as
        // it returns.
        new HttpFetcher(NTP_URL, null, new NtpResponseHandler(NTP_TIME)).run();
        return NTP_TIME[0];
    }

    public static String formatDate(long time) {
        // E.g. 20:00 UTC is already the next day in Tokyo (UTC+9), so that day's yyyyMMdd is
        // returned.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return fmt.format(new Date(time));
    }
}
