/*
 * Waits on a background thread for one incoming Bluetooth RFCOMM connection while a cancellable
 * progress dialog is shown. The constructor opens the listening socket, doInBackground blocks in
 * accept, and onPostExecute on the UI thread either starts the IO, hands it to the activity and
 * finishes it, or shows an alert whose OK returns to the mode selection dialog. Cancelling the
 * progress dialog closes the listening socket, which makes the blocked accept fail and leads to
 * the cancel message.
 */
package jp.ne.obbelor.framework.ext;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.IOException;

import jp.ne.obbelor.framework.helper.AFUtil;

public class AFBluetoothServer extends AsyncTask<Void, Void, AFBluetoothIO> implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener
{
	private AFBluetoothActivity m_activity;
	private BluetoothServerSocket m_btServerSocket;
	private ProgressDialog m_progressDialog;
	/**
	 * Set only by onCancel, so onPostExecute can tell a user cancel from a timeout or connection
	 * error, since both arrive as a null result.
	 */
	private boolean m_cancel;

	public AFBluetoothServer(AFBluetoothActivity activity, BluetoothAdapter btAdapter)
	{
		m_activity = activity;

		try
		{
			m_btServerSocket = btAdapter.listenUsingRfcommWithServiceRecord(
					"BluetoothServer",
					AFBluetoothUnit.PROFILE_UUID);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void shutdown()
	{
		try
		{
			m_btServerSocket.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onPreExecute()
	{
		m_progressDialog = new ProgressDialog(m_activity);
		m_progressDialog.setMessage("Waiting Accept...");
		m_progressDialog.setOnCancelListener(this);
		m_progressDialog.setCanceledOnTouchOutside(false);
		// The button cancels rather than dismisses, so onCancel runs and the waiting accept is
		// interrupted.
		m_progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		m_progressDialog.show();
	}

	@Override
	protected AFBluetoothIO doInBackground(Void... params)
	{
		AFUtil.logDebug("BluetoothServer doInBackground Start");

		AFBluetoothIO io = null;
		BluetoothSocket btSocket = null;
		try
		{
			// The timeout is DISCOVERABLE_DURATION seconds in milliseconds: 300 * 1000 = 300000
			// ms. A timeout, or the socket being closed by onCancel, throws and leaves btSocket
			// null, so null is returned; so does a listening socket that could not be opened.
			if (m_btServerSocket != null)
			{
				btSocket = m_btServerSocket.accept(AFBluetoothUnit.DISCOVERABLE_DURATION * 1000);
			}
		}
		catch (IOException e) {}

		if (btSocket != null)
		{
			try
			{
				m_btServerSocket.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			io = m_activity.createIO(btSocket);
		}

		AFUtil.logDebug("BluetoothServer doInBackground End");

		return io;
	}

	@Override
	protected void onPostExecute(AFBluetoothIO io)
	{
		m_progressDialog.dismiss();

		if (io != null)
		{
			io.start();
			m_activity.setIO(io);
			m_activity.finish();
		}
		else
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(m_activity);
			alertDialog.setNegativeButton("OK", this);
			alertDialog.setMessage(m_cancel ? "キャンセルしました" : "接続に失敗しました");
			alertDialog.show();
		}
	}

	public void onCancel(DialogInterface dialog)
	{
		m_cancel = true;
		shutdown();
	}

	public void onClick(DialogInterface dialog, int which)
	{
		m_activity.showModeSelectDialog();
	}
}
