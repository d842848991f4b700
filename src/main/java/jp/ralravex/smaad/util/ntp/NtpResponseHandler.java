/*
 * Reads the response body as UTF-8 JSON and writes its "st" field, scaled by 1000 and truncated to
 * a long, into slot 0 of the array shared with its creator. Any parse failure or request error
 * leaves that slot unchanged.
 */
package jp.ralravex.smaad.util.ntp;

import jp.ralravex.smaad.util.http.ResponseListener;
import jp.ralravex.smaad.util.text.TextStream;

import org.json.JSONObject;

/**
 * NTPからレスポンスが返ってきたときのリスナー
 */
final class NtpResponseHandler implements ResponseListener {
    /**
     * NTPサーバーから受信した時間
     */
    final long[/* 1 */] ntpTime;

    /**
     * コンストラクター
     *
     * @param ntpTime NTPサーバーから受信した時間
     */
    NtpResponseHandler(long[] ntpTime) {
        this.ntpTime = ntpTime;
    }

    @Override
    public void onResponse(TextStream content) {
        try {
            final String TEXT = content.readText("UTF-8");
            final JSONObject JSONOBJECT = new JSONObject(TEXT);
            // Scaling by 1000 matches the millisecond default this value replaces; e.g. an "st" of
            // 12.5 becomes 12500.
            ntpTime[0] = (long) (JSONOBJECT.getDouble("st") * 1000);
        } catch (Exception e) {
            // NOP
        }
    }

    @Override
    public void onError(Exception e) {
        // NOP
    }
}
