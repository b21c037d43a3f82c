/*
 * Holds the identifiers and byte sequences used to talk to a Bluetooth LE device: service and
 * characteristic UUID strings, fixed command payloads, expected response payloads, and builders
 * that turn a setting label picked in the UI into a four-byte settings command. Each builder fills
 * a private lookup map from label to byte and appends the looked-up byte to a fixed three-byte
 * prefix. The second byte of each builder's prefix equals the second byte of the matching response
 * constant, for example 11 (0x0B) in whiteBalanceCmd and WB_RESPONSE.
 */
package com.valvino.bluetoothremote.ui.helpers;

import java.util.HashMap;

public class Constants {
    /**
     * UUIDs are kept as text, and callers pass them as strings, as SettingsProcessorRunnable does
     * with SERVICE_UUID and SETTINGS_UUID.
     */
    public static final String SERVICE_UUID = "0000fea6-0000-1000-8000-00805f9b34fb";
    public static final String NAME_SERVICE_UUID = "b5f90001-aa8d-11e3-9046-0002a5d5c51b";
    public static final String NAME_CHARACTERISTIC_UUID = "b5f90002-aa8d-11e3-9046-0002a5d5c51b";
    public static final String COMMAND_RESPONSE_UUID = "b5f90073-aa8d-11e3-9046-0002a5d5c51b";
    public static final String COMMAND_UUID = "b5f90072-aa8d-11e3-9046-0002a5d5c51b";
    public static final String SETTINGS_UUID = "b5f90074-aa8d-11e3-9046-0002a5d5c51b";
    public static final String SETTINGS_RESPONSE_UUID = "b5f90075-aa8d-11e3-9046-0002a5d5c51b";
    /**
     * Each constant is a separate array instance, so replies must be compared with Arrays.equals
     * rather than ==. The arrays themselves stay mutable, so writing into one changes it for every
     * user.
     */
    public static final byte[] REC_RESPONSE = new byte[]{(byte) 0x02, (byte) 0x01, (byte) 0x00}; // 02 01 00
    public static final byte[] ALREADY_REC_RESPONSE = new byte[]{(byte) 0x02, (byte) 0x01, (byte) 0x02}; // 02 01 02
    public static final byte[] COMMAND_START_REC = new byte[]{(byte) 0x03, (byte) 0x01, (byte) 0x01, (byte) 0x01}; // 03 01 01 01
    public static final byte[] COMMAND_STOP_REC = new byte[]{(byte) 0x03, (byte) 0x01, (byte) 0x01, (byte) 0x00}; // 03 01 01 00
    public static final byte[] COMMAND_POWER_OFF = new byte[]{(byte) 0x01, (byte) 0x04};
    public static final byte[] COMMAND_SLEEP = new byte[]{(byte) 0x01, (byte) 0x05};
    public static final byte[] COMMAND_TAG = new byte[]{(byte) 0x01, (byte) 0x18}; // 01 18
    public static final byte[] NOREC_TAG_RESPONSE = new byte[]{(byte) 0x02, (byte) 0x18, (byte) 0x01}; // 02 18 01
    public static final byte[] TAG_RESPONSE = new byte[]{(byte) 0x02, (byte) 0x18, (byte) 0x00}; // 02 18 00
    public static final byte[] WB_RESPONSE = new byte[]{(byte) 0x02, (byte) 0x0B, (byte) 0x00}; // 02 0B 00
    public static final byte[] ISO_RESPONSE = new byte[]{(byte) 0x02, (byte) 0x0D, (byte) 0x00}; // 02 0D 00
    public static final byte[] FPS_RESPONSE = new byte[]{(byte) 0x02, (byte) 0x03, (byte) 0x00}; // 02 03 00
    public static final byte[] FOV_RESPONSE = new byte[]{(byte) 0x02, (byte) 0x04, (byte) 0x00}; // 02 04 00
    public static final byte[] RES_RESPONSE = new byte[]{(byte) 0x02, (byte) 0x02, (byte) 0x00}; // 02 02 00
    public static final byte[] SHUTTER_RESPONSE = new byte[]{(byte) 0x02, (byte) 0x49, (byte) 0x00}; // 02 49 00
    public static final byte[] EV_RESPONSE = new byte[]{(byte) 0x02, (byte) 0x0F, (byte) 0x00}; // 02 0F 00
    public static final byte[] EIS_RESPONSE = new byte[]{(byte) 0x02, (byte) 0x4E, (byte) 0x00}; // 02 4E 00
    /**
     * These lookup tables are shared by all callers of the builders below. They start empty and
     * are filled only when the matching builder runs.
     */
    private static final HashMap<String, Byte> whiteBalance = new HashMap<>();
    private static final HashMap<String, Byte> isoLimit = new HashMap<>();
    private static final HashMap<String, Byte> fps = new HashMap<>();
    private static final HashMap<String, Byte> fieldOfView = new HashMap<>();
    private static final HashMap<String, Byte> resolution = new HashMap<>();
    private static final HashMap<String, Byte> shutter = new HashMap<>();
    private static final HashMap<String, Byte> ev = new HashMap<>();
    private static final HashMap<String, Byte> eis = new HashMap<>();

    /**
     * Each call puts the same eight entries again, which leaves the map unchanged after the first
     * call. Keys are exact, case-sensitive labels. A label that is not in the table, such as
     * "auto", makes get return null, and unboxing that null into the byte array throws
     * NullPointerException. For example, "5500k" gives {3, 11, 1, 2}.
     */
    public static byte[] whiteBalanceCmd(String whiteBalanceString) {
        whiteBalance.put("Auto", (byte) 0);
        whiteBalance.put("3000k", (byte) 1);
        whiteBalance.put("5500k", (byte) 2);
        whiteBalance.put("6500k", (byte) 3);
        whiteBalance.put("Native", (byte) 4);
        whiteBalance.put("4000k", (byte) 5);
        whiteBalance.put("4800k", (byte) 6);
        whiteBalance.put("6000k", (byte) 7);
        return new byte[]{(byte) 3, (byte) 11, (byte) 1, whiteBalance.get(whiteBalanceString)};
    }

    /**
     * The bytes are not in ISO order and skip 5 and 6; for example, "800" gives {3, 13, 1, 4}.
     */
    public static byte[] isoLimitCmd(String isoLimitString) {
        isoLimit.put("6400", (byte) 0);
        isoLimit.put("1600", (byte) 1);
        isoLimit.put("400", (byte) 2);
        isoLimit.put("3200", (byte) 3);
        isoLimit.put("800", (byte) 4);
        isoLimit.put("200", (byte) 7);
        isoLimit.put("100", (byte) 8);
        return new byte[]{(byte) 3, (byte) 13, (byte) 1, isoLimit.get(isoLimitString)};
    }

    /**
     * Higher frame rates map to lower bytes: "60" gives {3, 3, 1, 5}. Labels such as "25" or "50"
     * are absent and throw.
     */
    public static byte[] fpsCmd(String fpsString) {
        fps.put("24", (byte) 9);
        fps.put("30", (byte) 8);
        fps.put("60", (byte) 5);
        fps.put("120", (byte) 1);
        fps.put("240", (byte) 0);
        return new byte[]{(byte) 3, (byte) 3, (byte) 1, fps.get(fpsString)};
    }

    public static byte[] fieldOfViewCmd(String fieldOfViewString) {
        fieldOfView.put("Wide", (byte) 0);
        fieldOfView.put("Medium", (byte) 1);
        fieldOfView.put("Narrow", (byte) 2);
        fieldOfView.put("Super", (byte) 3);
        fieldOfView.put("Linear", (byte) 4);
        return new byte[]{(byte) 3, (byte) 4, (byte) 1, fieldOfView.get(fieldOfViewString)};
    }

    /**
     * Labels carry the aspect-ratio suffix after a single space, so "4k 4:3" gives {3, 2, 1, 18}
     * while "4k" gives {3, 2, 1, 1}.
     */
    public static byte[] resolutionCmd(String resolutionString) {
        resolution.put("5k", (byte) 24);
        resolution.put("4k", (byte) 1);
        resolution.put("4k 4:3", (byte) 18);
        resolution.put("2.7k", (byte) 4);
        resolution.put("2.7k 4:3", (byte) 6);
        resolution.put("1440p", (byte) 7);
        resolution.put("1080p", (byte) 9);
        resolution.put("720p", (byte) 12);
        return new byte[]{(byte) 3, (byte) 2, (byte) 1, resolution.get(resolutionString)};
    }

    /**
     * The prefix byte 73 is 0x49, which matches SHUTTER_RESPONSE; "1/120" gives {3, 73, 1, 13}.
     */
    public static byte[] shutterCmd(String shutterString) {
        shutter.put("Auto", (byte) 0);
        shutter.put("1/48", (byte) 6);
        shutter.put("1/60", (byte) 8);
        shutter.put("1/120", (byte) 13);
        shutter.put("1/240", (byte) 18);
        shutter.put("1/480", (byte) 22);
        return new byte[]{(byte) 3, (byte) 73, (byte) 1, shutter.get(shutterString)};
    }

    /**
     * Positive values need the leading plus sign, so "+1" gives {3, 15, 1, 2}, while "1" is not a
     * key and throws.
     */
    public static byte[] evCmd(String evString) {
        ev.put("+2", (byte) 0);
        ev.put("+1.5", (byte) 1);
        ev.put("+1", (byte) 2);
        ev.put("+0.5", (byte) 3);
        ev.put("0", (byte) 4);
        ev.put("-0.5", (byte) 5);
        ev.put("-1", (byte) 6);
        ev.put("-1.5", (byte) 7);
        ev.put("-2", (byte) 8);
        return new byte[]{(byte) 3, (byte) 15, (byte) 1, ev.get(evString)};
    }

    /**
     * Only "On" and "Off" are accepted; "On" gives {3, 78, 1, 1}.
     */
    public static byte[] eisCmd(String eisString) {
        eis.put("On", (byte) 1);
        eis.put("Off", (byte) 0);
        return new byte[]{(byte) 3, (byte) 78, (byte) 1, eis.get(eisString)};
    }
}
