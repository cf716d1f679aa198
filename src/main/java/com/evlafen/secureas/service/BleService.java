/*
 * Keeps one GATT link to the current user's device and runs request-and-reply exchanges over a
 * single characteristic, reporting each step to the rest of the app through broadcasts. Start
 * commands either connect or send a command. connect() opens GATT after a delay, and the callback
 * then discovers the service, enables notifications and marks the app connected, while every
 * failure path goes through connectEnd(false), which closes the link. changeData() splits a
 * command into packets and writes them one per write callback, and onCharacteristicChanged()
 * rebuilds the reply across notifications until the frame length is reached. Two handler timeouts
 * bound the connect and the exchange, and the callbacks share their state through the service's
 * fields.
 */
package com.evlafen.secureas.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evlafen.secureas.ASApplication;
import com.evlafen.secureas.Constants;
import com.evlafen.secureas.R;
import com.evlafen.secureas.model.CMD;
import com.evlafen.secureas.tool.BleHandler;
import com.evlafen.secureas.tool.ToastHandler;
import com.evlafen.secureas.util.DataUtil;
import com.evlafen.secureas.util.LogUtil;

import java.util.List;
import java.util.UUID;

public class BleService extends Service {
    private static final String TAG = "BleService";

    /**
     * SERVICE and CHARACTERISTIC are built on the Bluetooth base UUID. DESCRIPTOR is the standard
     * Client Characteristic Configuration descriptor (0x2902), which is written to turn
     * notifications on.
     */
    private static final String SERVICE = "0000fee0-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "0000fee1-0000-1000-8000-00805f9b34fb";
    private static final String DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * 连接超时10s取消连接
     */
    private static final int TIME_OUT = 10000;
    /**
     * 连接藍牙
     */
    public static final String ACTION_CONNECT = "com.carener.jas.service.BleService.ACTION_CONNECT";
    /**
     * 修改设备数据
     */
    public static final String ACTION_CHANGE_DATA = "com.carener.jas.service.BleService.ACTION_CHANGE_DATA";

    /**
     * Created when the service object is built, so it posts to that thread's looper. It carries
     * the connect delay and both timeouts, and onDestroy clears all of them through it.
     */
    private Handler bleHandler = new Handler();
    /**
     * 蓝牙适配器
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    /**
     * The one characteristic used both for writes and for notifications. It is set only after
     * service discovery succeeds, so changeData() depends on a completed connect.
     */
    private BluetoothGattCharacteristic nwCharacteristic;

    private ASApplication app;
    private String cmd;
    /**
     * Packets of the command being sent. index is the position of the last packet written, and
     * onCharacteristicWrite advances it.
     */
    private List<byte[]> values = null;
    private int index = 0;
    /**
     * Expected reply length in hex characters, where 0 means the next notification starts a new
     * frame. changeData holds the hex text of the reply gathered so far.
     */
    private int dataLength = 0;
    private String changeData = "";


    public BleService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        app = (ASApplication)getApplication();
        super.onCreate();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bleBroadcastReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system can restart the service with a null intent. The action then
        // stays null and neither branch below runs.
        final String action = intent == null ? null : intent.getAction();

        // A missing adapter still enters this branch, so connect() can show the unsupported hint
        // and stop the service.
        if(bluetoothAdapter == null || bluetoothAdapter.isEnabled()) {
            if(ACTION_CONNECT.equalsIgnoreCase(action)) {
                if (!app.isConnect()) {
                    connect();
                }
            } else if(ACTION_CHANGE_DATA.equalsIgnoreCase(action)) {
                // cmd has to be stored before changeData(), which prefixes it to the data, and
                // changeDataFail() also reads it. Without a link the data is not kept: only a
                // connect is started.
                if (app.isConnect()) {
                    cmd = intent.getStringExtra(Constants.extra_cmd);
                    changeData(intent.getStringExtra(Constants.extra_data));
                } else {
                    connect();
                }
            }
        } else {
            sendBroadcast(new Intent(BLE_STATUS_OFF));
        }

        return START_STICKY;
    }

    private BroadcastReceiver bleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Turning the adapter on reconnects without a new start command. Turning it off closes
            // the GATT client and broadcasts a disconnect.
            if(intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                final int blueState = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);

                if(blueState == BluetoothAdapter.STATE_ON) {

                    connect();

                } else if(blueState == BluetoothAdapter.STATE_OFF) {

                    disconnect();

                    connectEnd(false);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so that case is ignored.
        try {
            unregisterReceiver(bleBroadcastReceiver);
        } catch (IllegalArgumentException ignored) {

        }
        super.onDestroy();

        // Drops any pending connect and both timeouts, so none of them runs after the service is
        // gone.
        bleHandler.removeCallbacksAndMessages(null);
        disconnect();
    }

    private void connect() {

        if(bluetoothAdapter == null) {
            ToastHandler.show(getApplicationContext(), R.string.not_supported_sdk_hint);

            stopSelf();
        } else {

            final BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(app.getCurrentUser().getMac());

            if(bluetoothDevice == null) {
                ToastHandler.show(getApplicationContext(), R.string.not_supported_ble_hint);

                stopSelf();
            } else {

                sendBroadcast(new Intent(BLE_STATUS_START_CONNECT));

                // The connect runs after Constants.ble_connect_delayed, and the 10 s timeout is
                // armed inside it, so the delay does not count against the timeout. Any earlier
                // client is closed first so only one stays open. autoConnect false asks for a
                // direct connect.
                bleHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        bleHandler.postDelayed(connectTimeoutRunnable, TIME_OUT);
                        if(bluetoothGatt != null) {
                            bluetoothGatt.close();
                        }
                        bluetoothGatt = bluetoothDevice.connectGatt(BleService.this, false, bluetoothGattCallback);
                    }
                }, Constants.ble_connect_delayed);

            }
        }
    }

    private void disconnect() {

        // close() releases the client instead of only disconnecting it. Setting the field to null
        // lets connect() see that there is nothing left to close.
        if(bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }

        app.setConnect(false);
    }


    /**
     * 連接逾時取消連接
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            connectEnd(false);
        }
    };

    private Runnable changeTimeoutRunnable = new Runnable() {
        @Override
        public void run() {

            changeDataFail();
        }
    };

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Only a successful connect goes on to discovery. A non-success status or a clean
            // disconnect tears the connection down.
            if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt.discoverServices();

            } else {
               connectEnd(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);

            if(status == BluetoothGatt.GATT_SUCCESS) {
                final BluetoothGattService bluetoothGattService = gatt.getService(UUID.fromString(SERVICE));
                if(bluetoothGattService != null) {

                    nwCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(CHARACTERISTIC));

                    if(nwCharacteristic != null) {

                        // The connection is reported right after the descriptor write is queued,
                        // without waiting for that write to complete.
                        openNotification();

                        connectEnd(true);

                    } else {
                        // cancel connect
                        connectEnd(false);
                    }

                } else {
                    // cancel connect
                    connectEnd(false);
                }

            } else {
                // cancel connect
                connectEnd(false);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Each successful write sends the next packet, so only one write is outstanding at a
            // time. After the last packet nothing more is written and the exchange waits for a
            // notification. A failed write ends the exchange as a failure at once.
            if(status == BluetoothGatt.GATT_SUCCESS) {

                LogUtil.d(TAG, "Write data:" + DataUtil.bytesToHex(characteristic.getValue()));
                // write the next packet, if any
                index++;
                if(index < values.size()) {
                    characteristic.setValue(values.get(index));
                    bluetoothGatt.writeCharacteristic(characteristic);

                }

            } else {
                changeDataFail();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            final String result = DataUtil.bytesToHex(characteristic.getValue());

            LogUtil.d(TAG, "Changed data:" + result);

            if(TextUtils.isEmpty(result)) {
                changeDataFail();
            } else {

                String value = result;
                // When the hex text opens with a doubled head byte, one "aa" is dropped so the
                // frame starts at the second one.
                if(value.startsWith("aaaa") || value.startsWith("AAAA")) {
                    value = value.substring(2);
                }

                // count is the number of "aa" occurrences. When the first packet of a frame holds
                // more than one, the frame starts at the first.
                int count = value.split("aa").length-1;
                if(count > 1 && dataLength == 0) {
                    final int start = value.indexOf("aa");
                    if(start >= 0) {
                        value = value.substring(start);
                    }
                }

                // On the first packet of a frame, characters 2 to 6 are the two length bytes. For
                // example, "aa000f..." gives 0x000f = 15, plus 3 for the head and the two length
                // bytes = 18 bytes, doubled to 36 hex characters. A header that is too short or is
                // not hex fails the exchange.
                if(dataLength == 0) {
                    if(value.length() < 6) {
                        changeData = "";
                        changeDataFail();
                        return;
                    }
                    try {
                        dataLength = Integer.parseInt(value.substring(2, 6), 16) + 3;
                    } catch (NumberFormatException e) {
                        dataLength = 0;
                        changeData = "";
                        changeDataFail();
                        return;
                    }
                    dataLength = dataLength * 2;
                }

                // Later packets are appended whole, with no header parsing.
                changeData += value;

                // A frame is complete once it reaches both the expected length and 24 characters
                // (12 bytes). If byte 11 (characters 22 to 24), read as ASCII, is "F", the
                // exchange fails. Otherwise the payload runs from character 18 to the last 6. This
                // drops the 9 leading bytes (head, length, 5-byte id, command) and the 3 trailing
                // bytes (CRC, end) of the BleHandler layout, so a 36-character frame yields
                // characters 18 to 30.
                if(changeData.length() >= dataLength && changeData.length() >= 24) {

                    if(DataUtil.hexToAscii(changeData.substring(22, 24)).equalsIgnoreCase("F")) {
                        changeDataFail();
                    } else {
                        String data = DataUtil.hexToAscii(changeData.substring(18, changeData.length()-6));

                        LogUtil.d(TAG, "Result:" + data);

                        changeDataSuccess(data);
                    }

                    // Resets the state so the next notification starts a new frame.
                    dataLength = 0;
                    changeData = "";
                }
            }
        }
    };

    /**
     * Cancels the connect timeout on both paths. Success sets the app flag and broadcasts. Failure
     * broadcasts and closes the client.
     */
    private void connectEnd(boolean isConnected) {
        bleHandler.removeCallbacks(connectTimeoutRunnable);

        if(isConnected) {

            app.setConnect(true);

            sendBroadcast(new Intent(BLE_STATUS_CONNECTED));

        } else {
            // cancel connect
            sendBroadcast(new Intent(BLE_STATUS_DISCONNECT));

            disconnect();
        }
    }

    /**
     * Enabling the notification locally only routes it to the callback. The descriptor write is
     * what tells the device to send notifications.
     */
    private void openNotification() {

        bluetoothGatt.setCharacteristicNotification(nwCharacteristic, true);
        final BluetoothGattDescriptor descriptor = nwCharacteristic.getDescriptor(UUID.fromString(DESCRIPTOR));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Clears what is left of any earlier reply so it cannot mix into this one. The timeout is
     * posted before the first write, so it also covers a write that never completes.
     */
    private void changeData(String data) {

        index = 0;
        dataLength = 0;
        changeData = "";

        values = BleHandler.getInstance(this).getCharacteristicValue(cmd + data);

        nwCharacteristic.setValue(values.get(index));

        bleHandler.postDelayed(changeTimeoutRunnable, Constants.ble_change_timeout);
        bluetoothGatt.writeCharacteristic(nwCharacteristic);
    }


    private void changeDataSuccess(String result) {
        bleHandler.removeCallbacks(changeTimeoutRunnable);

        Intent intent = new Intent(BLE_CHANGE_DATA_SUCCESS);
        intent.putExtra(Constants.extra_result, result);
        sendBroadcast(intent);

    }

    /**
     * A failure while cmd is CMD.set_internal_external sends no broadcast, but the timeout is
     * still cancelled.
     */
    private void changeDataFail() {
        bleHandler.removeCallbacks(changeTimeoutRunnable);

        if(!CMD.set_internal_external.equalsIgnoreCase(cmd)) {
            sendBroadcast(new Intent(BLE_CHANGE_DATA_FAIL));
        }
    }

    /**
     * Broadcast actions that report adapter, link and exchange status. BLE_CHANGE_DATA_SUCCESS
     * carries the decoded payload in Constants.extra_result.
     */
    public static final String BLE_STATUS_OFF = "com.carener.jas.service.BleService.BLE_STATUS_OFF";
    public static final String BLE_STATUS_START_CONNECT = "com.carener.jas.service.BleService.BLE_STATUS_START_CONNECT";
    public static final String BLE_STATUS_CONNECTED = "com.carener.jas.service.BleService.BLE_STATUS_CONNECTED";
    public static final String BLE_STATUS_DISCONNECT = "com.carener.jas.service.BleService.BLE_STATUS_DISCONNECT";
    public static final String BLE_CHANGE_DATA_SUCCESS = "com.carener.jas.service.BleService.BLE_CHANGE_DATA_SUCCESS";
    public static final String BLE_CHANGE_DATA_FAIL = "com.carener.jas.service.BleService.BLE_CHANGE_DATA_FAIL";
}
