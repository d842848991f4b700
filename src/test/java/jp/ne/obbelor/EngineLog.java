package jp.ne.obbelor;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** What reached the engine stand-in, which logs each native call under the tag "Engine". */
public final class EngineLog {
    public static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Waits (running the main looper) until a call starting with prefix arrives; returns it. */
    public static String await(String prefix) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            for (String call : calls()) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("the engine never got " + prefix + "; it got " + calls());
        return null;
    }
}
