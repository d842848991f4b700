/*
 * Adapts a list of Bluetooth devices to single-text rows, each showing the device's name with its
 * hardware address on a second line.
 */
package jp.ne.obbelor.framework.ext;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of AFBluetoothClient's device list: each shows a device's name and address.
 */
public class BTDeviceAdapter extends ArrayAdapter<BluetoothDevice> {

    /**
     * Uses the platform's simple_list_item_1 layout, whose root is one TextView, so getView can
     * cast the row it gets back.
     */
    public BTDeviceAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        BluetoothDevice device = getItem(position);
        // A device with no name shows the word "null" above its address, because string
        // concatenation turns a null name into that text.
        view.setText(device.getName() + "\n" + device.getAddress());
        return view;
    }
}
