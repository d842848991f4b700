/*
 * Builds a full-screen black overlay with a centered framed box that holds a progress spinner
 * above a "Now Loading..." label. It consumes every touch and key event that reaches it, so
 * nothing beneath responds to input while it is visible.
 */
package jp.ne.obbelor.framework.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AFLoadingView extends FrameLayout
{
	/**
	 * constructor
	 */
	public AFLoadingView(Context context)
	{
		super(context);

		this.setBackgroundColor(Color.BLACK);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundResource(android.R.drawable.toast_frame);
		this.addView(layout, new FrameLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT,
			Gravity.CENTER));

		LinearLayout.LayoutParams linearLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
			linearLP.gravity = Gravity.CENTER;
			// 10 px margins surround the spinner; the label below uses a top margin of 0, so it
			// sits directly under it.
			linearLP.setMargins(10, 10, 10, 10);
		layout.addView(new ProgressBar(context), linearLP);

		linearLP = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLP.gravity = Gravity.CENTER;
		linearLP.setMargins(10, 0, 10, 10);
		TextView txt = new TextView(context);
		txt.setText("Now Loading...");
		layout.addView(txt, linearLP);
	}

	/**
	 * Override onTouchEvent
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return true;
	}

	/**
	 * Override dispatchKeyEvent
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Returning true without calling super marks every key event dispatched through this view
		// as handled and keeps it from the children.
		return true;
	}
}
