// Stand-in for the Bluetooth LE cameras (a device, not rebuilt), played through Robolectric's shadows.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.valvino.bluetoothremote.ui.helpers.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth LE cameras, a device that is not rebuilt here. It plays the cameras,
 * and nearby devices that are no camera, through Robolectric's Bluetooth shadows, so that the app's
 * BLEHelper runs unchanged against them. The devices come from stubs/cameras.txt, or from the file
 * that the system property "cameras" names. Everything it reports reaches the app on the main
 * looper, after the call that caused it has returned, as a phone's Bluetooth stack does.
 */
public class Cameras {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int GATT_ERROR = 133, PEER_TERMINATED = 19;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** The listed devices by address, in the file's order. */
    public final Map<String, Camera> devices = new LinkedHashMap<>();

    /** Puts the listed devices in range of this phone, with Bluetooth on. */
    public static Cameras install() throws IOException {
        return new Cameras(System.getProperty("cameras", "stubs/cameras.txt"));
    }

    private Cameras(String file) throws IOException {
        shadowOf(adapter).setEnabled(true);
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] field = line.split(",", -1);
            BluetoothDevice device = adapter.getRemoteDevice(field[0].trim());
            shadowOf(device).setName(field[1].trim());
            String name = field.length > 2 ? field[2].trim() : "";
            Camera camera = new Camera(device, name.isEmpty() ? null : name,
                    !(field.length > 3 && field[3].trim().equals("unconfirmed")));
            shadowOf(device).setGattConnectionInterceptor(camera::link);
            devices.put(device.getAddress(), camera);
        }
        main.postDelayed(this::advertise, 1000);
    }

    /** Each listed device advertises once a second to every scan that is running. */
    private void advertise() {
        if (adapter.getBluetoothLeScanner() != null) {
            for (ScanCallback scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())) {
                for (Camera camera : devices.values()) {
                    // Every result here has a fixed signal strength of -60 and no scan record,
                    // where a real advertisement reports a measured signal strength and the
                    // advertised data parsed into a ScanRecord.
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            new ScanResult(camera.device, null, -60, SystemClock.elapsedRealtimeNanos()));
                }
            }
        }
        main.postDelayed(this::advertise, 1000);
    }

    /** Keeps BluetoothManager's GATT connection state: the linked cameras are connected. */
    private void updateConnectionStates() {
        ShadowBluetoothManager.reset();
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        for (Camera camera : devices.values()) {
            if (camera.gatt != null) shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, camera.device);
        }
    }

    /** One listed device: a camera when it has a camera name. */
    public class Camera {
        public final BluetoothDevice device;
        public final String cameraName;
        public final boolean confirmsSettings;
        public boolean recording;
        /** The settings it keeps: setting id to value. */
        public final Map<Byte, Byte> settings = new HashMap<>();
        /** The open link, null while not connected. */
        public BluetoothGatt gatt;

        Camera(BluetoothDevice device, String cameraName, boolean confirmsSettings) {
            this.device = device;
            this.cameraName = cameraName;
            this.confirmsSettings = confirmsSettings;
        }

        /** The app's connectGatt: a camera links with its services, any other device fails. */
        private void link(BluetoothGatt newGatt) {
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            BluetoothGattCallback app = shadow.getGattCallback();
            if (cameraName == null) {
                // This and every later callback is posted to the main looper, whereas Android
                // calls a BluetoothGattCallback on a binder thread unless connectGatt was given a
                // Handler, so the app's callbacks never race its UI thread here.
                main.post(() -> app.onConnectionStateChange(newGatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED));
                return;
            }
            BluetoothGattService nameService = new BluetoothGattService(UUID.fromString(Constants.NAME_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(UUID.fromString(Constants.NAME_CHARACTERISTIC_UUID),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            name.setValue(cameraName.getBytes(StandardCharsets.UTF_8));
            nameService.addCharacteristic(name);
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(Constants.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String uuid : new String[]{Constants.COMMAND_UUID, Constants.SETTINGS_UUID}) {
                service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(uuid),
                        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            }
            for (String uuid : new String[]{Constants.COMMAND_RESPONSE_UUID, Constants.SETTINGS_RESPONSE_UUID}) {
                BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                response.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(response);
                shadow.allowCharacteristicNotification(response);
            }
            shadow.addDiscoverableService(nameService);
            shadow.addDiscoverableService(service);
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                    app.onCharacteristicRead(g, characteristic, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    app.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                    app.onCharacteristicChanged(g, characteristic);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                    app.onCharacteristicWrite(g, characteristic, status);
                    byte[] cmd = characteristic.getValue().clone();
                    UUID uuid = characteristic.getUuid();
                    main.post(() -> answer(app, uuid, cmd));
                }
            });
            main.post(() -> {
                gatt = newGatt;
                updateConnectionStates();
                shadow.notifyConnection(device.getAddress());
            });
        }

        /** The camera's rules for a command written to it. */
        private void answer(BluetoothGattCallback app, UUID uuid, byte[] cmd) {
            // Only the commands listed below get an answer; a write of anything else to either
            // characteristic is taken silently, with no notification back.
            if (gatt == null) return;
            if (uuid.equals(UUID.fromString(Constants.COMMAND_UUID))) {
                if (Arrays.equals(cmd, Constants.COMMAND_SLEEP)) {
                    BluetoothGatt dropped = gatt;
                    gatt = null;
                    recording = false;
                    updateConnectionStates();
                    app.onConnectionStateChange(dropped, PEER_TERMINATED, BluetoothProfile.STATE_DISCONNECTED);
                } else if (Arrays.equals(cmd, Constants.COMMAND_START_REC) || Arrays.equals(cmd, Constants.COMMAND_STOP_REC)) {
                    boolean start = Arrays.equals(cmd, Constants.COMMAND_START_REC);
                    notify(app, Constants.COMMAND_RESPONSE_UUID, new byte[]{2, 1, (byte) (recording == start ? 2 : 0)});
                    recording = start;
                } else if (Arrays.equals(cmd, Constants.COMMAND_TAG)) {
                    notify(app, Constants.COMMAND_RESPONSE_UUID, new byte[]{2, 0x18, (byte) (recording ? 0 : 1)});
                }
            } else if (uuid.equals(UUID.fromString(Constants.SETTINGS_UUID)) && cmd.length == 4 && cmd[0] == 3 && cmd[2] == 1) {
                settings.put(cmd[1], cmd[3]);
                if (confirmsSettings) notify(app, Constants.SETTINGS_RESPONSE_UUID, new byte[]{2, cmd[1], 0});
            }
        }

        /** A notification, sent only once the app has enabled it in the characteristic's 0x2902 descriptor. */
        private void notify(BluetoothGattCallback app, String uuid, byte[] value) {
            BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(Constants.SERVICE_UUID)).getCharacteristic(UUID.fromString(uuid));
            if (Arrays.equals(characteristic.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic);
            }
        }
    }
}
