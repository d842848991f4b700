/*
 * Runs the Bluetooth connection flow for one native session, named by a key. It makes sure
 * Bluetooth is on, asks whether to act as server or client, then hands off to AFBluetoothServer or
 * AFBluetoothClient to connect. The connected socket is wrapped by createIO and registered through
 * setIO, which marks the session connected. onDestroy reports the final state, 0 or 1, to native
 * code, and cancelling at any step finishes the activity.
 */
package jp.ne.obbelor.framework.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import jp.ne.obbelor.amblib.AMBApplication;

public class AFBluetoothActivity extends Activity
    implements DialogInterface.OnClickListener {

    private static final int RC_ENABLE_BLUETOOTH = 547;
    private static final int RC_ENABLE_DISCOVERABLE = 548;

    private BluetoothAdapter _btAdapter;
    private AFBluetoothServer _btServer;
    private AFBluetoothClient _btClient;

    /**
     * Comes from the "nativeKey" extra set by launch and addresses every native call for this
     * session.
     */
    private String _nativeKey;
    private int _nativeState;

    public AFBluetoothIO createIO(BluetoothSocket socket) {
        return new AFBluetoothIO(socket, _nativeKey);
    }

    public void setIO(AFBluetoothIO io) {
        AFBluetoothUnit.nativeSetIO(_nativeKey, io);
        // connected
        _nativeState = AFBluetoothUnit.kStateConnected;
    }

    /**
     * The key travels as an Intent extra and is read back in onCreate.
     */
    public static void launch(String nativeKey) {
        Activity a = AMBApplication.getCurrActivity();
        Intent intent = new Intent(a.getApplicationContext(), AFBluetoothActivity.class);
        intent.putExtra("nativeKey", nativeKey);
        a.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _btAdapter = BluetoothAdapter.getDefaultAdapter();

        _nativeKey = getIntent().getStringExtra("nativeKey");
        _nativeState = AFBluetoothUnit.kStateCanceled;

        // With no adapter the activity finishes at once, and onDestroy reports state 0.
        if (_btAdapter == null) {
            finish();
        }
        else {
            if (_btAdapter.isEnabled()) {
                showModeSelectDialog();
            }
            else {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, RC_ENABLE_BLUETOOTH);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Reported on every exit, so native code learns of failures as well as connections;
        // _nativeState becomes 1 only after setIO.
        AFBluetoothUnit.nativeOnChangeState(_nativeKey, _nativeState);

        if (_btServer != null) {
            _btServer.shutdown();
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case RC_ENABLE_BLUETOOTH:
            if (resultCode == Activity.RESULT_OK) {
                showModeSelectDialog();
            }
            else {
                finish();
            }
            break;
        case RC_ENABLE_DISCOVERABLE:
            // For a discoverability request the result code is the granted duration in seconds,
            // not RESULT_OK. So only the 300 seconds requested for Server starts the server; a
            // refusal returns to the mode dialog.
            if (resultCode == AFBluetoothUnit.DISCOVERABLE_DURATION) {
                _btServer = new AFBluetoothServer(this, _btAdapter);
                _btServer.execute();
            }
            else {
                showModeSelectDialog();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    public void showModeSelectDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton("Cancel", this);
        builder.setTitle("Mode?");
        // Because it cannot be cancelled, the dialog closes only through an item or the Cancel
        // button.
        builder.setCancelable(false);
        CharSequence[] items = {
            "Server",
            "Client",
        };
        builder.setItems(items, this);
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the item index, 0 for Server and 1 for Client; the Cancel button's negative
        // value falls through to the default branch.
        switch (which) {
        case 0:
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, AFBluetoothUnit.DISCOVERABLE_DURATION);
            startActivityForResult(intent, RC_ENABLE_DISCOVERABLE);
            break;
        case 1:
            if (_btClient == null) {
                _btClient = new AFBluetoothClient(this, _btAdapter);
                // The client view is built once; after its own Cancel hides it, choosing Client
                // again just shows it.
                _btClient.setContentView(this);
            }
            else {
                _btClient.setVisibility(View.VISIBLE);
            }
            break;
        default:
            dialog.dismiss();
            finish();
            break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // キーイベントは全て無視
        return true;
    }
}
