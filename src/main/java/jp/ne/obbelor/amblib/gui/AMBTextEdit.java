/*
 * Places a tappable text box at pixel coordinates in the GUI view layer and opens an
 * AMBTextEditDialog for it on a tap, identified by an address string shared with the dialog and
 * the native side. alloc returns at once, while the TextView is built and added later inside a
 * posted AFUiHandler run, so _textView exists only after that run. setText is posted the same way;
 * getText and release act on _textView directly.
 */
package jp.ne.obbelor.amblib.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.ne.obbelor.amblib.AMBApplication;
import jp.ne.obbelor.framework.gui.AFGuiUnit;
import jp.ne.obbelor.framework.helper.AFUiHandler;

public class AMBTextEdit implements View.OnTouchListener {
	/*=======================================================================
	 * @memberdef private
	 *=======================================================================*/
	private String _address;
	private TextView _textView;
	private boolean _isMultiLine;
	/**
	 * Press position saved on ACTION_DOWN and compared on ACTION_UP to tell a tap from a drag.
	 */
	private PointF _touchDownPos;
	private GradientDrawable _gradientDrawable;
	
	/*=======================================================================
	 * @method public, private
	 *=======================================================================*/
	public static AMBTextEdit alloc(String address, int x_px, int y_px, int width_px, int height_px, boolean isMultiLine)
	{
		final AMBTextEdit tedit = new AMBTextEdit();
		tedit._address = address;
		
		new AFUiHandler() {
			@Override
			public void run()
			{
				// Initialization must come first: it creates _textView, which the layout code
				// below and every other method use.
				tedit.initialize(
						AMBApplication.getCurrActivity().getApplicationContext(),
						isMultiLine);
				
		        FrameLayout.LayoutParams edittext_params = new FrameLayout.LayoutParams(
		    			width_px, height_px, Gravity.TOP | Gravity.LEFT);
		        // With TOP|LEFT gravity, the left and top margins put the box's corner at (x_px,
		        // y_px).
		        edittext_params.setMargins(x_px, y_px, 0, 0);
				tedit._textView.setLayoutParams(edittext_params);
		        
				AFGuiUnit.addGuiView(tedit._textView);
			}
		}.post();
		
		return tedit;
	}
	
	public void initialize(Context context, boolean isMultiLine)
	{
		_isMultiLine = isMultiLine;
		_touchDownPos = new PointF();
		
		TextView view = new TextView(context);
		_textView = view;
		
		_gradientDrawable = new GradientDrawable();
		_gradientDrawable.setColor(Color.WHITE);
		_gradientDrawable.setCornerRadius(7);
		_gradientDrawable.setStroke(1, Color.BLACK);
		
		view.setTextColor(Color.BLACK);
		view.setOnTouchListener(this);
        view.setPadding(5, 0, 5, 0);
        // Must follow the assignment of _textView above, since setBackground applies the drawable
        // to that field.
        setBackground(_gradientDrawable);
        
		// Multi-line boxes scroll from the top-left; single-line boxes are centered and cut long
		// text with an ellipsis at the end.
		if (isMultiLine) {
			view.setGravity(Gravity.TOP | Gravity.LEFT);
			view.setMovementMethod(ScrollingMovementMethod.getInstance());
		}
		else {
			view.setGravity(Gravity.CENTER);
	        view.setSingleLine();
	        view.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	public static void release(AMBTextEdit view)
	{
		AFGuiUnit.removeGuiView(view._textView);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Masking drops the pointer-index bits so multi-touch variants still match DOWN and UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			_touchDownPos.set(event.getX(), event.getY());
			break;

		case MotionEvent.ACTION_UP:
		{
			PointF delta = new PointF(event.getX() - _touchDownPos.x,
									 event.getY() - _touchDownPos.y);
			
			double len = Math.sqrt(delta.x * delta.x + delta.y * delta.y);
			float density = v.getResources().getDisplayMetrics().density;
			
			// A tap is a release within 10 dp of the press; at density 2.0, moving from (10,10) to
			// (22,26) gives len 20, within the 20 px limit, so the dialog opens.
			if (len <= 10.0 * density) {
				final Dialog dialog = new AMBTextEditDialog(
						AMBApplication.getCurrActivity(), _address, _textView);
				dialog.show();
			}
		}
			break;

		default:
			break;
		}

		// Single-line boxes consume the touch; multi-line boxes return false so the TextView's own
		// handling, including its scrolling movement method, still gets the events.
		return (!_isMultiLine);	
	}
	
	public static void setText(AMBTextEdit textEdit, final String text)
	{
		final AMBTextEdit tedit = textEdit;
		
		new AFUiHandler() {
			@Override
			public void run()
			{
				tedit._textView.setText(text);
			}
		}.post();
	}
	
	public static String getText(AMBTextEdit textEdit)
	{
		return textEdit._textView.getText().toString();
	}
	
	@SuppressWarnings("deprecation")
	private void setBackground(Drawable background)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// for API < 16
			_textView.setBackgroundDrawable(background);
		} else {
			_textView.setBackground(background);
		}
	}
}
