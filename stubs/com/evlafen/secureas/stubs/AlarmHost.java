/*
 * Stand-in for the alarm host device, which can't be had here. It offers the Bluetooth LE service
 * the app looks for, puts the written packets together into frames, checks them, answers each
 * command from its own state and sends the reply back as notifications of at most 20 bytes. One
 * host lives per Robolectric application, so every test starts with the same device.
 */
package com.evlafen.secureas.stubs;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.evlafen.secureas.util.CRCUtil;
import com.evlafen.secureas.util.DataUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class AlarmHost implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final String ADDRESS = "00:11:22:33:44:55";
    public static final String NAME = "Alarm Host";

    private static final UUID SERVICE = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    private static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PACKET = 20;

    private static final Map<Application, AlarmHost> HOSTS = new WeakHashMap<>();

    /** The host of the running application. */
    public static synchronized AlarmHost get() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmHost host = HOSTS.get(app);
        if (host == null) {
            host = new AlarmHost();
            HOSTS.put(app, host);
        }
        return host;
    }

    /** 0 disarmed, 1 at home, 2 armed. */
    public int mode = 0;
    public boolean led = false;
    /** Area to {alarm mode, type id, name as four hex digits a character}. */
    public final Map<String, String[]> sensors = new LinkedHashMap<>();
    /** Slots 1 to 5 as {type, phone}; call adds 1 and text 2 (mode 2 and UPS 1 for system). */
    public final String[][] alarmPhones = {{"3", "5550101"}, {"0", ""}, {"0", ""}, {"0", ""}, {"0", ""}};
    public final String[][] systemPhones = {{"2", "5550102"}, {"0", ""}, {"0", ""}, {"0", ""}, {"0", ""}};
    public String volume = "1";
    public String delay = "15";
    public String internalAlarm = "1";
    public String siren = "0";
    public String duration = "60";
    public String pin = "1234";
    /** While set, the host neither accepts a connection nor answers frames. */
    public boolean silent = false;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCallback appCallback;

    private AlarmHost() {
        sensors.put("01", new String[] {"0", "1", unicode("Front door")});
        sensors.put("02", new String[] {"1", "2", unicode("Hall")});
        sensors.put("03", new String[] {"2", "B", unicode("Bell")});
    }

    private static String unicode(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            sb.append(String.format("%04x", (int) c));
        }
        return sb.toString();
    }

    /** Called by Robolectric when the app connects: offers the service and accepts. */
    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        this.gatt = gatt;
        appCallback = shadow.getGattCallback();
        received.reset();
        shadow.setGattCallback(new Relay());
        if (silent) {
            return;
        }
        // The app stores the gatt only once connectGatt returns, so the connection comes later.
        main.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(ADDRESS);
            }
        });
    }

    /** Sends bytes to the app as one notification, as the device's radio would. */
    public void sendRaw(final byte[] value) {
        main.post(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(value);
                appCallback.onCharacteristicChanged(gatt, characteristic);
            }
        });
    }

    private void receive(byte[] packet) {
        received.write(packet, 0, packet.length);
        byte[] b = received.toByteArray();
        if ((b[0] & 0xFF) != 0xAA) {
            received.reset();
            return;
        }
        if (b.length < 3 || b.length < (((b[1] & 0xFF) << 8) | (b[2] & 0xFF)) + 3) {
            return;
        }
        received.reset();
        int total = (((b[1] & 0xFF) << 8) | (b[2] & 0xFF)) + 3;
        String checked = DataUtil.bytesToHex(Arrays.copyOfRange(b, 3, total - 3));
        String crc = DataUtil.bytesToHex(Arrays.copyOfRange(b, total - 3, total - 1));
        if (total < 13 || b[8] != 3 || (b[total - 1] & 0xFF) != 0x55 || !CRCUtil.getCRC16(checked).equalsIgnoreCase(crc)) {
            return;
        }
        if (!silent) {
            byte[] reply = frame(Arrays.copyOfRange(b, 3, 8), answer(new String(b, 9, total - 12, StandardCharsets.US_ASCII)));
            for (int i = 0; i < reply.length; i += PACKET) {
                sendRaw(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + PACKET)));
            }
        }
    }

    private static byte[] frame(byte[] id, String text) {
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        int length = id.length + 1 + body.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(length >> 8);
        out.write(length & 0xFF);
        out.write(id, 0, id.length);
        out.write(3);
        out.write(body, 0, body.length);
        String crc = CRCUtil.getCRC16(DataUtil.bytesToHex(id) + "03" + DataUtil.bytesToHex(body));
        out.write(Integer.parseInt(crc.substring(0, 2), 16));
        out.write(Integer.parseInt(crc.substring(2, 4), 16));
        out.write(0x55);
        return out.toByteArray();
    }

    /** The reply to one command text, computed from and changing the host's state. */
    String answer(String text) {
        String cmd = text.substring(0, 2);
        String value = text.substring(2);
        String[] sensor = value.length() >= 2 ? sensors.get(value.substring(0, 2)) : null;
        switch (cmd) {
            case "+B":
                return "+B" + mode;
            case "+A":
                mode = Integer.parseInt(value);
                return text;
            case "+P":
                led = "1".equals(value);
                return text;
            case "-P":
                return "-P" + (led ? "1" : "0");
            case "-Q":
                StringBuilder areas = new StringBuilder("-Q");
                for (String area : sensors.keySet()) {
                    areas.append(area);
                }
                return areas.toString();
            case "-T":
                return sensor == null ? "-TF" : "-T" + value + sensor[0] + sensor[1] + sensor[2];
            case "+M":
                if (sensor == null) {
                    return "+MF";
                }
                sensor[2] = value.substring(2);
                return text;
            case "+R":
                if (sensor == null) {
                    return "+RF";
                }
                sensor[0] = value.substring(2, 3);
                return text;
            case "-D":
                return "-D" + list(alarmPhones);
            case "+D":
                store(alarmPhones, value, "\\+D");
                return text;
            case "-E":
                return "-E" + list(systemPhones);
            case "+E":
                store(systemPhones, value, "\\+E");
                return text;
            case "-U":
                return "-U" + volume;
            case "+U":
                volume = value;
                return text;
            case "-H":
                return "-H" + delay;
            case "+H":
                delay = value;
                return text;
            case "-I":
                return "-I" + value + ("1".equals(value) ? internalAlarm : siren);
            case "+I":
                if (value.startsWith("1")) {
                    internalAlarm = value.substring(1);
                } else {
                    siren = value.substring(1);
                }
                return text;
            case "-J":
                return "-J" + duration;
            case "+J":
                duration = value;
                return text;
            case "+N":
                if (value.length() == 9 && value.substring(1, 5).equals(pin)) {
                    pin = value.substring(5);
                    return "+N1";
                }
                return "+NF";
            default:
                return cmd + "F";
        }
    }

    /** Entries "<order><type><phone>" joined by ",", with one trailing ",". */
    private static String list(String[][] phones) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phones.length; i++) {
            sb.append(i + 1).append(phones[i][0]).append(phones[i][1]).append(',');
        }
        return sb.toString();
    }

    private static void store(String[][] phones, String value, String separator) {
        for (String entry : value.split(separator)) {
            int slot = Integer.parseInt(entry.substring(0, 1)) - 1;
            phones[slot] = new String[] {entry.substring(1, 2), entry.substring(2)};
        }
    }

    /** Hands each GATT callback to the app on the main looper, and takes in the written packets. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    appCallback.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    appCallback.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor descriptor, final int status) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    appCallback.onDescriptorWrite(g, descriptor, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            byte[] packet = c.getValue().clone();
            main.post(new Runnable() {
                @Override
                public void run() {
                    appCallback.onCharacteristicWrite(g, c, status);
                }
            });
            receive(packet);
        }
    }
}
