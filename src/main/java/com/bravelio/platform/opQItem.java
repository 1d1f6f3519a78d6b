/*
 * Holds one pending GATT request in a Peripheral's opQ, which is changed only under that
 * peripheral's opQLock.
 */
package com.bravelio.platform;

/**
 * One queued GATT request of a peripheral.
 */
public class opQItem {
	int opQItemType;	// 1 write, 2 read, 3 set characteristic options
	String uuid;		// the characteristic's UUID string
	int opt;			// write or characteristic options
	byte[] byteData;	// the value to write
}
