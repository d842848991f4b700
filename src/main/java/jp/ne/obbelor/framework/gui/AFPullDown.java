/*
 * Wraps a Spinner whose items and selection are driven from native code; its item and drop-down
 * layouts are looked up by name in the app's package at run time. init must run on the UI thread
 * before addItem or setSelectedItem, because both use the adapter or spinner it creates. Selection
 * changes after the first are passed to native code, keyed by this object's hashCode, and the
 * inner spinner draws its own arrow on a text-box background.
 */
package jp.ne.obbelor.framework.gui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

public class AFPullDown extends AFGraphicalUI {

	private Spinner _spinner;
    private ArrayAdapter<String> _adapter;

    public AFPullDown(Activity activity)
    {
		super(activity);
	}

	public View[] getViews() {
        return new View[] {_spinner};
	}

    public void init(FrameLayout.LayoutParams layoutParams) {
        Resources res = _activity.getResources();
        String pack = _activity.getPackageName();

        _adapter = new ArrayAdapter<String>(_activity, res.getIdentifier("spinner_item", "layout", pack));
        _adapter.setDropDownViewResource(res.getIdentifier("spinner_drop_down_item", "layout", pack));

        _spinner = new CustomSpinner(_activity);
        _spinner.setLayoutParams(layoutParams);
        // Starting non-focusable marks the first onItemSelected, which the Spinner delivers for
        // its initial selection, so that call only sets focusable and is not reported.
        _spinner.setFocusable(false);

        _spinner.setAdapter(_adapter);
        _spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (!parent.isFocusable()) {
                    parent.setFocusable(true);
                }
                else {
                    nativeOnItemSelected(AFPullDown.this.hashCode(), position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
		});
    }

    public void addItem(String item) {
        final String i = item;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _adapter.add(i);
            }
        });
    }

    public void setSelectedItem(int position) {
        final int p = position;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _spinner.setSelection(p);
            }
        });
    }

    // native methods

    private native void nativeOnItemSelected(int pullDownId, int position);

    // inner classes

    private class CustomSpinner extends Spinner {
        private Paint _paint;
        private float _textY;

        public CustomSpinner(Context context) {
            super(context);
            this.setBackgroundResource(android.R.drawable.editbox_background);
            _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        public void setLayoutParams(ViewGroup.LayoutParams params) {
            super.setLayoutParams(params);
            // Text size is half the layout height, so the height must be an explicit pixel size;
            // e.g. height 40 gives size 20.
            _paint.setTextSize(params.height * 0.5f);
            Paint.FontMetrics fontMetrics = _paint.getFontMetrics();
            // This baseline centers the glyph vertically: with top -19 and bottom 5, height 40
            // gives 20 - (-7) = 27.
            _textY = params.height * 0.5f - (fontMetrics.top + fontMetrics.bottom) * 0.5f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            String arrow = "▼";
            _paint.setColor(Color.GRAY);
            // A gray copy is drawn 4 px lower first and the black arrow over it, both at 90% of
            // the width.
            canvas.drawText(arrow, this.getWidth() * 0.9f, _textY + 4, _paint);
            _paint.setColor(Color.BLACK);
            canvas.drawText(arrow, this.getWidth() * 0.9f, _textY, _paint);
        }
    }
}
