/*
 * Stand-in for the native engine, which loads BtLe through JNI and is not in this repository: a
 * Robolectric shadow of BtLe that answers its native methods. It keeps the engine's table of
 * peripherals by address, and prints and records every other call as it arrives.
 */
package com.bravelio.platform;

import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(BtLe.class)
public class NativeEngine {

	private static final Map<String, Peripheral> peripherals = new HashMap<String, Peripheral>();
	private static final List<String> calls = new ArrayList<String>();

	public static synchronized void add(Peripheral p) {
		peripherals.put(p.getAddress(), p);
	}

	// the calls received so far, in order, one line each
	public static synchronized List<String> calls() {
		return new ArrayList<String>(calls);
	}

	// empties the table and the calls, between tests
	public static synchronized void reset() {
		peripherals.clear();
		calls.clear();
	}

	private static synchronized void record(String name, Object... args) {
		StringBuilder line = new StringBuilder(name);
		for (Object a : args)
			line.append(' ').append(text(a));
		System.out.println(line);
		calls.add(line.toString());
	}

	private static String text(Object a) {
		if (a instanceof Peripheral)
			return ((Peripheral) a).getAddress();
		if (a instanceof byte[])
			return Arrays.toString((byte[]) a);
		if (a instanceof int[]) {
			StringBuilder hex = new StringBuilder("[");
			for (int v : (int[]) a)
				hex.append(hex.length() > 1 ? ", " : "").append(Integer.toHexString(v));
			return hex.append(']').toString();
		}
		return String.valueOf(a);
	}

	@Implementation
	protected void handleConnectionStateChange(Peripheral peripheral, int newState) {
		record("handleConnectionStateChange", peripheral, newState);
	}

	@Implementation
	protected void handlePostToyStateChange(long toyHandle, int newState) {
		record("handlePostToyStateChange", toyHandle, newState);
	}

	@Implementation
	protected void notifyCharacteristicFound(Peripheral peripheral, String service, String characteristic) {
		record("notifyCharacteristicFound", peripheral, service, characteristic);
	}

	@Implementation
	protected void notifyCharacteristicUpdated(Peripheral peripheral, String characteristic, byte[] value, int status) {
		record("notifyCharacteristicUpdated", peripheral, characteristic, value, status);
	}

	@Implementation
	protected void notifyCharacteristicWrite(Peripheral peripheral, String characteristic, int status) {
		record("notifyCharacteristicWrite", peripheral, characteristic, status);
	}

	@Implementation
	protected void removePeripheralNow(Peripheral p, long toy) {
		record("removePeripheralNow", p, toy);
		synchronized (NativeEngine.class) {
			peripherals.remove(p.getAddress());
		}
	}

	@Implementation
	protected void notifyDescriptorWrite(Peripheral peripheral, String characteristic, int status) {
		record("notifyDescriptorWrite", peripheral, characteristic, status);
	}

	@Implementation
	protected void handleDiscoveryString(String human) {
		record("handleDiscoveryString", human);
	}

	@Implementation
	protected void logMessageFromJava(int level, int no0, String message) {
		record("logMessageFromJava", level, no0, message);
	}

	@Implementation
	protected void callbackFromJava(int callbackSignature, Peripheral peripheral, int[] someValues) {
		record("callbackFromJava", callbackSignature, peripheral, someValues);
	}

	@Implementation
	protected Peripheral getPeripheralFromBluetoothDevice(BluetoothDevice d) {
		synchronized (NativeEngine.class) {
			return peripherals.get(d.getAddress());
		}
	}
}
