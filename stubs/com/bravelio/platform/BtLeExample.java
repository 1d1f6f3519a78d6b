/*
 * Example: plays the native engine's part, so that one run shows every job of BtLe at work. It
 * runs under Robolectric, whose Bluetooth shadows play the adapter and the LE devices, and
 * NativeEngine prints each call the engine receives. The default test run does not pick it up;
 * start it with: mvn -q test -Dtest=BtLeExample
 */
package com.bravelio.platform;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BtLeExample {

	static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	static final String RW = "0000fff1-0000-1000-8000-00805f9b34fb";
	static final String NOTIFY = "0000fff2-0000-1000-8000-00805f9b34fb";

	// the device's one service: RW readable and writable, NOTIFY readable and notifying with its
	// 0x2902 descriptor
	static BluetoothGattService service() {
		BluetoothGattService s = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(RW),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
		BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY),
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		n.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
		s.addCharacteristic(n);
		return s;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void run() throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BtLe btLe = new BtLe(context);

		// discovery: a device with a name and one without
		btLe.startDiscovery(new Discover(), null);
		ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0).scanCallback();
		BluetoothDevice bot = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(bot).setName("Bot");
		scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(bot, null, -67, 0));
		scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), null, -80, 0));
		idle(0);

		// connect the named device; its services are found 2 s later and discovery stops
		Peripheral p = new Peripheral(bot.getAddress());
		NativeEngine.add(p);
		btLe.connectPeripheral(p);
		ShadowBluetoothGatt gatt = shadowOf(p.getGatt());
		gatt.addDiscoverableService(service());
		gatt.notifyConnection(p.getAddress());
		idle(2000);
		System.out.println("LE scans running: " + shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

		// properties, a write with response, a read, notifications on and one notification
		System.out.println("getPropertiesCharacteristic " + NOTIFY + ": 0x" + Integer.toHexString(btLe.getPropertiesCharacteristic(p, NOTIFY)));
		btLe.writeCharacteristic(p, RW, 0x0001, new byte[] {1, 2, 3});
		btLe.readCharacteristic(p, RW);
		BluetoothGattCharacteristic n = p.getServiceCharacteristicForUuid(NOTIFY).ch;
		gatt.allowCharacteristicNotification(n);
		btLe.setCharacteristicOptions(p, NOTIFY, 1);
		n.setValue(new byte[] {42});
		gatt.getGattCallback().onCharacteristicChanged(p.getGatt(), n, n.getValue());
		idle(0);

		// a few heartbeats, a toy state from another thread, the adapter check
		btLe.setHeartbeat(1);
		Thread.sleep(100);
		btLe.setHeartbeat(0);
		Thread toy = new Thread(() -> btLe.postToyStateChange(7, 1));
		toy.start();
		toy.join();
		idle(0);
		System.out.println("getBtLeInternalOp: " + btLe.getBtLeInternalOp(0));

		// the adapter off and on again, then the peripheral disconnected and destroyed
		for (int state : new int[] {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON})
			context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		idle(0);
		btLe.disconnectPeripheral(p);
		idle(0);
		btLe.destroyPeripheral(p, 7);

		System.out.println("BtLeExample: the engine saw " + NativeEngine.calls().size() + " calls");
	}
}
