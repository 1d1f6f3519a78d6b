/*
 * Pairs a found characteristic with its service UUID; Peripheral.addCharacteristic fills all three
 * fields.
 */
package com.bravelio.platform;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * A characteristic found on a peripheral, with the UUID of the service that holds it.
 */
public class ServiceCharacteristic {
	UUID serviceUUID;
	UUID characteristicUUID;
	BluetoothGattCharacteristic ch;
}
