/*
 * Stores the Activity given to its constructor in a private field.
 */
package jp.ne.obbelor.feedback;

import android.app.Activity;

/**
 * Feedback
 */
public class Feedback {
    /** activity */
    private Activity _activity;

    /**
     * コンストラクタ
     */
    public Feedback(Activity activity) {
        _activity = activity;
    }
}
