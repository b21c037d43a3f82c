/*
 * Drives the app's Bluetooth LE traffic: it scans for named devices into a shared list, connects
 * devices one at a time, turns on notifications for two response characteristics, and interprets
 * replies to recording, tag and settings commands. Connection requests go into connectQueue, and a
 * worker on a fresh HandlerThread takes one device, asks the UI thread to connect it, then waits
 * on connectLock. It is woken when onConnectionStateChange reports a connection, or when connect()
 * finds the device already not disconnected. Once services are discovered, a characteristic read
 * starts a chain of descriptor writes whose end calls writeNextSettings(), which starts a
 * SettingsProcessorRunnable thread. Most state is static and shared by every instance and thread,
 * including lastCmd, which is used to match each reply to the most recent write.
 */
package com.valvino.bluetoothremote.ui.helpers;

import android.app.Activity;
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
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.valvino.bluetoothremote.MainActivity;
import com.valvino.bluetoothremote.R;
import com.valvino.bluetoothremote.ui.control.ControlFragment;
import com.valvino.bluetoothremote.ui.interfaces.BleCallback;
import com.valvino.bluetoothremote.ui.scan.ScanFragment;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Instances are built around an existing Activity rather than launched. The constructor stores
 * that activity in the static act, which the static code (connectProcessor, writeNextSettings)
 * depends on, so one helper must be constructed before those run.
 */
public class BLEHelper extends MainActivity {

    private final Handler handler;
    private final boolean confirmationReceived = false;
    /**
     * Each constructor call overwrites this, so static code and UI updates always use the activity
     * passed most recently.
     */
    public static Activity act;
    public BluetoothManager mBluetoothManager;
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothLeScanner mBluetoothLeScanner;
    public BluetoothGatt mBluetoothGatt;
    public Wrapper wrapper;
    /**
     * Set only by connect(). A single helper in connectProcessor serves every device of one run,
     * so the callback from the last connect() receives GATT events for all of them.
     */
    private BleCallback bleCallback;

    /**
     * Filled on the UI thread by onScanResult and cleared at the start of each scan. It holds only
     * devices with a name, each at most once.
     */
    public static ArrayList<BluetoothDevice> scanList = new ArrayList<>();

    /**
     * Overwritten by every onCharacteristicWrite from any device. onCharacteristicChanged matches
     * each reply against it, so a reply is always read against the newest write, whichever device
     * it came from.
     */
    public static byte[] lastCmd;
    public static Thread processorThread;
    public static boolean mScanning = false;
    /**
     * Created lazily by addToSettingsQueue. Putting a device again replaces its settings but keeps
     * its original insertion position. A device's entry is dropped when it disconnects.
     */
    public static LinkedHashMap<BluetoothDevice, LinkedHashMap<String, String>> writeSettingsQueue;
    /**
     * Per device, the queue of characteristic UUID strings whose notifications still need
     * enabling. connect() fills it, and onCharacteristicRead and onDescriptorWrite drain it one
     * entry per GATT callback.
     */
    public static Map writeQueueDescriptorMap = new HashMap<>();
    public static Queue connectQueue = new LinkedList<>();
    /**
     * Keyed by device, so a device queued twice is connected with the callback from its latest
     * request.
     */
    public static Map connectQueueCallbackMap = new HashMap<>();
    public ProgressBar prgBar;
    public static ArrayList<BluetoothDevice> quickSettingsChanged = new ArrayList<>();
    public static Map<String, String> savedList;
    /**
     * A device is added on STATE_CONNECTED and removed on disconnect or through
     * removeConnectedGatts.
     */
    public static Map<BluetoothDevice, BluetoothGatt> connectedGatts = new HashMap<>();
    /**
     * Devices that confirmed a start-recording command. The recording spinner stops only when this
     * list becomes empty.
     */
    public static ArrayList<BluetoothDevice> recordingList = new ArrayList<>();
    /**
     * Commands each device has confirmed. Mutations lock BLEHelper.class, both through the
     * synchronized addConfirmedCmd and through the block in addToSettingsQueue.
     */
    public static volatile HashMap<BluetoothDevice, ArrayList<byte[]>> confirmedCmdMap = new HashMap<>();
    public static final Object writeSettingsLock = new Object();
    public static final Object connectLock = new Object();

    /**
     * Set by addToSettingsQueue and used for settings confirmations, so it is null until settings
     * have been queued once.
     */
    private static BleCallback mViewPagerBleCallback;

    /**
     * Last newState reported per device. A device with no entry is treated as disconnected.
     */
    private static Map<BluetoothDevice, Integer> previousConnectionState = new HashMap<>();

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice currentDevice = result.getDevice();

            // The list and adapter updates are posted to the UI thread, because scan results
            // arrive on another thread and the adapters must be changed where the UI reads them.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Devices that report no name are ignored and never reach scanList.
                    if (currentDevice.getName() != null) {
                        if (!scanList.contains(currentDevice)) {
                            scanList.add(currentDevice);
                            // mBondedList is notified without a null check, so ControlFragment
                            // must have created it before any scan result arrives.
                            ControlFragment.mBondedList.notifyDataSetChanged();
                            if (ScanFragment.mScanAdapter != null) {
                                ScanFragment.mScanAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.i("BLEHelper", "Scan failed with error code: " + errorCode);
        }
    };

    /**
     * enable() only requests the adapter, so getBluetoothLeScanner() can still return null here;
     * ScannerEnabled() retries that lookup later. The activity's layout must contain
     * R.id.progressBar, because connect() and the GATT callback use prgBar.
     */
    public BLEHelper(Activity act) {
        this.act = act;
        mBluetoothManager = (BluetoothManager) act.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mBluetoothAdapter.enable();
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        prgBar = act.findViewById(R.id.progressBar);

        wrapper = new Wrapper();

        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns true when a scanner is available. If the adapter is off, it asks to enable it and
     * shows a dialog when it is still off. If the adapter is on, it fetches the scanner again and
     * shows a different dialog when the scanner is still null.
     */
    private boolean ScannerEnabled() {
        // If mBluetoothScanner is null force the user to turn on bluetooth
        if (mBluetoothLeScanner == null) {
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
                // enable() returns before the adapter is on, so this check can still see it off
                // and show the dialog even though Bluetooth comes on shortly afterwards.
                if (!mBluetoothAdapter.isEnabled()) {
                    act.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            new MaterialAlertDialogBuilder(act)
                                    .setMessage("Please activate Bluetooth to use this app")
                                    .setNeutralButton("OK", null)
                                    .create()
                                    .show();
                        }
                    });
                    return false;
                } else {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    return true;
                }
            } else {
                mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

                if (mBluetoothLeScanner == null) {
                    act.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            new MaterialAlertDialogBuilder(act)
                                    .setMessage("Could not activate Bluetooth Scanner. Please make sure Bluetooth is activated and your phone supports BLE")
                                    .setNeutralButton("OK", null)
                                    .create()
                                    .show();
                        }
                    });
                    return false;
                } else
                    return true;
            }
        }
        return true;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            BluetoothDevice device = gatt.getDevice();

            Log.i("BLEHelper", "onConnectionStateChnage device:" + device + " Current connection state: " + newState);

            // The progress bar shown by connect() is hidden on every state change, whether the
            // device connected or disconnected.
            act.runOnUiThread(
                    () -> prgBar.setVisibility(ProgressBar.INVISIBLE)
            );

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The gatt is recorded before discovery starts, so getConnectedGatts() already
                // lists the device while its services are still being discovered.
                connectedGatts.put(device, gatt);
                gatt.discoverServices();
                synchronized (connectLock) {
                    // Wakes the connect worker waiting in connectProcessor so it can poll the next
                    // device. A failed attempt that reports only STATE_DISCONNECTED does not take
                    // this branch.
                    connectLock.notify();
                }
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Pending settings for a device that dropped are discarded, and its gatt is
                // closed, so a reconnect needs a new connectGatt.
                if (writeSettingsQueue != null) writeSettingsQueue.remove(device);
                connectedGatts.remove(device);
                gatt.close();
            }
            Integer previous = previousConnectionState.get(device);
            // The callback receives the previous state before the new one is stored. For example,
            // the first connect of a device reports previous STATE_DISCONNECTED and new
            // STATE_CONNECTED.
            Integer previousState = previous == null ? BluetoothProfile.STATE_DISCONNECTED : previous;
            bleCallback.onBleConnectionStateChange(gatt, status, newState, previousState);
            setPreviousConnectionState(device, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i("BLEHelper", "onServicesDiscovered");
            BluetoothGattService service = gatt.getService(UUID.fromString(Constants.NAME_SERVICE_UUID));
            // Reading this characteristic starts a chain. onCharacteristicRead enables the first
            // queued notification, each onDescriptorWrite enables the next, and the last one calls
            // writeNextSettings(). Each step starts only after the previous GATT operation has
            // called back. A device without this service has no chain.
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(Constants.NAME_CHARACTERISTIC_UUID));
                gatt.readCharacteristic(characteristic);
            }

            bleCallback.onBleServiceDiscovered(gatt, status);

        }

        //WRITE CALLBACK methods
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // lastCmd is updated here, when the write completes, not when write() is called, so
            // replies are matched against the last write that has finished.
            Log.i("BLEHelper", "onCharacteristicsWrite: " + characteristic.getUuid() + " status: " + status);

            lastCmd = characteristic.getValue();
            Log.i("BLEHelper", "written value: " + Arrays.toString(lastCmd));

            bleCallback.onBleWrite(gatt, characteristic, status);
        }


        //READ CALLBACK METHOD
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("BLEHelper", "onCharacteristicsRead: " + characteristic.getUuid() + " value: " + characteristic.getValue().toString());
            // With the two UUIDs queued by connect(), this read enables COMMAND_RESPONSE first.
            // The first descriptor write then enables SETTINGS_RESPONSE, and the second finds the
            // queue empty and starts the settings processor.
            Queue queue = (Queue) writeQueueDescriptorMap.get(gatt.getDevice());
            if (queue != null) {
                String uuid = (String) queue.poll();

                if (uuid != null) {
                    BluetoothGattService service = gatt.getService(UUID.fromString(Constants.SERVICE_UUID));
                    BluetoothGattCharacteristic nextCharacteristic = service.getCharacteristic((UUID.fromString(uuid)));
                    // Enabling notifications takes two steps: the local
                    // setCharacteristicNotification and a write of ENABLE_NOTIFICATION_VALUE to
                    // the standard Client Characteristic Configuration descriptor (0x2902). Only
                    // the descriptor write produces a callback, which drives the next step.
                    gatt.setCharacteristicNotification(nextCharacteristic, true);
                    BluetoothGattDescriptor descriptor = nextCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    Log.i("BLEHelper/Descriptor", "Writing to: " + gatt.getDevice() + " on characteristic: " + nextCharacteristic.getService().getUuid().toString());
                    gatt.writeDescriptor(descriptor);
                    writeQueueDescriptorMap.put(gatt.getDevice(), queue);
                }
            }

            bleCallback.onBleRead(gatt, characteristic, status);
        }

        //DESCRIPTOR WRITE CALLBACK
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each descriptor write completion takes the next queued UUID. Only one GATT operation
            // is started per callback, so the writes never overlap.
            Queue queue = (Queue) writeQueueDescriptorMap.get(gatt.getDevice());
            if (queue != null) {
                String uuid = (String) queue.poll();
                if (uuid != null) {
                    BluetoothGattService service = gatt.getService(UUID.fromString(Constants.SERVICE_UUID));
                    BluetoothGattCharacteristic nextCharacteristic = service.getCharacteristic((UUID.fromString(uuid)));
                    gatt.setCharacteristicNotification(nextCharacteristic, true);
                    BluetoothGattDescriptor nextDescriptor = nextCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    nextDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    Log.i("BLEHelper/Descriptor", "Writing to: " + gatt.getDevice() + " on characteristic: " + nextCharacteristic.getService().getUuid().toString());
                    gatt.writeDescriptor(nextDescriptor);
                    writeQueueDescriptorMap.put(gatt.getDevice(), queue);
                } else {
                    // The queue stays in the map once it is empty, so any later descriptor write
                    // for this device also reaches this branch and calls writeNextSettings()
                    // again.
                    writeNextSettings();
                }
            }
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        // LISTENING CALLBACK
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            // Get the value from the event
            Log.i("onCharacteristicChanged", "Response value: " + Arrays.toString(characteristic.getValue()));
            final byte[] value = characteristic.getValue();

            // What happens depends on what characteristic was changed.
            if (characteristic.getUuid().equals(UUID.fromString(Constants.COMMAND_RESPONSE_UUID))) {
                // Replies carry no command id, so the meaning of value depends on which command
                // was written last.
                if (Arrays.equals(lastCmd, Constants.COMMAND_START_REC)) { // last sent cmd was start rec
                    if (Arrays.equals(value, Constants.REC_RESPONSE) || Arrays.equals(value, Constants.ALREADY_REC_RESPONSE)) {
                        // The contains check keeps a device listed once, even when it answers both
                        // REC_RESPONSE and ALREADY_REC_RESPONSE over repeated starts.
                        if (!recordingList.contains(gatt.getDevice())) recordingList.add(gatt.getDevice());
                        act.runOnUiThread(() -> { // start the recording spinner animation
                            ControlFragment.recordingCircle.setVisibility(View.INVISIBLE);
                            ControlFragment.recordingSpinner.setVisibility(View.VISIBLE);

                        });
                        // savedList is keyed by the device's address.
                        if (Arrays.equals(value, Constants.ALREADY_REC_RESPONSE))
                            bleCallback.onBleCharacteristicChange(gatt, characteristic, savedList.get(gatt.getDevice().getAddress()) + " is already recording");
                        else {
                            // A null message marks a plain success. Only the "already" replies and
                            // a tag without recording pass text to the callback.
                            bleCallback.onBleCharacteristicChange(gatt, characteristic, null);
                        }
                    }
                } else if (Arrays.equals(lastCmd, Constants.COMMAND_STOP_REC)) { // last sent cmd was stop rec
                    if (Arrays.equals(value, Constants.REC_RESPONSE) || Arrays.equals(value, Constants.ALREADY_REC_RESPONSE)) {
                        recordingList.remove(gatt.getDevice());
                        // With two devices recording, stopping one removes it but leaves the list
                        // size at 1, so the spinner keeps running until the second one stops.
                        if (recordingList.size() == 0) //if recording list is empty, stop the recording animation else keep spinning while recording
                            act.runOnUiThread(() -> {
                                ControlFragment.recordingCircle.setVisibility(View.VISIBLE);
                                ControlFragment.recordingSpinner.setVisibility(View.INVISIBLE);
                            });
                        if (Arrays.equals(value, Constants.ALREADY_REC_RESPONSE))
                            bleCallback.onBleCharacteristicChange(gatt, characteristic, savedList.get(gatt.getDevice().getAddress()) + " recording has already stopped");
                        else {
                            bleCallback.onBleCharacteristicChange(gatt, characteristic, null);
                        }
                    }
                } else if (Arrays.equals(lastCmd, Constants.COMMAND_TAG)) { // last sent cmd was tag
                    // A tag reply matching neither constant produces no callback.
                    if (Arrays.equals(value, Constants.NOREC_TAG_RESPONSE))
                        bleCallback.onBleCharacteristicChange(gatt, characteristic, "Start recording to tag");
                    else if (Arrays.equals(value, Constants.TAG_RESPONSE)) {
                        bleCallback.onBleCharacteristicChange(gatt, characteristic, null);
                    }
                }
            }
            // Settings command confirmation message
            else if (characteristic.getUuid().equals(UUID.fromString(Constants.SETTINGS_RESPONSE_UUID))) {
                // lastCmd needs at least two bytes here. For example, a last write whose second
                // byte is 0x05 is confirmed only by the reply {0x02, 0x05, 0x00}.
                byte[] expectedConfirmation = new byte[]{0x02, lastCmd[1], 0x00}; // Expected reply: 0x02, the command id of the last write, 0x00
                if (Arrays.equals(expectedConfirmation, value)) {
                    // The command is recorded before the waiting settings thread is woken, so it
                    // can already see the confirmation in confirmedCmdMap when it resumes.
                    addConfirmedCmd(gatt.getDevice(), lastCmd);
                    Log.i("BLEHelper", "Should not repeat" + Arrays.toString(lastCmd));
                    mViewPagerBleCallback.onBleCharacteristicChange(gatt, characteristic, null);
                    synchronized (writeSettingsLock) {
                        writeSettingsLock.notify();
                    }
                }
            }
        }
    };


    /**
     * Does nothing when the device lacks the service, but the characteristic must exist once the
     * service does. The boolean from writeCharacteristic is ignored, and completion is seen only
     * through onCharacteristicWrite.
     */
    public static void write(BluetoothGatt gatt, String serviceUUID, String characteristicUUID, byte[] cmd) {
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
            characteristic.setValue(cmd);
            gatt.writeCharacteristic(characteristic);
        }
    }


    /**
     * Clears the device's earlier confirmations before queuing, so confirmations left from a
     * previous batch are not counted for the new settings map.
     */
    public void addToSettingsQueue(BluetoothDevice device, LinkedHashMap<String, String> settingsMap, BleCallback mViewPagerBleCallback) {
        BLEHelper.mViewPagerBleCallback = mViewPagerBleCallback;
        if (writeSettingsQueue == null) writeSettingsQueue = new LinkedHashMap<>();
        synchronized (BLEHelper.class) { confirmedCmdMap.remove(device); }   // as addConfirmedCmd
        writeSettingsQueue.put(device, settingsMap);
        writeNextSettings();
    }


    /**
     * Called from addToSettingsQueue and from the GATT descriptor callback. Each call interrupts
     * the previous processor thread and starts a new one, so only the newest thread is referenced.
     */
    public static void writeNextSettings() {
        if (processorThread != null) processorThread.interrupt();
        SettingsProcessorRunnable spr = new SettingsProcessorRunnable(act, mViewPagerBleCallback);
        processorThread = new Thread(spr);
        processorThread.start();
    }

    // Maps each camera setting to its Bluetooth command
    public static byte[] findCmd(String setting, String value) {
        // A setting name that matches no case falls through the switch and returns this empty
        // array, so callers get a zero-length command, never null.
        byte[] cmd = new byte[0];
        switch (setting) {
            case "eisSet":
                cmd = Constants.eisCmd(value);
                break;
            case "evSet":
                cmd = Constants.evCmd(value);
                break;
            case "isoSet":
                cmd = Constants.isoLimitCmd(value);
                break;
            case "wbSet":
                cmd = Constants.whiteBalanceCmd(value);
                break;
            case "shutterSet":
                cmd = Constants.shutterCmd(value);
                break;
            case "resSet":
                cmd = Constants.resolutionCmd(value);
                break;
            case "fpsSet":
                cmd = Constants.fpsCmd(value);
                break;
            case "fovSet":
                cmd = Constants.fieldOfViewCmd(value);
                break;
        }
        return cmd;
    }

    public boolean scanBluetooth() {
        // Returns false only when a scan is already flagged. It returns true even when no scanner
        // is available, and mScanning then stays true until stopScan() is called.
        if (!mScanning) {
            mScanning = true;
            scanList.clear();

            if (ScannerEnabled()) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // startScan is posted to the UI thread. mScanCallback posts its own work
                        // back to the UI thread anyway.
                        mBluetoothLeScanner.startScan(mScanCallback);
                    }
                });
            }
            return true;
        } else
            return false;
    }

    public void stopScan() {
        // The flag is cleared first, so stopScan() resets it even when no scanner can be obtained
        // and ScannerEnabled() shows its dialog.
        mScanning = false;
        if (ScannerEnabled()) {
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
        Log.i("BLEHelper", "The scanList consists of: " + scanList);
    }


    /**
     * Each call starts its own worker through connectNextDevice(). All workers share connectQueue
     * and connectLock, and a worker stops once it finds the queue empty.
     */
    public void addToConnectQueue(BluetoothDevice device, BleCallback bleCallback) {
        connectQueue.add(device);
        connectQueueCallbackMap.put(device, bleCallback);
        connectNextDevice();
    }

    private static final Runnable connectProcessor = new Runnable() {
        @Override
        public void run() {
            // A separate helper is built here, so this helper's mGattCallback and bleCallback
            // handle these connections. Constructing it also sets act again and calls enable()
            // again.
            BLEHelper bleHelper = new BLEHelper(act);
            synchronized (connectLock) {
                while (connectQueue.size() > 0) {
                    BluetoothDevice device = (BluetoothDevice) connectQueue.poll();
                    BleCallback callback = (BleCallback) connectQueueCallbackMap.get(device);
                    // connect() runs on the UI thread because it changes the progress bar's
                    // visibility.
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bleHelper.connect(device, callback);
                        }
                    });
                    try {
                        Log.i("connectProcessor", "Running on thread" + Thread.currentThread());
                        // wait() releases connectLock until the connected callback or connect()'s
                        // already-connected branch calls notify. An interrupt is only logged, and
                        // the loop goes on to the next device.
                        connectLock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Ends this HandlerThread once its queue is empty.
            Looper.myLooper().quit();
        }
    };

    /**
     * Every call creates and starts a new HandlerThread. connectProcessor quits that thread's
     * looper when its queue is empty.
     */
    public static void connectNextDevice() {
        HandlerThread handlerThread = new HandlerThread("ConnectorThread");
        handlerThread.start();
        Handler connectQueueHandler = new Handler(handlerThread.getLooper());
        connectQueueHandler.post(connectProcessor);
    }

    public void connect(BluetoothDevice bluetoothDevice, BleCallback bleCallback) {
        // The state comes from the system's GATT connection, not from connectedGatts.
        int bluetoothState = mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
        Log.i("BLEHelper", "Connecting to device:" + bluetoothDevice + " Current connection state: " + bluetoothState);

        // Only a disconnected device starts a connection. In any other state the worker is
        // notified at once so the queue keeps moving.
        if (bluetoothState == BluetoothProfile.STATE_DISCONNECTED) {
            this.bleCallback = bleCallback;
            prgBar.setVisibility(ProgressBar.VISIBLE);
            // autoConnect is false, so the system makes one direct attempt over LE, and its events
            // go to this instance's mGattCallback.
            mBluetoothGatt = bluetoothDevice.connectGatt(act, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);

            // The order matters: onCharacteristicRead enables the first entry and
            // onDescriptorWrite enables the rest. This replaces any queue left from an earlier
            // connection of the device.
            Queue queue = new LinkedList();
            queue.add(Constants.COMMAND_RESPONSE_UUID);
            queue.add(Constants.SETTINGS_RESPONSE_UUID);
            writeQueueDescriptorMap.put(bluetoothDevice, queue);
        } else {
            //Notify the ConnectProcessor to proceed with the next process
            synchronized (connectLock) {
                connectLock.notify();
            }
        }

    }

    /**
     * This and the getters below return the shared static collections themselves, so changes made
     * by callers are seen by every helper.
     */
    public ArrayList<BluetoothDevice> getScanList() {
        return scanList;
    }

    public Map<BluetoothDevice, BluetoothGatt> getConnectedGatts() {
        return connectedGatts;
    }

    /**
     * Rebuilds the device from its address and closes its gatt without calling disconnect(), then
     * returns the shared map.
     */
    public Map<BluetoothDevice, BluetoothGatt> removeConnectedGatts(String address) {
        BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (connectedGatts.containsKey(bluetoothDevice)) {
            connectedGatts.get(bluetoothDevice).close();
            connectedGatts.remove(bluetoothDevice);
        }
        return connectedGatts;
    }

    public ArrayList<BluetoothDevice> getRecordingList() {
        return recordingList;
    }

    /**
     * onCharacteristicChanged reads savedList for its "already recording" messages, so this must
     * run before such replies arrive.
     */
    public Map<String, String> refreshSavedList() {
        savedList = Wrapper.deserialize(act, "savedDevices", "savedDevicesKey");
        return savedList;
    }

    public Map<String, String> getSavedList() {
        return savedList;
    }

    public ArrayList<BluetoothDevice> getQuickSettingsChanged() {
        return quickSettingsChanged;
    }

    public boolean isScanning() {
        return mScanning;
    }

    /**
     * A device's first confirmation creates its list. Later ones are appended, duplicates
     * included, and each entry is the same array lastCmd referred to.
     */
    public static synchronized void addConfirmedCmd(BluetoothDevice device, byte[] confirmedCmd) {
        ArrayList<byte[]> arrayList = new ArrayList<>();
        if (confirmedCmdMap.containsKey(device)) arrayList = confirmedCmdMap.get(device);
        arrayList.add(confirmedCmd);
        confirmedCmdMap.put(device, arrayList);
    }

    public static void setPreviousConnectionState(BluetoothDevice device, int connectionState) {
        // Called after the callback in onConnectionStateChange, so each report sees the state from
        // the one before it.
        previousConnectionState.put(device, connectionState);
    }

    public void addQuickSettingsChanged(BluetoothDevice device) {
        // No duplicate check, so a device added twice is listed twice.
        quickSettingsChanged.add(device);
    }
}
