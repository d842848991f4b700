/*
 * Collects strings in an adapter and shows them as a list dialog; tapping a row passes its
 * zero-based position to the native side and then closes the dialog. The rows are the strings
 * given to addItem, in call order, duplicates included.
 */
package jp.ne.obbelor.amblib.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import jp.ne.obbelor.amblib.AMBApplication;
import jp.ne.obbelor.framework.helper.AFUiHandler;

public class AMBSelectList implements DialogInterface.OnClickListener {

	/*=======================================================================
	 * @memberdef private
	 *=======================================================================*/
	private Context _context;
	private ArrayAdapter<String> _adapter;

	/*=======================================================================
	 * @method public
	 *=======================================================================*/
	public AMBSelectList()
	{
		// The adapter keeps this construction-time activity, while show() looks up the current
		// activity again for the dialog itself.
		_context = AMBApplication.getCurrActivity();
		_adapter = new ArrayAdapter<String>(_context, android.R.layout.select_dialog_item);
	}

	public void addItem(String item)
	{
		_adapter.add(item);
	}

	public void show()
	{
		new AFUiHandler() {
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(AMBApplication.getCurrActivity());
				// Passing this object as the listener makes onClick receive the row position; e.g.
				// the third string added arrives as which = 2.
				builder.setAdapter(_adapter, AMBSelectList.this);
				builder.show();
			}
		}.post();
	}
	
	/*=======================================================================
	 * @method public (implements DialogInterface.OnClickListener)
	 *=======================================================================*/
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		nativeOnClick(which);
		
		dialog.dismiss();
	}
	
	/*=======================================================================
	 * @method native
	 *=======================================================================*/
	private native void nativeOnClick(int index);
	
}
