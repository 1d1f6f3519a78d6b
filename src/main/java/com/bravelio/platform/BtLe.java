package com.bravelio.platform;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Bridges Android Bluetooth LE scanning and GATT to native code. Callbacks from Android threads
 * are posted to the main thread before native handlers run. GATT requests per peripheral are
 * serialized through its opQ. The class itself is the pre-21 LeScanCallback.
 */
public class BtLe
        implements android.bluetooth.BluetoothAdapter.LeScanCallback {
	
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	private Context _context;
	private Handler mainThreadHandler;
	
	private BluetoothAdapter bluetoothAdapter = null;
	private Timer heartbeatTimer = null;
	private int heartbeatTimerInterval = 0;
	private int heartbeatUsageCount = 0;
	
	private Boolean scanState;
    private static final long SCAN_PERIOD = 10000;
    private static final long SCAN_DELAY_BETWEEN_PERIODS = 2000;
	private final Object scanPeriodToken = new Object();	// tags the steps a scan cycle posts
	private int androidAPI = 0;

	public final static int CALLBACKSIGNATURE_IP = 1;
	
    private Boolean btIsOff = false;

    private static final int ANDROIDAPI_21 = 21;
    
    private IntentFilter bluetoothFilter = null;
    
	private Boolean hasBluetoothLE = false;

	// API 18/21
	private BluetoothLeScanner scanLeScanner = null;
	private ScanSettings scanSettings = null;
	private List<ScanFilter> scanFilters = null;
	
	private BluetoothAdapter.LeScanCallback scanCallback18 = null;
	private ScanCallback scanCallback21 = null;

	// discovery records saved for the restart
	private Discover discoverCurDiscover = null;
	private String discoverCurServiceString = null;

	private static final int STATUS_NONE = 0;

	private static final int LOG_MSG = 1;
	private static final int LOG_VRB = 2;
	private static final int LOG_ERR = 3;
	
	private static final int ERROR_NULL_CONTEXT = -21;
	private static final int ERROR_BLUETOOTH_NOT_SUPPORTED = -22; // checks if the device supports Bluetooth
	private static final int ERROR_BLUETOOTH_LE_NOT_SUPPORTED = -23; // checks if the device supports Bluetooth LE
	private static final int ERROR_BLUETOOTH_OFF = -24;
	private static final int ERROR_INVALID_ARGUMENT = -25;
	private static final int ERROR_NULL_GATT = -26;

	/**
	 * Values passed as characteristicOptions to setCharacteristicOptions.
	 */
	private static final int BTHLEOPTION_NOTIFYSET = 1;
	private static final int BTHLEOPTION_NOTIFYCLEAR = 2;

	private static final int LOG_BTLE = 1;

	/**
	 * Positive, unlike the error codes: it tells the caller to run executeOpQ again.
	 */
	private static final int ERROR_OPQ_RUNAGAIN = 99;

	private static final int ERROR_IMMEDIATE_FAILURE = -27;

	/**
	 * Mask returned by getPropertiesCharacteristic, built bit by bit from Android's property
	 * flags.
	 */
	private static final int M_BTHLEPROPERTY_BROADCAST = 0x0001;
	private static final int M_BTHLEPROPERTY_READ = 0x0002;
	private static final int M_BTHLEPROPERTY_WRITEWITHOUTRESPONSE = 0x0004;
	private static final int M_BTHLEPROPERTY_WRITE = 0x0008;
	private static final int M_BTHLEPROPERTY_NOTIFY = 0x0010;
	private static final int M_BTHLEPROPERTY_INDICATE = 0x0020;
	/**
	 * Bit in the writeCharacteristic options; set means write with response.
	 */
	private static final int M_BTHLEWRITE_REQUESTRESPONSE = 0x0001;
	
	private static final int ERROR_INVALID_PERIPHERAL = -29;
	private static final int ERROR_UNKNOWN_BTHLEOP = -28;
	
	private static final int ERROR_CHARACTERISTIC_NOTFOUND = -30;
	
	/**
	 * Standard Client Characteristic Configuration descriptor (0x2902). Writing it turns a
	 * characteristic's notifications on or off at the peripheral.
	 */
	private static final UUID UUID_DESCRIPTOR_NOTIFY = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");


@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public BtLe(Context context) {

		_context = context;
		
		if (Looper.myLooper() == null)
			Looper.prepare();
		
		// Bound to the main looper, so all posted work runs on the main thread, whatever thread
		// builds this object.
		mainThreadHandler = new Handler(Looper.getMainLooper());
		
		bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);

        heartbeatTimer = null;
        heartbeatUsageCount = 0;

        scanState = false;

        BluetoothManager bluetoothManager = (BluetoothManager)_context.getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter() gives null on a device without Bluetooth; startDiscovery checks for that.
		bluetoothAdapter = bluetoothManager.getAdapter();
		hasBluetoothLE =
				_context.getPackageManager().
                    hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		
		//
		// Constructor called, on whatever thread -
		//  initialize, adding UI handled items to the main thread
		//
		
		
		scanCallback18 = this;
		
		// receiver to get broadcast intent when bt adapter turns off/on
		context.registerReceiver(mReceiver, bluetoothFilter);
		
		// API 21 and later scan with BluetoothLeScanner and scanCallback21; older versions use the
		// adapter's startLeScan with this object.
		androidAPI = Build.VERSION.SDK_INT;
		
		// 
		// initialize the Android >20 objects
		//
		if (androidAPI >= ANDROIDAPI_21) {

			// scan callback used by the API 21 scanner
			scanCallback21 = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, final ScanResult result) {

					// Results delivered after scanState went false are dropped.
					if (result != null)
						if (scanState) {
							final BluetoothDevice d = result.getDevice();
							final int rssi = result.getRssi();

							// make sure that only the main thread
							// can interact with the UI
							if (d != null)
								mainThreadHandler
										.post(new Runnable() {
											@Override
											public void run() {
												BtLe.this.parseScanRecord(d, rssi);
											}
										});
						}

				}

				@Override
				public void onBatchScanResults(final List<ScanResult> results) {
					
					if (scanState) {						
						mainThreadHandler
							.post(new Runnable() {
								public void run() {

									BluetoothDevice d = null;
									for (ScanResult sr : results) {
										
										d = sr.getDevice();
										if (d == null)
											break;
										
										int rssi = sr.getRssi();
										
										BtLe.this.parseScanRecord(d, rssi);
									}
								}
							});
					}

				}

				@Override
				public void onScanFailed(int errorCode) {
					logMessageFromJava(LOG_ERR, LOG_MSG, "onScanFailed ec:"+errorCode);
	
					// Only a failed registration or an internal error triggers a restart. Any
					// other failure is only logged, and scanning stays stopped.
					if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED
							|| errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR)
						BtLe.this.restartDiscovery();
				}
			};
		}
	}

	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

		// Same as the API 21 path: results after a stop are dropped.
		if (scanState == true)
			mainThreadHandler
				.post(new Runnable() {
					public void run() {
						BtLe.this.parseScanRecord(device, rssi);
					}
				});
	}
	
	
	private int heartbeat() {
		// Index 0 carries the code and index 1 stays 0.
		int callbackValues[] = new int[2];

		callbackValues[0] = 0x74616562;	// "beat" as little-endian bytes
		
		callbackFromJava(CALLBACKSIGNATURE_IP, null, callbackValues);
		
		return 0;
	}
	
	public int setHeartbeat(int onoff) {
		if (onoff != 0) {
			// usage counted: the timer is started by the first request only
			++heartbeatUsageCount;
			if (heartbeatUsageCount == 1) {
				// A leftover timer is cancelled first, so only one ever runs.
				if (heartbeatTimer != null) {
					heartbeatTimer.cancel();
					heartbeatTimer = null;
				}

				// 0x20 = 32 ms between beats and the first one after 1 ms, about 31 beats a
				// second, each posted to the main thread.
				heartbeatTimerInterval = 0x20;
				heartbeatTimer = new Timer();
				heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						mainThreadHandler.post(new Runnable() {
							public void run() {
								heartbeat();
							}
						});
					}
				}, 1, heartbeatTimerInterval);
				
			}
			
		} else {
			--heartbeatUsageCount;
			// Unmatched stop calls clamp the count at zero, so the next start always creates a new
			// timer.
			if (heartbeatUsageCount <= 0) {
				heartbeatUsageCount = 0;
				
				if (heartbeatTimer != null) {
					heartbeatTimer.cancel();
					heartbeatTimer = null;
				}
			}
		}
		return 0;
	}

    
	/**
	 * Discover Bluetooth LE devices for a specific period of time.
	 * @param enable whether (true) or not (false) to initiate or discontinue discovery
	 * 
	 * While the scan is not manually stopped, each scan period of SCAN_PERIOD
	 * is stopped and a new one is started SCAN_DELAY_BETWEEN_PERIODS later.
	 *
	 */
		
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void scanLeDevice(final boolean enable) {

		// scanState is set first, and the steps an earlier cycle posted are removed, so a stop
		// ends the cycle and a new start runs the only one.
		scanState = enable;
		mainThreadHandler.removeCallbacksAndMessages(scanPeriodToken);
		if (scanState) {
        
			try {
				if (androidAPI < ANDROIDAPI_21) {

					// With Bluetooth off or no scanner, this returns before the stop is scheduled.
					// The period cycle then ends, and only another startDiscovery resumes it.
					if (btIsOff == true || bluetoothAdapter == null || scanCallback18 == null)
						return;
					
					bluetoothAdapter.startLeScan(scanCallback18);
				} else {
					if (btIsOff == true || scanLeScanner == null || scanCallback21 == null)
						return;
					
					scanLeScanner.startScan(scanFilters, scanSettings, scanCallback21);
				}
			} catch (IllegalStateException ise) {
				// An IllegalStateException from starting is only logged. The stop-and-restart
				// cycle is still scheduled.
				logMessageFromJava(LOG_ERR, LOG_MSG, "scanLeDevice - startScan illegalState" );
			}

	    	// stop the scan after the scan period, then start the next period after a short delay
	    	mainThreadHandler.postAtTime(new Runnable() {
		    	// One cycle scans for SCAN_PERIOD (10000 ms), stops, idles for
		    	// SCAN_DELAY_BETWEEN_PERIODS (2000 ms), then starts again if scanState is still
		    	// true. That gives a new period every 12 s.
		    	public void run() {
			    	try {
						if (androidAPI < ANDROIDAPI_21) {

							if (btIsOff == true || bluetoothAdapter == null || scanCallback18 == null)
								return;

							bluetoothAdapter.stopLeScan(scanCallback18);
						} else {

							if (btIsOff == true || scanLeScanner == null || scanCallback21 == null)
								return;

							scanLeScanner.stopScan(scanCallback21);
						}
			    	} catch (IllegalStateException ise) {
						logMessageFromJava(LOG_ERR, LOG_MSG, "scanLeDevice - stopScan1 illegalState" );
					}
					
			    	mainThreadHandler.postAtTime(new Runnable() {
				    	public void run() {
				            // A stop request made during the idle gap removes this step, which
				            // ends the cycle.
				            if (scanState) 
				            	scanLeDevice(true); // start the next scan period
				    	}
				    }, scanPeriodToken, SystemClock.uptimeMillis() + SCAN_DELAY_BETWEEN_PERIODS);
	    	    			    	
		    	}
		    }, scanPeriodToken, SystemClock.uptimeMillis() + SCAN_PERIOD);


        } else { // false:
        	try {
				if (androidAPI < ANDROIDAPI_21) {

					// With Bluetooth off the scanner calls are skipped.
					if (btIsOff == true)
						return;
					
					if (bluetoothAdapter != null) {
						if (scanCallback18 != null)
							bluetoothAdapter.stopLeScan(scanCallback18);
					}
				} else {
					if (btIsOff == true)
						return;
					
					if (scanLeScanner != null) {
						if (scanCallback21 != null)
							scanLeScanner.stopScan(scanCallback21);
					}
				}
        	} catch (IllegalStateException ise) {
				logMessageFromJava(LOG_ERR, LOG_MSG, "scanLeDevice - stopScan2 illegalState" );
        	}
        }
	}    
	
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int handledState = STATUS_NONE;
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					// btIsOff gates every scanner call in scanLeDevice, and it is set only in this
					// receiver.
					btIsOff = true;
					handledState = 0x0066666f;	// "off" as little-endian bytes

					int callbackValues[] = new int[2];
					callbackValues[0] = handledState;

					callbackFromJava(CALLBACKSIGNATURE_IP, null, callbackValues);
					break;
				case BluetoothAdapter.STATE_ON:
					btIsOff = false;
					handledState = 0x6e6f;	// "on" as little-endian bytes
					
					callbackValues = new int[2];
					callbackValues[0] = handledState;

					callbackFromJava(CALLBACKSIGNATURE_IP, null, callbackValues);

					break;
				// the next two are internal states, ignore
				case BluetoothAdapter.STATE_TURNING_ON:
				case BluetoothAdapter.STATE_TURNING_OFF:
					break;
				// Any other value, including the ERROR default when the extra is missing, is only
				// logged.
				default:
					logMessageFromJava(LOG_MSG, LOG_MSG, "BroadcastReceiver unk-state:"+state);
					break;
				}
			}
		}
	};

	
	private final BluetoothGattCallback mGattCallback = new 
			BluetoothGattCallback() {

				// this is on the thread from GATT
				// posts the handling of the state change to the main thread
				@Override
				public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
					
					BluetoothDevice d = gatt.getDevice();
					
					if (d == null) {
						logMessageFromJava(LOG_ERR, LOG_MSG, "onConnectionStateChange device is null, newState:"+newState);
						return;
					}

					logMessageFromJava(LOG_VRB, LOG_MSG, ">>> connection-state-change state="+newState+" d="+d.getAddress());
					
					final Peripheral p = getPeripheralFromBluetoothDevice(d);
					
					if (p == null) {
						logMessageFromJava(LOG_VRB, LOG_MSG, "onConnectionStateChange device d="+d.getAddress()+" is null, newState:"+newState);
					} else {

						// try to reset the operation queue
						// it is not known in the HAL that the connection
						// was lost, and it may have a message out it waits on
						synchronized (p.opQLock) {
							// Clearing the in-flight type here, on the GATT thread and before
							// posting, lets the next executeOpQ start at once. Otherwise it would
							// keep returning -1 for a request whose callback will not arrive.
							p.opQCurItemType = 0;
							p.opQ.clear();
						}
					}
					
					mainThreadHandler.post(new Runnable() {
						public void run() {
							int fixedState = newState;
	
							switch (newState) {
							case BluetoothProfile.STATE_CONNECTED:
								
								logMessageFromJava(LOG_VRB, LOG_MSG, ">>> connected d="+d.getAddress());

								if (p != null) {
									p.isConnected = 1;
								}
								
								/* We successfully connected, proceed with service discovery */
								startServiceDiscovery(gatt);
								
								break;
							case BluetoothProfile.STATE_DISCONNECTED:
								logMessageFromJava(LOG_VRB, LOG_MSG, ">>> disconnected d="+d.getAddress());

								if (p != null) {
									// An isConnected of 0 means disconnectPeripheral or
									// destroyPeripheral already reported the disconnect. -1
									// suppresses a second report to native code.
									if (p.isConnected == 0)
										fixedState = -1;
									else
										p.isConnected = 0;
								}
								
								// The gatt is closed on every disconnect, even for a device with
								// no peripheral record. A new connection needs a new connectGatt.
								gatt.disconnect();
								gatt.close();
								break;

							case BluetoothProfile.STATE_CONNECTING:
							case BluetoothProfile.STATE_DISCONNECTING:
								break;
							}
							
							// Only DISCONNECTED can yield -1. Every other state, including
							// CONNECTING and DISCONNECTING, is passed on when the peripheral is
							// known.
							if (-1 == fixedState)
								return;
	
							if (p != null)
								handleConnectionStateChange(p, fixedState);
							
						}
					});
				}

				@Override
				public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
					
					logMessageFromJava(LOG_VRB, LOG_MSG, "onServicesDiscovered() status:"+status);
					
					// On failure nothing is reported to native code and scanning is not stopped.
					if (status != BluetoothGatt.GATT_SUCCESS) {
						logMessageFromJava(LOG_ERR, LOG_MSG, "onServicesDiscovered() status failure:"+status);
						return;
					}
					
					final Peripheral p = getPeripheralFromBluetoothDevice(gatt.getDevice());
					
					if (p == null) {
						logMessageFromJava(LOG_ERR, LOG_MSG, "onServicesDiscovered() - peripheral not found");
						return;
					}
					
					mainThreadHandler
						.post(new Runnable() {
							public void run() {

								for (BluetoothGattService s : gatt.getServices()) {
								
									for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
										
										logMessageFromJava(LOG_VRB, LOG_MSG, "discovered-ch1 "+c.getUuid().toString()+" (h:"+p.hashCode()+")");

										p.addCharacteristic(s, c);
									
										// notify engine code
										notifyCharacteristicFound(p, s.getUuid().toString(), c.getUuid().toString());
									}
								}
								
								// Scanning ends once a peripheral's services are recorded. This
								// runs after every successful discovery, even if scanning had
								// already stopped.
								stopDiscovery();
								
							}	
						});
				}

				@Override
				public void onCharacteristicWrite(final BluetoothGatt gatt,
						final BluetoothGattCharacteristic characteristic,
						final int status) {

					final Peripheral p = getPeripheralFromBluetoothDevice(gatt.getDevice());
					if (p == null)
						return;
					
					synchronized (p.opQLock) {
						// A mismatch is only logged. The in-flight type is cleared regardless, so
						// the queue cannot stall here.
						if (p.opQCurItemType != 1)	// write
							logMessageFromJava(LOG_ERR, LOG_MSG, "onCharacteristicWrite() opQCurItemType:"+p.opQCurItemType);
						p.opQCurItemType = 0;
					}

					mainThreadHandler
						.post(new Runnable() {
							public void run() {
				
								notifyCharacteristicWrite(
										p, 
										characteristic.getUuid().toString(), 
										status);
							}
						});
					
					// Drains the queue only after the in-flight type was cleared above. In the
					// other order executeOpQ would return -1 and the queue would stop until the
					// next queued request.
					while (executeOpQ(p) == ERROR_OPQ_RUNAGAIN)
						;
				}
				
				@Override
				public void onCharacteristicRead(final BluetoothGatt gatt,
						final BluetoothGattCharacteristic characteristic,
						final int status) {

					final Peripheral p = getPeripheralFromBluetoothDevice(gatt.getDevice());
					if (p == null)
						return;
					
					synchronized (p.opQLock) {
						if (p.opQCurItemType != 2)	// read
							logMessageFromJava(LOG_ERR, LOG_MSG, "onCharacteristicRead() opQCurItemType:"+p.opQCurItemType);
						p.opQCurItemType = 0;
					}

					// The value is read now, on the callback thread, so the posted runnable
					// reports the value as of this callback.
					final byte[] valueNow = characteristic.getValue();

					// make sure that only the main thread
					// can interact with the UI
					mainThreadHandler
						.post(new Runnable() {
							public void run() {
								notifyCharacteristicUpdated(
										p, 
										characteristic.getUuid().toString(),
										valueNow, status);
							}
						});
					
					while (executeOpQ(p) == ERROR_OPQ_RUNAGAIN)
						;
				}
				
				@Override
				public void onDescriptorWrite(final BluetoothGatt gatt,
						final BluetoothGattDescriptor descriptor, final int status) {
					final Peripheral p = getPeripheralFromBluetoothDevice(gatt.getDevice());
					if (p == null)
						return; 			

					synchronized (p.opQLock) {
						if (p.opQCurItemType != 3)	// descriptor write
							logMessageFromJava(LOG_ERR, LOG_MSG, "onDescriptorWrite() opQCurItemType:"+p.opQCurItemType);
						p.opQCurItemType = 0;
					}

					final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

					mainThreadHandler
						.post(new Runnable() {
							public void run() {
				
								notifyDescriptorWrite(
										p, 
										characteristic.getUuid().toString(), 
										status);
							}
						});
					
					while (executeOpQ(p) == ERROR_OPQ_RUNAGAIN)
						;
				}
				
				@Override
				public void onCharacteristicChanged(final BluetoothGatt gatt,
						final BluetoothGattCharacteristic characteristic) {
					
					final Peripheral p = getPeripheralFromBluetoothDevice(gatt.getDevice());
					if (p == null)
						return;
					
					// Notifications are not queue requests, so the in-flight type and the queue
					// are left alone. The status is always reported as 0.
					final byte [] valueNow = characteristic.getValue();

					// make sure that only the main thread
					// can interact with the UI
					mainThreadHandler
						.post(new Runnable() {
							public void run() {
								notifyCharacteristicUpdated(
										p, 
										characteristic.getUuid().toString(),
										valueNow, 0);
							}
						});
				}
	};
	
   /**
    * Start discover method.
    * Copies state information for restarting scan, then initiates the scan.
    * Handles Android API 21 version differences.
    * Checks that the device is capable of Bluetooth and Bluetooth LE.
    * Reports a disabled Bluetooth radio through the callback and returns an error.
    *
    * @param startDisc  discover callback and user data
    *
    * @param startServiceString  service string saved for a restart
    *
    * @return 0 on success and a negative number, corresponding to an error that is logged, on error.
    */

   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   
   public int startDiscovery(Discover startDisc, String startServiceString) {

	   int retval = 0;
	   
	   // Saved before the checks, so they hold the latest arguments even when this call fails.
	   discoverCurDiscover = startDisc;
	   discoverCurServiceString = startServiceString;
	   
	   logMessageFromJava(LOG_MSG, LOG_MSG, "startDiscovery() API:"+androidAPI);

        if (bluetoothAdapter == null) {
        	logMessageFromJava(LOG_ERR, LOG_MSG, "Could not start scanning, Could not get a Bluetooth Manager. Is Bluetooth supported on this device?" );
        	retval = ERROR_BLUETOOTH_NOT_SUPPORTED;
        } else {
            if (!hasBluetoothLE) {
            	logMessageFromJava(LOG_ERR, LOG_MSG, "Could not start scanning, device does not have Bluetooth LE" );
                retval = ERROR_BLUETOOTH_LE_NOT_SUPPORTED;
            } else {
            		
            	if (bluetoothAdapter.isEnabled() != true) {
                	logMessageFromJava(LOG_ERR, LOG_MSG, "Could not start scanning, Bluetooth is disabled" );

                	// A disabled radio is reported through the same callback and code as the
                	// receiver's STATE_OFF.
                	int[] callbackValues = new int[2];
                	callbackValues[0] = 0x0066666f;	// "off" as little-endian bytes
                    callbackFromJava(CALLBACKSIGNATURE_IP, null, callbackValues);

                    retval = ERROR_BLUETOOTH_OFF;
            	} else {
            		
	            	// setup the parms for the Android >= 21 scanner
					if (androidAPI >= ANDROIDAPI_21) {
						
						// Scanner and settings are fetched again on every start. The filter list
						// stays empty, so no result is filtered out.
						scanLeScanner = bluetoothAdapter.getBluetoothLeScanner();
	
						ScanSettings.Builder ssb = new ScanSettings.Builder();
	
						ssb.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
						scanSettings = ssb.build();
						
						scanFilters = new ArrayList<ScanFilter>();
					}
					
                	scanLeDevice(true);
            	}
            }
        }

        return retval;
	}

   
   /**
    * Stop discover method.
    *
    * @return 0.
    */

   public int stopDiscovery() {
	   scanLeDevice(false);

	   discoverCurDiscover = null;
	   discoverCurServiceString = null;
	   
	   return 0;
   }

   
   /**
    * Restart the discover method with information from the internally
    *   recorded previous start discovery.
    *
    * @return 0.
    */

   public int restartDiscovery() {
	   scanLeDevice(false);	// stops the scan and keeps the recorded discovery
	   startDiscovery(discoverCurDiscover, discoverCurServiceString);
	   
	   return 0;
   }

   
   public int connectPeripheralCalledFromMainThread(Peripheral p) {
	   
	   int res = 0;

	   // The thread check only logs; the connect still runs on the calling thread.
	   if (Looper.myLooper() != Looper.getMainLooper())
		   logMessageFromJava(LOG_ERR, LOG_MSG, "connectPeripheralCalledFromMainThread() - not on main thread - must be on main thread");

	  	// cancelDiscovery stops classic device discovery. The LE scan from scanLeDevice is not
	  	// affected.
	  	bluetoothAdapter.cancelDiscovery();

		String address = p.getAddress();
		final BluetoothDevice d = bluetoothAdapter.getRemoteDevice(address);
				
		if (d == null) {
			logMessageFromJava(LOG_ERR, LOG_MSG, "connectPeripheralOnMainThread() d is null for "+address);
			res = -1;
		} else {

			logMessageFromJava(LOG_VRB, LOG_MSG, "connectPeripheral() d="+address+" h:"+d.hashCode());
			
			// A device already set means connectGatt was called before. A second call only logs
			// and returns 0.
			if (p.getDevice() == null) {
				p.setDevice(d);
				logMessageFromJava(LOG_VRB, LOG_MSG, "connectGatt d="+d.getAddress());

				BluetoothGatt gatt = null;
				Method m = null;
				
				// get the connectGatt method with the transport field parameter then invoke it
		        try {
		        	if (m == null) {
							// If this method is absent or the call throws, gatt stays null and the
							// three-argument connectGatt below is used.
							m = d.getClass().getMethod("connectGatt", 
								new Class[] {
									Context.class, boolean.class, BluetoothGattCallback.class, int.class}
							);
		        	}
				} catch (Exception e) {
				}
		        
		        if (m != null) {
		        	try {
						gatt = 
								(BluetoothGatt)m.invoke(d, new Object[] {
									_context, false, mGattCallback,
									BluetoothDevice.TRANSPORT_LE});
					} catch (Exception e) {
						gatt = null;
					}
		        }
		        
		        if (gatt == null) {
					logMessageFromJava(LOG_VRB, LOG_MSG, "connectGatt 'old' d="+d.getAddress());
					gatt = d.connectGatt(_context, false, mGattCallback);
		        }
		        
				if (gatt != null)
					p.setGatt(gatt);
				else
					logMessageFromJava(LOG_ERR, LOG_MSG, "connectPeripheral() gatt is null for "+d.getAddress());
			} else
				logMessageFromJava(LOG_VRB, LOG_MSG, "connectGatt (called twice) d="+d.getAddress());
		}

		return res;
   }
   
   /**
    * Connect peripheral method.
    *
    * @return 0 on success and a negative number, corresponding to an error that is logged, on error.
    *
    */
   
   // schedule the connect to happen on the main thread
   
   public int connectPeripheral(Peripheral p) {
	  
	   int res = 0;
	 	
	   // Only OFF and TURNING_OFF are refused; TURNING_ON passes.
	   if ((bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) && (bluetoothAdapter.getState() != BluetoothAdapter.STATE_TURNING_OFF)) {

	        if (this._context == null) {
	        	res = ERROR_NULL_CONTEXT;
	        	
	        } else if (p == null){
	        	res = -1;
	           
	        } else {
	        
	        	// Off the main thread the connect is posted and 0 returns at once. Any failure
	        	// inside is only logged.
	        	if (Looper.myLooper() != Looper.getMainLooper()) 
	        		mainThreadHandler
						.post(new Runnable() {
							@Override
							public void run() {
								connectPeripheralCalledFromMainThread(p);
							}
						});
	        	else
	        		connectPeripheralCalledFromMainThread(p);
	        }
			
	   } else {	 

		   logMessageFromJava(LOG_ERR, LOG_MSG, "Could not connect peripheral, Bluetooth adapter is off" );
		   res = ERROR_BLUETOOTH_OFF;		
	   }

		return res;
	}
   
   /**
    * Disconnect peripheral method.
    *
    * Marks the peripheral disconnected, reports the state change if it was connected,
    * and disconnects its gatt.
    * Does not reset any scanned services - to do so - a call to a scan method must happen.
    *
    * @param p A Peripheral object that has been scanned from discover.
    *
    * @return 0
    */
   
   public int disconnectPeripheral(Peripheral p) {
      
	  // p must not be null. The disconnect is reported here and isConnected cleared, so the later
	  // STATE_DISCONNECTED callback is suppressed. That callback is also where the gatt is closed.
	  BluetoothGatt gatt = p.getGatt();

	  String s = gatt == null ? "NULL" : "ok";
	  
	  logMessageFromJava(LOG_VRB, LOG_MSG, "disconnectPeripheral() "+p.getAddress()+" h:"+p.hashCode() + " gatt:"+s);

	  if (p.isConnected != 0) {
		  p.isConnected = 0;

		  handleConnectionStateChange(p, BluetoothProfile.STATE_DISCONNECTED);
	  }
	  
	  if (gatt != null)
		  gatt.disconnect();

	  return 0;
   }

	/**
	 * Destroy peripheral method.
	 * 
	 * Allows Toyboxagent code to remove peripheral data, even if connection state is worked out, or by error.
	 *
	 * @return 0 on success
	 * @return -1 if Peripheral object identifies a null peripheral
	 */
	
	public int destroyPeripheral(Peripheral p, long toy) {
		int retval = 0;

		if (p == null) {
			logMessageFromJava(LOG_VRB, LOG_MSG, "destroyPeripheral() null");
			retval = -1;
		} else {
			logMessageFromJava(LOG_VRB, LOG_MSG,"destroyPeripheral() "+p.getAddress()+" h:"+p.hashCode() + " c:"+p.isConnected);

			// Same as disconnectPeripheral: the disconnect is reported once, so the GATT callback
			// does not report it again.
			if (p.isConnected != 0) {
				p.isConnected = 0;
				
				handleConnectionStateChange(p, BluetoothProfile.STATE_DISCONNECTED);
			}
			
			removePeripheralNow(p, toy);
		}
		
		return retval;
	}

	/**
	 * postToyState method.
	 * 
	 * Allows Toyboxagent to call into HAL from a non-bluetooth thread
	 * Posts it to Main Thread Looper
	 *
	 * @return 0
	 */
	public int postToyStateChange(final long toy, final int state) {
		
		// Callable from any thread; the native handler always runs on the main thread.
		mainThreadHandler
				.post(new Runnable() {
					@Override
					public void run() {
						logMessageFromJava(LOG_VRB,LOG_BTLE, "postToyStateChange() toy:"+toy+" state:"+state);
						handlePostToyStateChange(toy, state);
					}
				});

		return 0;
	}

	
	// returns -1 if an operation is pending, 0 if nothing to do or the operation started,
	// ERROR_OPQ_RUNAGAIN if more items can be run now, other negative values on error
	public int executeOpQ(Peripheral p) {

		// Runs at most one GATT request per peripheral at a time. opQCurItemType records the
		// request in flight (1 write, 2 read, 3 descriptor write, 0 none). It stays set until the
		// matching GATT callback clears it, so the next request is issued only after the previous
		// one completes.
		int retval = 0;

		opQItem itemCur = null; 

		synchronized (p.opQLock) {
			// While a request is in flight the caller gets -1 and the item stays queued. The
			// completion callback drains the queue later.
			if (p.opQCurItemType != 0)
				return -1;

			if (p.characteristics.isEmpty()) {
				logMessageFromJava (LOG_ERR, LOG_MSG, "executeOpQ no characteristics "+p.getAddress()+" h:"+p.hashCode()+" c:"+p.isConnected);
			}
		
			if (p.opQ.isEmpty())
				return retval;
			
			// The item is removed and the in-flight type is set under the same lock, so two
			// threads cannot start two requests at once. The GATT call itself runs outside the
			// lock.
			itemCur = p.opQ.remove(0);

			if (itemCur == null)
				return -2;
			
			p.opQCurItemType = itemCur.opQItemType;
		}

		// isDone marks a request that failed before reaching the stack. No callback will
		// come to clear the in-flight type for it.
		boolean isDone = false;	// set to true if no callback occurs
		BluetoothGatt gatt = p.getGatt();
		if (gatt == null) {
			logMessageFromJava(LOG_ERR, LOG_MSG, "Peripheral does not have a gatt, is the device connected?" );
			retval = ERROR_NULL_GATT;
		} else {
			ServiceCharacteristic sc = p.getServiceCharacteristicForUuid(itemCur.uuid);
			if (sc == null) {
				logMessageFromJava(LOG_ERR, LOG_MSG, "Peripheral does not have service-characteristic for "+itemCur.uuid.toString());
				retval = ERROR_CHARACTERISTIC_NOTFOUND;
			} else {
		
				BluetoothGattCharacteristic ch = sc.ch;
			
				switch (itemCur.opQItemType) {
				case 1:	// write
				{

					int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

					// Example: an opt of 0x0001 gives a write with response. An opt of 0 or 0x0002
					// lacks that bit and writes without response.
					if ((itemCur.opt & M_BTHLEWRITE_REQUESTRESPONSE) == 0)
						writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
					
					try {
						ch.setWriteType(writeType);
						ch.setValue(itemCur.byteData);
						if (gatt.writeCharacteristic(ch) != true) {
							logMessageFromJava(LOG_ERR, LOG_MSG, "could not writeCharacteristic() - immediate failure");
							retval = ERROR_IMMEDIATE_FAILURE;
							isDone = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						retval = ERROR_IMMEDIATE_FAILURE;
						isDone = true;
					}
					break;
				}

				case 2:	// read
					if (gatt.readCharacteristic(ch) != true) {
						logMessageFromJava(LOG_ERR, LOG_MSG, "readCharacteristic() immediate failure\n");
						isDone = true;
						retval = ERROR_IMMEDIATE_FAILURE;
					}
					break;

				case 3:	// set characteristic options
					switch (itemCur.opt) {
					case BTHLEOPTION_NOTIFYSET:
					case BTHLEOPTION_NOTIFYCLEAR:
					{
						// Both steps are needed. setCharacteristicNotification only enables local
						// delivery to onCharacteristicChanged, while writing the descriptor asks
						// the peripheral to start or stop sending. Only the descriptor write gets
						// a callback (onDescriptorWrite), which is why this item is type 3.
						BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID_DESCRIPTOR_NOTIFY);

						if (descriptor == null) {
							logMessageFromJava(LOG_ERR, LOG_MSG, "setCharacteristicOptions 3");
							retval = ERROR_INVALID_ARGUMENT;
							isDone = true;
						} else {

							boolean notifyRequested = false;

							if (itemCur.opt == BTHLEOPTION_NOTIFYSET)
								notifyRequested = true;

							if (gatt.setCharacteristicNotification(ch, notifyRequested) != true)
							{
								String notifyOrClear = "notify-clear";
								if (notifyRequested)
									notifyOrClear = "notify-set";

								logMessageFromJava(LOG_ERR, LOG_MSG, "setCharacteristicOptions() setCharacteristicNotification() to "+notifyOrClear+" had immediate failure");
								isDone = true;
							} else {

								byte[] descriptorValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
								if (notifyRequested)
									descriptorValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

								if (descriptor.setValue(descriptorValue) != true) {
									String t = "clear";
									if (notifyRequested)
										t = "set";
									logMessageFromJava(LOG_ERR, LOG_MSG, "setCharacteristicOptions() setValue() to "+t+" had immediate failure");
									isDone = true;
								} else {

									if (gatt.writeDescriptor(descriptor) != true) {
										String t = "true";
										if (notifyRequested == false)
											t = "false";
										logMessageFromJava(LOG_ERR, LOG_MSG, "descriptor write for setting notify to "+t+" had immediate failure");
										retval = ERROR_IMMEDIATE_FAILURE;
										isDone = true;
									}
								}
							}
						}
						break;
					}
					// Option 0 is refused, and isDone frees the queue for the next item.
					case 0:
						logMessageFromJava(LOG_ERR, LOG_MSG, "Not handling set characteristic option "+itemCur.opt+", none has no behavior ");
						retval = -1;
						isDone = true;
						break;
					// Unknown options also return a negative value, which clears the in-flight
					// type below.
					default:
						logMessageFromJava(LOG_ERR, LOG_MSG, "Not handling set characteristic option "+itemCur.opt+", it is not known");
						retval = ERROR_UNKNOWN_BTHLEOP;
						break;
					}
					break;	
				} // end of switch
			}
		}

		synchronized (p.opQLock) {
			// Clearing here lets a failed item be followed by the next one. Without it the
			// queue would wait for a callback that never arrives.
			if (isDone || retval < 0)
				p.opQCurItemType = 0;

			// ERROR_OPQ_RUNAGAIN (99) makes the caller loop. Example: two writes are
			// queued and the first fails at once. That call returns 99, and the caller's
			// next call starts the second write.
			if (p.opQCurItemType == 0 && !p.opQ.isEmpty())
				retval = ERROR_OPQ_RUNAGAIN;
		}
		
		return retval;
	}
	

	/**
	 * Write Characteristic method.
	 *
	 * Queues a write of one BTLE characteristic of a connected BTLE peripheral device and runs the queue.
	 * The 'write with response' bit of the options selects the WriteType.
	 *
	 * @param p The peripheral that will be written
	 *
	 * @param characteristicUUID The  UUID string for the characteristic that will be written to.
	 *
	 * @return 0 on success, -1 if the peripheral is null.
	 *
	 */
	public int writeCharacteristic(Peripheral p, String characteristicUUID,int characteristicOptions,byte[] data) {
   		// Items run in queue order. This call starts the item only if nothing is in flight;
   		// otherwise it starts from a later completion callback. The return value says only whether
   		// the item was queued.
   		int retval = (p == null ? -1 : 0);

   		if (p != null) {
				opQItem item = new opQItem();
				item.opQItemType = 1;	// write
				item.uuid = characteristicUUID;
				item.opt = characteristicOptions;
				item.byteData = data;
				synchronized (p.opQLock) {
					p.opQ.add(item);
				}
				
				// Loops while items fail at once, so one bad item does not hold up the rest.
				while (executeOpQ(p) == ERROR_OPQ_RUNAGAIN)
					;
			}
		
		return retval;
   	}

	/**
	 * Read Characteristic method.
	 *
	 * Queues a read of one BTLE characteristic of a connected BTLE peripheral device and runs the queue.
	 *
	 * @param p The peripheral that will be considered the source
	 *
	 * @param characteristicUUID The UUID string of the characteristic to read.
	 *
	 * @return 0 on success, -1 if the peripheral is null.
	 */
   	public int readCharacteristic(Peripheral p, String characteristicUUID)  {
   		int retval = 0;
		
		if (p == null)
			retval = -1;
		else {
			opQItem item = new opQItem();
			item.opQItemType = 2;	// read
			item.uuid = characteristicUUID;
			synchronized (p.opQLock) {
				p.opQ.add(item);
			}
			
			while (executeOpQ(p) == ERROR_OPQ_RUNAGAIN)
				;
		}
		
   		return retval;
   	}

	/**
	 * Set Characteristic Options method.
	 *
	 * Allows the setting of one BTLE characteristic option for a UUID string in a connected BTLE peripheral device.
	 *
	 * @param p The peripheral that will be modified
	 *
	 * @param characteristicUUID The UUID of the characteristic that will be changed
	 *
	 * @param characteristicOptions The new characteristic-options value to set
	 *
	 * @return 0 on success, -1 if the peripheral is null.
	 */

	public int setCharacteristicOptions(Peripheral p, String characteristicUUID, int characteristicOptions) {

		int retval = (p == null ? -1 : 0);
		
		if (p != null) {

			opQItem item = new opQItem();
			item.opQItemType = 3;	// set characteristic options
			item.uuid = characteristicUUID;
			// opt should be BTHLEOPTION_NOTIFYSET (1) or BTHLEOPTION_NOTIFYCLEAR (2). Other values
			// fail when the item runs, not here.
			item.opt = characteristicOptions;
			synchronized (p.opQLock) {
				p.opQ.add(item);
			}

			while (executeOpQ(p) == ERROR_OPQ_RUNAGAIN)
				;
		}
		
		return retval;
   }


	public int getPropertiesCharacteristic(
			Peripheral p, String characteristicUUID) { 
		// Returns a mask of M_BTHLEPROPERTY bits, where 0 means no properties. Errors are
		// negative: -1 null peripheral, -2 null UUID, -3 service not in the gatt, -4
		// characteristic not in the service, plus ERROR_NULL_GATT and ERROR_INVALID_ARGUMENT.
		// Example: a readable, notifying characteristic gives 0x0002 | 0x0010 = 0x0012.
		int rval = 0;		
		
		BluetoothGattService serv = null;
		BluetoothGattCharacteristic ch = null;
		
		if (p == null)
			rval = -1;
		else if (characteristicUUID == null)
			rval = -2;
		else {
			BluetoothGatt gatt = p.getGatt();
			
			if (gatt == null) {
				logMessageFromJava(LOG_ERR, LOG_MSG, "Peripheral does not have a gatt, is the device connected?" );
				rval = ERROR_NULL_GATT;
			} else
			{
				ServiceCharacteristic sc = p.getServiceCharacteristicForUuid(characteristicUUID);

				if (sc == null)
					rval = ERROR_INVALID_ARGUMENT;
				else {
					serv = gatt.getService(sc.serviceUUID);
								
					if (serv == null) {
						rval = -3;
					} else 
					{
						ch = serv.getCharacteristic(sc.characteristicUUID);
								
						if (ch == null) {
							rval = -4;
						} else {
							int props = ch.getProperties();
							rval = 0;
							if ((props & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0)
								rval |= M_BTHLEPROPERTY_BROADCAST;
							if ((props & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
								rval |= M_BTHLEPROPERTY_READ;
							if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
								rval |= M_BTHLEPROPERTY_WRITEWITHOUTRESPONSE;
							if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
								rval |= M_BTHLEPROPERTY_WRITE;
							if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
								rval |= M_BTHLEPROPERTY_NOTIFY;
							if ((props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
								rval |= M_BTHLEPROPERTY_INDICATE;
						}
					}
				}
			}
		}			
		return rval;
	}


	public int getBtLeInternalOp(int internalOp) {
		
		// Returns -1 only when an adapter exists and is disabled; with no adapter it returns 0.
		int retval = 0;
		boolean isEnabled = true;
		
		if (bluetoothAdapter != null)		
			isEnabled = bluetoothAdapter.isEnabled();
		
		if (isEnabled == false)
			retval = -1;
		
		return retval;
	}
	
	
	
   // refresh the services through the hidden BluetoothGatt.refresh() method
	private boolean refreshDeviceCache(BluetoothGatt gatt) {
		// Any failure, including the method being absent, yields false.
		boolean retval = false;
		
		try {
			Method refreshMethod = gatt.getClass().getMethod("refresh");
			if (refreshMethod != null) {
				retval = ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
			}
		} catch (Exception e) {
		}
		return retval;
	}
	    
    
	private void startServiceDiscovery(final BluetoothGatt gatt) {
    	/* We successfully connected, proceed with service discovery */
		
    	mainThreadHandler.postDelayed(new Runnable() {
			public void run() {
				
				// 1500 ms after the connect the cache is refreshed, and 500 ms later services are
				// discovered, 2000 ms in all. A failed refresh is only logged and discovery still
				// runs.
				logMessageFromJava(LOG_VRB, LOG_MSG,"connect - refresh" );
				if (refreshDeviceCache(gatt) == false) {
					logMessageFromJava(LOG_ERR, LOG_MSG, "connect - refreshDeviceCache failed" );
				}
				
				mainThreadHandler.postDelayed(new Runnable(){
					public void run() {
						logMessageFromJava(LOG_VRB, LOG_MSG,"connect - discoverServices" );
						gatt.discoverServices();
					}
				}, 500);
			}
		}, 1500);
   }
    
   private static String bytesToHex(byte[] bytes) {
		// Two characters per byte; an empty array gives an empty string.
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// Masking with 0xFF keeps a negative byte from indexing past the table. Example:
			// {0x0A, (byte)0xFF} gives "0AFF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
   }
   
   // native handler of a connection state change
   private native void handleConnectionStateChange(Peripheral peripheral, int newState);
   
   // native handler of a posted toy state change
   private native void handlePostToyStateChange(long toyHandle, int newState);

   // notify native code of a characteristic found
   private native void notifyCharacteristicFound(Peripheral peripheral, String service, String characteristic);
   
   // notify native code of a characteristic updated (also used for onRead)
   private native void notifyCharacteristicUpdated(Peripheral peripheral, String characteristic, byte[] value, int status);
   
   // notify native code of a characteristic write
   private native void notifyCharacteristicWrite(Peripheral peripheral, String characteristic, int status);
   
   // remove peripheral immediately
   private native void removePeripheralNow(Peripheral p, long toy);
   
   // notify native code of a descriptor write complete
   private native void notifyDescriptorWrite(Peripheral peripheral, String characteristic, int status);

   // handle discovery results immediately
   private native void handleDiscoveryString(String human);

   // handle logging
   private native void logMessageFromJava(int level, int no0, String message);
   
   private native void callbackFromJava(int callbackSignature, Peripheral peripheral, int [] someValues);

   private native Peripheral getPeripheralFromBluetoothDevice( BluetoothDevice d );
   
   
	/**
	 * parseScanRecord - formats "name/rssi/address" of a scanned device and hands it to native code
	 * 
	 */

   private void parseScanRecord(final BluetoothDevice device, final int rssi) {

		String n = device.getName();
		
		// Devices without a name or address are not reported.
		if (n != null) {
			String a = device.getAddress();

			if (a != null) {

				// Locale.US keeps the RSSI in ASCII digits. Example: name "Bot" and rssi -67 give
				// "Bot/-67/" followed by the address.
				String discoveryString = String.format(Locale.US,"%s/%d/%s", n, rssi, a);

				handleDiscoveryString(discoveryString);
			}
		}
	}

}
