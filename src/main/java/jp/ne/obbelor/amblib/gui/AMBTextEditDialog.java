/*
 * Runs a full-screen edit dialog for a text box: it fills an EditText from the box's TextView,
 * configures it from a comma-separated parameter string fetched from the native side, and copies
 * the edited text back on close. After a 200 ms delay it focuses the field, shows the keyboard and
 * reports the start, and every text change is reported as it happens. It closes through the Back
 * key, the Done button or, for single-line fields, the keyboard's editor action; each path
 * dismisses, reports the end and writes the text back, and the editor action also reports a return
 * first.
 */
package jp.ne.obbelor.amblib.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ne.obbelor.framework.AFNativeGlue;
import jp.ne.obbelor.framework.helper.AFUiHandler;

public class AMBTextEditDialog extends Dialog implements TextWatcher {
	/*=======================================================================
	 * @memberconst private
	 *=======================================================================*/
	private static final int kInputModePassword = 1;
	
	/**
	 * Keyboard codes; any other value means plain text.
	 */
	private static final int kKeyboardTypeNumber = 1;
	private static final int kKeyboardTypeUrl = 2;
	private static final int kKeyboardTypeEmailAddress = 3;
	
	/**
	 * Return-key codes; any other value maps to IME_ACTION_NONE.
	 */
	private static final int kReturnKeyTypeGo = 1;
	private static final int kReturnKeyTypeNext = 2;
	private static final int kReturnKeyTypeSearch = 3;
	private static final int kReturnKeyTypeSend = 4;
	private static final int kReturnKeyTypeDone = 5;
	
	/*=======================================================================
	 * @memberdef private
	 *=======================================================================*/
	private String _address;
	/**
	 * The text box shown on screen; it supplies the initial text and receives the edited text on
	 * close.
	 */
	private TextView _textView;
	private EditText _editText;
	
	/*=======================================================================
	 * @method public
	 *=======================================================================*/
	public AMBTextEditDialog(Context context, String address, TextView view)
	{
		super(context);
		_address = address;
		_textView = view;
	}
	
	/*=======================================================================
	 * @method protected
	 *=======================================================================*/
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Not cancelable, so outside taps and the default Back cancel don't close it; the handlers
        // below close it instead and report the end.
        setCancelable(false);
        
        // setLayout creates _editText, so it must run before the field is configured.
        setLayout();
        
        final String text = _textView.getText().toString();
        String format = nativeGetCsvFormatParams(_address);
        // Expects five fields: max length, return key, keyboard, input mode, multi-line; e.g.
        // "20,5,0,1,true" gives a 20-character limit, a Done key, plain text, password input and
        // multi-line. Fewer fields, or a non-integer in the first four, throws out of onCreate;
        // args[4] is true only for "true" in any letter case.
        String[] args = format.split(",");
        int maxLength = Integer.parseInt(args[0]);
        int returnKeyType = Integer.parseInt(args[1]);
        int keyboardType = Integer.parseInt(args[2]);
        int inputMode = Integer.parseInt(args[3]);
        boolean isMultiLine = Boolean.parseBoolean(args[4]);

        // Text is set before the length filter and the watcher are attached, so long initial text
        // isn't truncated, text.length() stays a valid selection, and no change is reported for
        // it.
        _editText.setText(text);
        // E.g. keyboard 1 in password mode: number class with the signed flag keeps both and gains
        // the number-password variation.
        _editText.setInputType(convertInputMode(inputMode, convertInputType(keyboardType, isMultiLine)));
        setMaxLength(maxLength);
        setReturnKeyType(returnKeyType);
        _editText.addTextChangedListener(this);
        
        Runnable action = new Runnable() {
            @Override
            public void run()
            {
                _editText.requestFocus();
                _editText.setSelection(text.length()); // カーソルを一番後ろに。
                
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(_editText, 0);
                
                nativeTextEditBegan(_address);
            }
        };
        new Handler().postDelayed(action, 200); // 0.2秒後にキーボード表示。

        // Multi-line fields keep Enter for new lines and close only by Back or Done.
        if (!isMultiLine) {
        	setOnEditorActionListener(); // 改行キーの挙動を上書き。
        } 
    }
    
	/*=======================================================================
	 * @method private
	 *=======================================================================*/
	private void setLayout()
	{
		// Row layout: the EditText takes the remaining width through weight 1, and the Done button
		// sits at its right.
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
        // Window features must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        
        // EditText
        _editText = new EditText(getContext()) {
        	@Override
        	public boolean dispatchKeyEventPreIme(KeyEvent event)
        	{
        		boolean ret = true;
        		// Only the release of Back closes the dialog and is consumed; every other key
        		// event, the Back press included, gets the default pre-IME handling.
        		if ((event.getAction() == KeyEvent.ACTION_UP) &&
        				(event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
        			dismiss();
        			nativeTextEditEnded(_address);
        			_textView.setText(_editText.getEditableText().toString());
        		}
        		else {
        			ret = super.dispatchKeyEventPreIme(event);
        		}
        		return ret;
        	}
        };
        _editText.setGravity(Gravity.TOP | Gravity.LEFT);
        _editText.setLayoutParams(new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        layout.addView(_editText);
        
        // Button
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(20, 0, 20, 0);
        btnParams.gravity = Gravity.CENTER;
        
		Button btnDone = new Button(getContext());
		btnDone.setText(AFNativeGlue.localizedString("AJ_TxE_DoneButton"));
		btnDone.setLayoutParams(btnParams);
        btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				nativeTextEditEnded(_address);
				_textView.setText(_editText.getEditableText().toString());
			}
		});
        layout.addView(btnDone);
        
        // Layout
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // ARGB 0x80000000 is half-transparent black, drawn behind the edit row.
        window.setBackgroundDrawable(new ColorDrawable(0x80000000));        
	}
	
	private int convertInputMode(int inputMode, int type)
	{
		int ret = type;
		switch (inputMode) {
		case kInputModePassword:
			// The keyboard's class and flags stay; its variation becomes that class's password.
			ret = (type & ~InputType.TYPE_MASK_VARIATION)
					| ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
							? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		}
		return ret;
	}
	
	private void setReturnKeyType(int type)
	{
		int imeOptions = _editText.getImeOptions();
		// NO_EXTRACT_UI keeps the keyboard from replacing the screen with its own full-screen
		// editor, so the dialog's field stays visible.
		imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		_editText.setImeOptions(imeOptions);
		
		// Re-read so the action bits are ORed onto the flags just set; Done, for example, yields
		// IME_FLAG_NO_EXTRACT_UI | IME_ACTION_DONE.
		imeOptions = _editText.getImeOptions();
		switch (type) {
		case kReturnKeyTypeGo:
			imeOptions |= EditorInfo.IME_ACTION_GO;
			break;
		case kReturnKeyTypeNext:
			imeOptions |= EditorInfo.IME_ACTION_NEXT;
			break;
		case kReturnKeyTypeSearch:
			imeOptions |= EditorInfo.IME_ACTION_SEARCH;
			break;
		case kReturnKeyTypeSend:
			imeOptions |= EditorInfo.IME_ACTION_SEND;
			break;
		case kReturnKeyTypeDone:
			imeOptions |= EditorInfo.IME_ACTION_DONE;
			break;
		default:
			imeOptions |= EditorInfo.IME_ACTION_NONE;
			break;
		}
		_editText.setImeOptions(imeOptions);
	}
	
	private void setMaxLength(int maxLength)
	{
		// Zero or a negative value sets no filter and leaves the existing filters as they are.
		if (0 < maxLength) {
			InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
			InputFilter[] inputFilters = {lengthFilter};
			_editText.setFilters(inputFilters);
		}
	}
	
	private int convertInputType(int keyboardType, boolean isMultiLine)
	{
		int type;

		switch (keyboardType) {
		case kKeyboardTypeNumber:
			type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;
		case kKeyboardTypeUrl:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			break;
		case kKeyboardTypeEmailAddress:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		default:
			type = InputType.TYPE_CLASS_TEXT;
			break;
		}

		// The multi-line flag is added whatever class was chosen above.
		if (isMultiLine) {
			type |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		
		return type;
	}
	
	private void setOnEditorActionListener()
	{
		_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				// With IME_NULL the action comes from an Enter key event, and counting only its
				// ACTION_DOWN keeps one press and release from being handled twice; any real
				// action id, such as IME_ACTION_DONE, closes at once.
				boolean enterKey = (actionId == EditorInfo.IME_NULL)
						&& (event != null)
						&& (event.getAction() == KeyEvent.ACTION_DOWN);
				if ((actionId != EditorInfo.IME_NULL) || enterKey) {
					// Return is reported before Ended; both calls are posted, while the dismiss
					// and the write-back run here at once.
					new AFUiHandler() {
						@Override
						public void run() {
							nativeTextEditReturn(_address);
							nativeTextEditEnded(_address);
						}
					}.post();
					dismiss();
					_textView.setText(_editText.getEditableText().toString());
					// Consuming the action keeps Enter from reaching the field's default handling.
					ret = true;
				}
				return ret;
			}
		});
	}

	/*=======================================================================
	 * @method public (implements TextWatcher)
	 *=======================================================================*/
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// Sends the whole current text, not just the changed range.
		nativeTextEditChanged(_address, s.toString());
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}
	
	/*=======================================================================
	 * @method native
	 *=======================================================================*/
	private native String nativeGetCsvFormatParams(String address);
	/**
	 * Each native callback is keyed by the address so the native side can tell which text box it
	 * concerns.
	 */
	private native void nativeTextEditBegan(String address);
	private native void nativeTextEditChanged(String address, String str);
	private native void nativeTextEditEnded(String address);
	private native void nativeTextEditReturn(String address);
	
}
