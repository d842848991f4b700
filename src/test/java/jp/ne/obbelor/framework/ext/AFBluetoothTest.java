/*
 * Takes AFBluetoothActivity through its client and server setups on Robolectric's Bluetooth
 * shadows and checks the engine calls tagged with each launch key. Tests answer the activity's
 * dialogs and activity results, then expect nativeSetIO and state changes. connectedThenTalks
 * feeds bytes into the shadow socket and writes through the live AFBluetoothIO thread to check
 * both directions. Failure cases use a shadow whose listen always throws, and refusing or
 * cancelling at the first prompt.
 */
package jp.ne.obbelor.framework.ext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.UUID;

import jp.ne.obbelor.EngineLog;
import jp.ne.obbelor.googleplay_toyfli.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AFBluetoothTest {
    private MainActivity main;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns a remote device for the address, named and classed through its shadow.
     */
    private BluetoothDevice device(String address, String name, int cls) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(cls));
        return device;
    }

    /**
     * launch only fires an intent from MainActivity; the intent, carrying the key, is captured and
     * built into a set-up activity.
     */
    private ActivityController<AFBluetoothActivity> launch(String key) {
        AFBluetoothActivity.launch(key);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AFBluetoothActivity.class, intent).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connectedThenTalks(ActivityController<AFBluetoothActivity> c, String key, BluetoothSocket socket) throws Exception {
        // Once connected, the engine gets the IO object and the activity finishes; state 1 is
        // expected only after destroy.
        assertEquals("nativeSetIO(" + key + ",obj)", EngineLog.await("nativeSetIO("));
        assertTrue(c.get().isFinishing());
        c.destroy();
        assertEquals("nativeOnChangeState(" + key + ",1)", EngineLog.await("nativeOnChangeState("));

        PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        // Sends the line in two parts and waits up to 5 s until the first part is read. The reader
        // must therefore join them into one receive, logged with an escaped newline.
        feeder.write("he".getBytes());
        feeder.flush();
        for (int i = 0; i < 500 && socket.getInputStream().available() > 0; i++) Thread.sleep(10);
        feeder.write("llo\n".getBytes());
        feeder.flush();
        // The prefix includes the key and first letter so the await cannot match another
        // nativeReceive entry.
        assertEquals("nativeReceive(" + key + ",hello\\n)", EngineLog.await("nativeReceive(" + key + ",h"));

        AFBluetoothIO io = (AFBluetoothIO) Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof AFBluetoothIO && t.isAlive()).findFirst().get();
        io.write("ping\n".getBytes());
        byte[] sent = new byte[5];
        // readFully blocks until all five written bytes reach the socket's sink.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
        assertArrayEquals("ping\n".getBytes(), sent);
        // Closing and interrupting must report state 2; the key-qualified prefix skips the earlier
        // state 1 entry.
        io.close();
        io.interrupt();
        assertEquals("nativeOnChangeState(" + key + ",2)", EngineLog.await("nativeOnChangeState(" + key + ",2"));
    }

    @Test
    public void clientPicksADeviceAndTalks() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice tab = device("00:11:22:33:44:55", "Tab", BluetoothClass.Device.COMPUTER_LAPTOP);
        shadowOf(adapter).setBondedDevices(Collections.singleton(tab));
        ActivityController<AFBluetoothActivity> c = launch("bt1");
        AlertDialog mode = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mode?", shadowOf(mode).getTitle());
        // Item 1 opens the device picker, which already lists the bonded Tab.
        shadowOf(mode).clickOnItem(1);
        idle();
        ViewGroup picker = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) picker.getChildAt(0);
        // The row text is the name, a newline and the address, as BTDeviceAdapter builds it.
        assertEquals("Tab\n00:11:22:33:44:55", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        ((ViewGroup) picker.getChildAt(1)).getChildAt(0).performClick();
        // Clicking the first child of the picker's second view starts discovery: a progress dialog
        // shows and the list empties.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(0, list.getCount());
        BluetoothDevice phone = device("66:77:88:99:AA:BB", "Phone", BluetoothClass.Device.PHONE_SMART);
        // Tab once and the phone twice are found, yet only one row remains after discovery
        // finishes.
        for (BluetoothDevice d : new BluetoothDevice[] {tab, phone, phone}) {
            c.get().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        c.get().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertFalse(progress.isShowing());
        assertEquals(1, list.getCount());

        // Picking row 0 connects; the shadow socket for the phone over PROFILE_UUID is then
        // exercised.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        connectedThenTalks(c, "bt1", phone.createRfcommSocketToServiceRecord(AFBluetoothUnit.PROFILE_UUID));
    }

    @Test
    public void serverAfterEnablingAcceptsAndTalks() throws Exception {
        shadowOf(adapter).setEnabled(false);
        ActivityController<AFBluetoothActivity> c = launch("bt2");
        // A disabled adapter first asks to be enabled; RESULT_OK leads on to the mode dialog.
        Intent enable = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(c.get()).receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Server mode asks for 300 s of discoverability; cancelling reopens the mode dialog.
        Intent discoverable = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        shadowOf(c.get()).receiveResult(discoverable, Activity.RESULT_CANCELED, null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // A discoverable request returns the granted duration as its result code, so 300 means
        // accepted.
        shadowOf(c.get()).receiveResult(discoverable, 300, null);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Reads the private server object's listening socket so a client connection can be
        // simulated on it.
        BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(c.get(), "_btServer"), "m_btServerSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(device("66:77:88:99:AA:BB", "Phone", BluetoothClass.Device.PHONE_SMART));
        connectedThenTalks(c, "bt2", socket);
    }

    /** Robolectric's adapter, on which a listening socket can't be opened. */
    @Implements(BluetoothAdapter.class)
    public static class NoListenAdapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            throw new IOException("no listening socket");
        }
    }

    @Test
    @Config(shadows = NoListenAdapter.class)
    public void serverThatCannotListenReportsTheFailure() throws Exception {
        shadowOf(adapter).setEnabled(true);
        ActivityController<AFBluetoothActivity> c = launch("bt5");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, 300, null);
        // Waits up to 250 rounds of 20 ms for the failure message, draining the main looper each
        // round.
        String failed = "接続に失敗しました";
        for (int i = 0; i < 250 && !failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()); i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(failed, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void refusingToEnableOrCancellingReportsNotConnected() {
        shadowOf(adapter).setEnabled(false);
        ActivityController<AFBluetoothActivity> c = launch("bt3");
        // Refusing to enable finishes the activity, and state 0 is reported after destroy.
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(c.get().isFinishing());
        c.destroy();
        assertEquals("nativeOnChangeState(bt3,0)", EngineLog.await("nativeOnChangeState("));
        shadowOf(adapter).setEnabled(true);
        c = launch("bt4");
        // With Bluetooth on, the mode dialog's negative button must end the same way.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(c.get().isFinishing());
        c.destroy();
        // The prefix includes bt4 so the bt3 entry still in the log is not matched.
        assertEquals("nativeOnChangeState(bt4,0)", EngineLog.await("nativeOnChangeState(bt4"));
    }
}
