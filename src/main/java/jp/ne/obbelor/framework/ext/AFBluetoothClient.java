/*
 * Sets a client-side device picker as the activity's content: a list of Bluetooth devices plus
 * Search and Cancel buttons. The list starts with bonded devices; discovery replaces them with
 * phones that are found. Tapping a device connects on a background task using the shared service
 * UUID, and on success starts an AFBluetoothIO reader and hands it to the activity through setIO.
 * One non-cancelable progress dialog blocks the screen during discovery and connecting. The
 * activity finishes after every connection attempt, whether or not it succeeded.
 */
package jp.ne.obbelor.framework.ext;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.util.Set;

import jp.ne.obbelor.framework.helper.AFUtil;

public class AFBluetoothClient
    extends LinearLayout
    implements View.OnClickListener, AdapterView.OnItemClickListener {

    private AFBluetoothActivity _activity;
    private BluetoothAdapter _btAdapter;
    private BTDeviceAdapter _deviceAdapter;
    private ProgressDialog _progressDialog;

    public AFBluetoothClient(AFBluetoothActivity activity, BluetoothAdapter btAdapter) {
        super(activity.getApplicationContext());

        _activity = activity;
        _btAdapter = btAdapter;

        _deviceAdapter = new BTDeviceAdapter(activity.getApplicationContext());

        // Bonded devices fill the list at once, so they can be tapped without a search.
        Set<BluetoothDevice> deviceSet = _btAdapter.getBondedDevices();
        for (BluetoothDevice device : deviceSet) {
            _deviceAdapter.add(device);
        }

        _progressDialog = new ProgressDialog(activity);
        _progressDialog.setCancelable(false);
    }

    public void setContentView(Activity activity) {
        Context appContext = activity.getApplicationContext();

        LayoutParams params;

        ListView listView = new ListView(appContext);
        listView.setAdapter(_deviceAdapter);
        listView.setOnItemClickListener(this);
        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        params.weight = 2;
        addView(listView, params);

        LinearLayout buttonLayout = new LinearLayout(appContext);
        buttonLayout.setOrientation(HORIZONTAL);
        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        addView(buttonLayout, params);

        Button searchBtn = new Button(appContext);
        searchBtn.setText("Search");
        // The tags 1 and 2 are how onClick tells the two buttons apart.
        searchBtn.setTag(1);
        searchBtn.setOnClickListener(this);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        buttonLayout.addView(searchBtn, params);

        Button cancelBtn = new Button(appContext);
        cancelBtn.setText("Cancel");
        cancelBtn.setTag(2);
        cancelBtn.setOnClickListener(this);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        buttonLayout.addView(cancelBtn, params);

        this.setBackgroundResource(android.R.drawable.alert_dark_frame);
        this.setOrientation(VERTICAL);

        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Setting this view as the activity's content is what makes the picker appear;
        // AFBluetoothActivity calls this once, right after construction.
        activity.setContentView(this, params);
    }

    @Override
    public void onClick(View v) {
        int tag = (Integer)v.getTag();
        switch (tag) {
        case 1:
            _progressDialog.setMessage("Discovery...");
            _progressDialog.show();
            // Clearing also removes the bonded devices, so after a search the list holds only
            // discovered phones.
            _deviceAdapter.clear();

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // Every press registers a new receiver; each one unregisters itself when it sees
            // discovery finish.
            _activity.registerReceiver(new DiscoveryReceiver(), filter);

            // A scan already running is cancelled first, so startDiscovery begins a fresh one.
            if (_btAdapter.isDiscovering()) {
                _btAdapter.cancelDiscovery();
            }
            _btAdapter.startDiscovery();
            break;
        case 2:
            // Hiding instead of removing keeps the list and its devices for when Client is chosen
            // again.
            setVisibility(GONE);
            _activity.showModeSelectDialog();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AsyncTask<Integer, Void, AFBluetoothIO> task =
            new AsyncTask<Integer, Void, AFBluetoothIO>() {

            @Override
            protected void onPreExecute() {
                _progressDialog.setMessage("Connecting...");
                _progressDialog.show();
            }

            @Override
            protected AFBluetoothIO doInBackground(Integer... params) {
                AFUtil.logDebug("BluetoothClient Connect Start");

                BluetoothDevice device = _deviceAdapter.getItem(params[0]);

                BluetoothSocket socket = null;

                try {
                    socket = device.createRfcommSocketToServiceRecord(AFBluetoothUnit.PROFILE_UUID);
                    // connect() で接続待ち
                    socket.connect();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // A failed socket creation or connect closes the socket and returns null, which
                    // onPostExecute treats as no connection.
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                    return null;
                }

                AFUtil.logDebug("BluetoothClient Connect End");
                return _activity.createIO(socket);
            }

            @Override
            protected void onPostExecute(AFBluetoothIO result) {
                if (result != null) {
                    // The reader thread starts before setIO registers it with native code and
                    // marks the session connected.
                    result.start();
                    _activity.setIO(result);
                }

                _progressDialog.dismiss();
                // Finishing here ends the activity after success and failure alike; onDestroy then
                // reports state 1 or 0.
                _activity.finish();
            }
        };

        task.execute(position);
    }

    private class DiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // 検索開始
            }
            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 機器が見つかった場合
                BluetoothDevice device =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices whose major class is PHONE are listed.
                if (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE) {
                    // 機器が未登録の場合のみ
                    if (_deviceAdapter.getPosition(device) < 0) {
                        _deviceAdapter.add(device);
                    }
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 機器検索完了
                _progressDialog.dismiss();
                context.unregisterReceiver(this);
            }
        }
    }
}
