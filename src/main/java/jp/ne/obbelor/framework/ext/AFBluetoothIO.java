/*
 * A reader thread for a connected Bluetooth socket. It gathers incoming bytes in a 1024-byte
 * buffer and lets native code, addressed by the session key, consume them; write sends bytes on
 * the caller's thread. A read error reports state 2 to native code and ends the thread.
 */
package jp.ne.obbelor.framework.ext;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AFBluetoothIO extends Thread {

    private final BluetoothSocket _socket;
    private OutputStream _output;
    private InputStream _input;
    private final String _nativeKey;

    public AFBluetoothIO(BluetoothSocket socket, String nativeKey) {
        _socket = socket;
        _nativeKey = nativeKey;

        // If either stream cannot be obtained, the error is only printed and that stream stays
        // null.
        try {
            _output = socket.getOutputStream();
            _input = socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        try {
            _socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void write(byte[] buf) {
        try {
            _output.write(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        //受信処理

        byte[] buf = new byte[1024];
        int w = 0;

        for (;;) {
            // nativeReceive sees w buffered bytes; a positive result is the count consumed, 0
            // means read more, and a negative result means parsing failed.
            int receiveSize = nativeReceive(_nativeKey, buf, w);
            if (receiveSize > 0) {
                // 受信済みデータを詰める
                System.arraycopy(buf, receiveSize, buf, 0, 1024 - receiveSize);
                w -= receiveSize;
                continue;
            }
            else if (receiveSize < 0) {
                // 解析に失敗しているので、再度読み込み
                Arrays.fill(buf, (byte)0);
                w = 0;
            }

            try {
                // Each read appends at w, after the bytes still buffered, with room up to the end.
                w += _input.read(buf, w, 1024 - w);
            } catch (IOException e) {
                // abnormal state
                AFBluetoothUnit.nativeOnChangeState(_nativeKey, AFBluetoothUnit.kStateDisconnected);
                return;
            }
        }
    }

    private native int nativeReceive(String nativeKey, byte[] buf, int size);
}
