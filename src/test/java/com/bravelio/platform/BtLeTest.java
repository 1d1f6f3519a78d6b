/*
 * Checks BtLe under Robolectric, where shadows play the adapter, the LE scanner and each device's
 * GATT, and NativeEngine records what reaches the engine. setUp empties that record, turns on LE
 * support and the adapter, and builds a new BtLe. Each test then calls BtLe, acts out the device
 * side through shadows or captured callbacks, advances the main looper with idle, and compares
 * engine() with the expected lines. connect and connected are the shared route to a peripheral
 * whose services have been found.
 */
package com.bravelio.platform;

import static com.bravelio.platform.BtLeExample.NOTIFY;
import static com.bravelio.platform.BtLeExample.RW;
import static com.bravelio.platform.BtLeExample.SERVICE;
import static com.bravelio.platform.BtLeExample.idle;
import static com.bravelio.platform.BtLeExample.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BtLeTest {

	static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * A UUID outside the example service, used to reach the not-found paths.
	 */
	static final String UNKNOWN = "0000ffff-0000-1000-8000-00805f9b34fb";

	Context context;
	BluetoothAdapter adapter;
	BtLe btLe;

	@Before
	public void setUp() {
		// NativeEngine keeps its table and its calls in static fields, so both must be cleared
		// before each test.
		NativeEngine.reset();
		context = RuntimeEnvironment.getApplication();
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		btLe = new BtLe(context);
	}

	// the engine calls but the log lines
	static List<String> engine() {
		List<String> out = new ArrayList<String>();
		// Log lines are dropped so that assertions don't depend on log wording; a test that checks
		// a log line reads NativeEngine.calls() instead.
		for (String c : NativeEngine.calls())
			if (!c.startsWith("logMessageFromJava"))
				out.add(c);
		return out;
	}

	ShadowBluetoothLeScanner scanner() {
		return shadowOf(adapter.getBluetoothLeScanner());
	}

	ScanCallback callback() {
		// Takes the first active scan. This throws when no scan is running, so call it only while
		// one is.
		return scanner().getActiveScans().get(0).scanCallback();
	}

	/**
	 * Names the device on its shadow and delivers a result with no scan record. idle(0) then runs
	 * what is already due on the main looper, so engine calls posted there are recorded before the
	 * caller asserts.
	 */
	void scan(ScanCallback cb, String name, int rssi, String address) {
		BluetoothDevice d = adapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(d, null, rssi, 0));
		idle(0);
	}

	void broadcast(int state) {
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		idle(0);
	}

	// connects a peripheral known to the engine; the device answers with the example's service
	Peripheral connect() {
		Peripheral p = new Peripheral(ADDRESS);
		// Registers p so that GATT callbacks, which carry only a BluetoothDevice, can be mapped
		// back to it by address.
		NativeEngine.add(p);
		assertEquals(0, btLe.connectPeripheral(p));
		ShadowBluetoothGatt g = shadowOf(p.getGatt());
		// The service must be on the shadow before notifyConnection, so that the service discovery
		// that follows finds it.
		g.addDiscoverableService(service());
		g.notifyConnection(ADDRESS);
		return p;
	}

	// connects and waits for the services, then clears the calls
	Peripheral connected() {
		Peripheral p = connect();
		// The characteristics arrive at 2000 ms. At 1999 ms only the connection state has been
		// reported, as connectFindsServicesAndStopsDiscovery shows.
		idle(2000);
		NativeEngine.reset();	// the calls so far, and the table, which gets p back
		NativeEngine.add(p);
		return p;
	}

	static String found(String ch) {
		return "notifyCharacteristicFound " + ADDRESS + " " + SERVICE + " " + ch;
	}

	@Test
	public void discoveryReportsNamedDevices() {
		assertEquals(0, btLe.startDiscovery(new Discover(), null));
		ShadowBluetoothLeScanner.ScanParams scan = scanner().getActiveScans().get(0);
		assertEquals(ScanSettings.SCAN_MODE_BALANCED, scan.scanSettings().getScanMode());
		assertTrue(scan.scanFilters().isEmpty());

		scan(callback(), "Bot", -67, ADDRESS);
		// A device without a name produces no engine call. A named one is sent as
		// name/rssi/address, for example Bot/-67/00:11:22:33:44:55.
		scan(callback(), null, -50, "00:11:22:33:44:66");
		assertEquals(Arrays.asList("handleDiscoveryString Bot/-67/" + ADDRESS), engine());

		btLe.stopDiscovery();
		assertTrue(scanner().getActiveScans().isEmpty());
	}

	@Test
	public void scanRunsInPeriodsUntilStopped() {
		btLe.startDiscovery(new Discover(), null);
		// Scans run in periods: after 10 s the scan is stopped, and 2 s later a new one starts.
		idle(10000);
		assertEquals(0, scanner().getActiveScans().size());
		idle(2000);
		assertEquals(1, scanner().getActiveScans().size());

		ScanCallback cb = callback();
		btLe.stopDiscovery();
		// A result that arrives on the old callback after stopDiscovery is not passed on.
		scan(cb, "Bot", -60, ADDRESS);
		// 24 s spans two whole 12 s cycles, so any period timer left running would have started a
		// scan.
		idle(24000);
		assertEquals(0, scanner().getActiveScans().size());
		assertEquals(Arrays.asList(), engine());

		btLe.startDiscovery(new Discover(), null);
		// A restart while scanning leaves one scan, not two.
		btLe.restartDiscovery();
		assertEquals(1, scanner().getActiveScans().size());

		// a stop and a start end the earlier cycle: the new period runs its full 10 s
		idle(3000);
		btLe.stopDiscovery();
		btLe.startDiscovery(new Discover(), null);
		// At this point 3 + 7 = 10 s have passed since the first start but only 7 s since the
		// second, so the scan is still up. A further 3 s passes 10 s since the second start and
		// ends it.
		idle(7000);
		assertEquals(1, scanner().getActiveScans().size());
		idle(3000);
		assertEquals(0, scanner().getActiveScans().size());
	}

	@Test
	public void onlyScanFailuresTwoAndThreeRestart() {
		btLe.startDiscovery(new Discover(), null);
		ScanCallback cb = callback();
		// Each round ends the scan first, so a count of 1 can only come from a new scan started
		// after the failure. Because stopScan(cb) also ends the scans restarted after codes 2 and
		// 3, those restarts use the same callback.
		for (int code = 1; code <= 4; code++) {
			adapter.getBluetoothLeScanner().stopScan(cb);	// the stack ends the failed scan
			cb.onScanFailed(code);
			assertEquals("code " + code, code == 2 || code == 3 ? 1 : 0, scanner().getActiveScans().size());
		}
	}

	@Test
	public void startDiscoveryErrors() {
		shadowOf(adapter).setEnabled(false);
		// A disabled adapter gives -24 and tells the engine through one callbackFromJava line.
		assertEquals(-24, btLe.startDiscovery(new Discover(), null));
		assertEquals(Arrays.asList("callbackFromJava 1 null [66666f, 0]"), engine());

		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// The adapter is still disabled here, yet the result is -23, and -22 below. A missing LE
		// feature or missing Bluetooth support is therefore reported ahead of a disabled adapter.
		assertEquals(-23, new BtLe(context).startDiscovery(new Discover(), null));

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		assertEquals(-22, new BtLe(context).startDiscovery(new Discover(), null));
	}

	@Test
	public void adapterStateReachesTheEngine() {
		btLe.startDiscovery(new Discover(), null);
		broadcast(BluetoothAdapter.STATE_OFF);
		btLe.stopDiscovery();	// skipped while off
		assertEquals(1, scanner().getActiveScans().size());
		broadcast(BluetoothAdapter.STATE_TURNING_ON);
		broadcast(BluetoothAdapter.STATE_ON);
		broadcast(42);
		// OFF and ON each reach the engine as one callbackFromJava line. TURNING_ON sends nothing,
		// and an unknown state such as 42 is only logged.
		assertEquals(Arrays.asList("callbackFromJava 1 null [66666f, 0]", "callbackFromJava 1 null [6e6f, 0]"), engine());
		assertTrue(NativeEngine.calls().contains("logMessageFromJava 1 1 BroadcastReceiver unk-state:42"));
		// getBtLeInternalOp(0) gives 0 while the adapter is enabled and -1 once it is disabled.
		assertEquals(0, btLe.getBtLeInternalOp(0));
		shadowOf(adapter).setEnabled(false);
		assertEquals(-1, btLe.getBtLeInternalOp(0));
	}

	static long beats() {
		return engine().stream().filter(c -> c.equals("callbackFromJava 1 null [74616562, 0]")).count();
	}

	/**
	 * Lets real time pass and then runs what was posted to the main looper meanwhile, which is how
	 * the heartbeat tests get their beats recorded.
	 */
	static void waitAndIdle(long ms) throws InterruptedException {
		Thread.sleep(ms);
		idle(0);
	}

	@Test
	public void heartbeatBeatsUntilEveryStartIsStopped() throws InterruptedException {
		// Starts are counted: two starts and one stop still leave the heartbeat running, with at
		// least 3 beats in 200 ms.
		btLe.setHeartbeat(1);
		btLe.setHeartbeat(1);
		btLe.setHeartbeat(0);
		waitAndIdle(200);
		assertTrue(beats() >= 3);

		// The second stop ends it. The 50 ms wait lets a beat already under way land before the
		// reset, so the next 200 ms must show none.
		btLe.setHeartbeat(0);
		waitAndIdle(50);
		NativeEngine.reset();
		waitAndIdle(200);
		assertEquals(0, beats());
	}

	@Test
	public void connectFindsServicesAndStopsDiscovery() {
		btLe.startDiscovery(new Discover(), null);
		Peripheral p = connect();
		idle(1999);
		// The connected state (2) is reported at once; the characteristics only after 2000 ms.
		assertEquals(Arrays.asList("handleConnectionStateChange " + ADDRESS + " 2"), engine());
		idle(1);
		assertEquals(Arrays.asList("handleConnectionStateChange " + ADDRESS + " 2", found(RW), found(NOTIFY)), engine());
		assertEquals(2, p.characteristics.size());
		assertTrue(scanner().getActiveScans().isEmpty());

		BluetoothGatt gatt = p.getGatt();
		// Connecting an already connected peripheral keeps its gatt. Below, a null peripheral
		// gives -1 and a disabled adapter -24.
		btLe.connectPeripheral(p);
		assertEquals(gatt, p.getGatt());
		assertEquals(-1, btLe.connectPeripheral(null));
		shadowOf(adapter).setEnabled(false);
		assertEquals(-24, btLe.connectPeripheral(p));
	}

	@Test
	public void disconnectIsReportedOnceAndClosesTheGatt() {
		Peripheral p = connected();
		btLe.disconnectPeripheral(p);
		idle(0);
		// State 0 is reported once, and the gatt ends up closed.
		assertEquals(Arrays.asList("handleConnectionStateChange " + ADDRESS + " 0"), engine());
		assertTrue(shadowOf(p.getGatt()).isClosed());
	}

	@Test
	public void destroyReportsTheDisconnectAndRemoves() {
		Peripheral p = connected();
		// No idle is needed here: both the disconnect and removePeripheralNow, carrying the 7
		// passed in, reach the engine before destroyPeripheral returns.
		assertEquals(0, btLe.destroyPeripheral(p, 7));
		assertEquals(Arrays.asList("handleConnectionStateChange " + ADDRESS + " 0", "removePeripheralNow " + ADDRESS + " 7"), engine());
		assertEquals(-1, btLe.destroyPeripheral(null, 7));
	}

	@Test
	public void writeTakesItsTypeFromOptionBit() {
		Peripheral p = connected();
		BluetoothGattCharacteristic ch = p.getServiceCharacteristicForUuid(RW).ch;
		btLe.writeCharacteristic(p, RW, 0x0001, new byte[] {1, 2});
		// Bit 0x0001 selects a write with response and 0x0002 one without; the write type is
		// already set when the call returns.
		assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, ch.getWriteType());
		btLe.writeCharacteristic(p, RW, 0x0002, new byte[] {3});
		assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, ch.getWriteType());
		idle(0);
		// Both writes are reported with status 0, and the device last received [3], the data of
		// the second write.
		assertEquals(Arrays.asList("notifyCharacteristicWrite " + ADDRESS + " " + RW + " 0",
				"notifyCharacteristicWrite " + ADDRESS + " " + RW + " 0"), engine());
		assertEquals("[3]", Arrays.toString(shadowOf(p.getGatt()).getLatestWrittenBytes()));
		assertEquals(-1, btLe.writeCharacteristic(null, RW, 1, new byte[] {1}));
	}

	@Test
	public void readReportsTheValue() {
		Peripheral p = connected();
		p.getServiceCharacteristicForUuid(RW).ch.setValue(new byte[] {9, 8});
		btLe.readCharacteristic(p, RW);
		idle(0);
		// The value read is reported as its bytes with status 0.
		assertEquals(Arrays.asList("notifyCharacteristicUpdated " + ADDRESS + " " + RW + " [9, 8] 0"), engine());
	}

	@Test
	public void notificationsOnThenDelivered() {
		Peripheral p = connected();
		BluetoothGattCharacteristic ch = p.getServiceCharacteristicForUuid(NOTIFY).ch;
		ShadowBluetoothGatt g = shadowOf(p.getGatt());
		// The shadow must allow notification on ch before BtLe turns it on.
		g.allowCharacteristicNotification(ch);
		btLe.setCharacteristicOptions(p, NOTIFY, 1);
		// Option 1 writes the enable value to the 0x2902 descriptor.
		assertEquals(Arrays.toString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE), Arrays.toString(g.getLatestWrittenBytes()));
		ch.setValue(new byte[] {5});
		g.getGattCallback().onCharacteristicChanged(p.getGatt(), ch, new byte[] {5});
		// Options 0 and 9 write no descriptor, since only two notifyDescriptorWrite lines follow;
		// option 2 writes the disable value.
		btLe.setCharacteristicOptions(p, NOTIFY, 0);
		btLe.setCharacteristicOptions(p, NOTIFY, 9);
		btLe.setCharacteristicOptions(p, NOTIFY, 2);
		assertEquals(Arrays.toString(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE), Arrays.toString(g.getLatestWrittenBytes()));
		idle(0);
		assertEquals(Arrays.asList("notifyDescriptorWrite " + ADDRESS + " " + NOTIFY + " 0",
				"notifyCharacteristicUpdated " + ADDRESS + " " + NOTIFY + " [5] 0",
				"notifyDescriptorWrite " + ADDRESS + " " + NOTIFY + " 0"), engine());
	}

	@Test
	public void propertiesMaskAndErrors() {
		Peripheral p = connected();
		// The results are property masks: 0x12 = READ 0x02 | NOTIFY 0x10, and 0x0A = READ 0x02 |
		// WRITE 0x08. The UUID's case is ignored.
		assertEquals(0x12, btLe.getPropertiesCharacteristic(p, NOTIFY));
		assertEquals(0x0A, btLe.getPropertiesCharacteristic(p, RW.toUpperCase()));
		// Errors: -1 for a null peripheral, -2 for a null UUID, -25 for a UUID the peripheral
		// lacks, and -26 for a peripheral never connected.
		assertEquals(-1, btLe.getPropertiesCharacteristic(null, RW));
		assertEquals(-2, btLe.getPropertiesCharacteristic(p, null));
		assertEquals(-25, btLe.getPropertiesCharacteristic(p, UNKNOWN));
		assertEquals(-26, btLe.getPropertiesCharacteristic(new Peripheral(ADDRESS), RW));
	}

	@Test
	public void toyStateRunsOnTheMainThread() throws InterruptedException {
		Thread t = new Thread(() -> btLe.postToyStateChange(3, 4));
		t.start();
		t.join();
		// Nothing arrives while the posting thread runs; the change waits on the main looper and
		// reaches the engine on idle.
		assertEquals(Arrays.asList(), engine());
		idle(0);
		assertEquals(Arrays.asList("handlePostToyStateChange 3 4"), engine());
	}

	// A device whose GATT answers only when the test lets it.
	static class SlowDevice extends BluetoothGattCallback {
		final BluetoothGattCallback btLe;
		final List<Runnable> answers = new ArrayList<Runnable>();

		/**
		 * btLe is BtLe's own callback taken from the shadow; answers holds each reply until the
		 * test runs it.
		 */
		SlowDevice(BluetoothGattCallback btLe) {
			this.btLe = btLe;
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
			answers.add(() -> btLe.onCharacteristicRead(gatt, ch, value, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
			answers.add(() -> btLe.onCharacteristicWrite(gatt, ch, status));
		}
	}

	@Test
	public void oneRequestAtATimeUntilItsCallback() {
		Peripheral p = connected();
		ShadowBluetoothGatt g = shadowOf(p.getGatt());
		SlowDevice device = new SlowDevice(g.getGattCallback());
		g.setGattCallback(device);

		// The write is sent at once. The read waits in opQ, because the write has not been
		// answered yet.
		btLe.writeCharacteristic(p, RW, 1, new byte[] {1});
		btLe.readCharacteristic(p, RW);
		assertEquals(1, device.answers.size());
		assertEquals(1, p.opQ.size());

		// Answering the write makes BtLe send the queued read, whose answer then appears.
		device.answers.remove(0).run();
		assertEquals(1, device.answers.size());
		device.answers.remove(0).run();
		idle(0);
		assertEquals(Arrays.asList("notifyCharacteristicWrite " + ADDRESS + " " + RW + " 0",
				"notifyCharacteristicUpdated " + ADDRESS + " " + RW + " [1] 0"), engine());
	}

	@Test
	public void failedRequestFreesTheQueue() {
		Peripheral p = connected();
		p.getServiceCharacteristicForUuid(RW).ch.setValue(new byte[] {7});
		// A read of a UUID the peripheral lacks sends nothing and reports nothing, yet the next
		// read still goes out.
		btLe.readCharacteristic(p, UNKNOWN);
		btLe.readCharacteristic(p, RW);
		idle(0);
		assertEquals(Arrays.asList("notifyCharacteristicUpdated " + ADDRESS + " " + RW + " [7] 0"), engine());

		// a write that the stack refuses by throwing frees the queue too
		ShadowBluetoothGatt g = shadowOf(p.getGatt());
		// The shadow calls back from inside the write, so throwing here makes BtLe's write request
		// itself throw.
		SlowDevice device = new SlowDevice(g.getGattCallback()) {
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
				throw new SecurityException("BLUETOOTH_CONNECT");
			}
		};
		g.setGattCallback(device);
		btLe.writeCharacteristic(p, RW, 1, new byte[] {1});
		btLe.readCharacteristic(p, RW);
		// One answer means the read was sent, so the failed write did not hold the queue.
		assertEquals(1, device.answers.size());
	}
}
