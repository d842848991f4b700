/*
 * Shared Bluetooth constants and native callbacks; the state codes go to nativeOnChangeState, and
 * nativeAddr identifies the native receiver.
 */
package jp.ne.obbelor.framework.ext;

import java.util.UUID;

public class AFBluetoothUnit
{
	/**
	 * In seconds; the server multiplies it by 1000 for its accept timeout.
	 */
	public static final int DISCOVERABLE_DURATION = 300;

	public static final int kStateCanceled = 0;
	public static final int kStateConnected = 1;
	public static final int kStateDisconnected = 2;
	public static final int kStateFailed = 3;

	public static final UUID PROFILE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static native void nativeSetIO(
			String nativeAddr,
			AFBluetoothIO io);

	public static native void nativeOnChangeState(
			String nativeAddr,
			int state);
}
