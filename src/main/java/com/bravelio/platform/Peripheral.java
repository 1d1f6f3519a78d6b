/*
 * Holds what BtLe learns about one LE device. The address is fixed at construction, while device
 * and gatt stay null until their setters run. Each characteristic found is appended through
 * addCharacteristic and later looked up by UUID string. opQ and opQCurItemType are read and
 * changed only under opQLock.
 */
package com.bravelio.platform;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

/**
 * One LE device as the engine knows it: its address, its device and gatt once connected, the
 * characteristics found on it, and its queue of GATT requests, which BtLe runs one at a time.
 */
public class Peripheral {

	private String address;
	private BluetoothDevice device = null;
	private BluetoothGatt gatt = null;

	// 1 while connected; 0 once the disconnect was reported to the engine
	int isConnected = 0;

	// guards opQ and opQCurItemType, the type of the request in flight (0 none)
	final Object opQLock = new Object();
	int opQCurItemType = 0;
	List<opQItem> opQ = new ArrayList<opQItem>();

	/**
	 * Entries are kept in the order they are added and are never removed or deduplicated, so a
	 * characteristic added twice is matched by its first entry.
	 */
	List<ServiceCharacteristic> characteristics = new ArrayList<ServiceCharacteristic>();

	public Peripheral(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public BluetoothGatt getGatt() {
		return gatt;
	}

	public void setGatt(BluetoothGatt gatt) {
		this.gatt = gatt;
	}

	/**
	 * Both arguments must be non-null, since their UUIDs are read at once.
	 */
	public void addCharacteristic(BluetoothGattService s, BluetoothGattCharacteristic c) {
		ServiceCharacteristic sc = new ServiceCharacteristic();
		sc.serviceUUID = s.getUuid();
		sc.characteristicUUID = c.getUuid();
		sc.ch = c;
		characteristics.add(sc);
	}

	// the recorded characteristic whose UUID string matches, ignoring case, else null
	public ServiceCharacteristic getServiceCharacteristicForUuid(String uuid) {
		for (ServiceCharacteristic sc : characteristics) {
			// UUID.toString gives lower-case hex, and the case-blind compare also matches an
			// upper-case string. A null uuid matches nothing, so the result is then null.
			if (sc.characteristicUUID.toString().equalsIgnoreCase(uuid))
				return sc;
		}
		return null;
	}
}
