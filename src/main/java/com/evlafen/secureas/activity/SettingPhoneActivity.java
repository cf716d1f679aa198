/*
 * Screen where the user enters a phone number, picks a nearby Bluetooth LE device and, once it
 * connects, moves on to the PIN change screen. Pressing done with a non-empty number, or pressing
 * skip, starts an LE scan and opens a dialog that lists the devices found. Scan hits flow through
 * leScanCallback into refreshDevice, which fills the list the dialog's adapter shows. Picking a
 * device stores a User keyed by its address and asks the app to connect. Connection progress
 * arrives as BleService broadcasts, handled only between onResume and onPause. A connected
 * broadcast opens ChangePinActivity, and an OK result from it closes this screen with OK too.
 */
package com.evlafen.secureas.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlafen.secureas.BaseActivity;
import com.evlafen.secureas.Constants;
import com.evlafen.secureas.R;
import com.evlafen.secureas.adapter.BleDeviceAdapter;
import com.evlafen.secureas.model.User;
import com.evlafen.secureas.service.BleService;
import com.evlafen.secureas.tool.ToastHandler;
import com.evlafen.secureas.widget.ClearEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * @desc 设置电话页面
 */
public class SettingPhoneActivity extends BaseActivity implements View.OnClickListener,
                                                                  BaseActivity.BleChangeListener
{
    private static final int REQUEST_CODE_CHANGE_PIN = 1000;

    private ClearEditText phoneEditText;

    /**
     * Read from the edit box on done and sent as the phone extra to ChangePinActivity. Skip does
     * not set it, so it stays null unless done was pressed earlier.
     */
    private String phone;

    // 蓝牙搜索
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            // Every scan hit goes here, including repeated reports of the same device;
            // refreshDevice drops the duplicates.
            refreshDevice(device);
        }
    };

    /**
     * True while an LE scan runs; it stops startSearch from starting a second scan and stopSearch
     * from stopping one that is not running.
     */
    private boolean isScan = false;

    private Handler mainHandler = new Handler();

    /**
     * Devices found in the current scan. Each time the device dialog opens this is replaced with
     * an empty list, and item clicks index into it by position.
     */
    private List<BluetoothDevice> devices;

    private BleDeviceAdapter bleDeviceAdapter;

    private AlertDialog deviceDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_phone);

        setBleChangeListener(this);

        this.phoneEditText = findViewById(R.id.setting_phone_edtTxt);
        findViewById(R.id.setting_phone_done_btn).setOnClickListener(this);
        findViewById(R.id.setting_phone_skip_btn).setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The receiver is registered here and unregistered in onPause, so BLE status broadcasts
        // are only handled while the screen is in the foreground.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleService.BLE_STATUS_OFF);
        intentFilter.addAction(BleService.BLE_STATUS_START_CONNECT);
        intentFilter.addAction(BleService.BLE_STATUS_CONNECTED);
        intentFilter.addAction(BleService.BLE_STATUS_DISCONNECT);
        // From API 33 a flag is passed, and RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
        // out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.spBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(this.spBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.setting_phone_done_btn:
                this.phone = this.phoneEditText.getText().toString();
                // An empty number blocks the scan with a toast, while skip below scans without
                // reading the box.
                if (TextUtils.isEmpty(this.phone))
                {
                    ToastHandler.show(this, R.string.phone_empty);
                }
                else
                {
                    startSearch();
                }

                break;
            case R.id.setting_phone_skip_btn:
                startSearch();

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from ChangePinActivity closes this screen; any other result leaves the
        // user here to pick a device again.
        if (requestCode == REQUEST_CODE_CHANGE_PIN)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        stopSearch();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // and that case is ignored.
        try
        {
            unregisterReceiver(this.spBroadcastReceiver);
        }
        catch (IllegalArgumentException e)
        {
        }
    }

    @Override
    public void bleStateOn()
    {

    }

    @Override
    public void bleStateOff()
    {

    }

    private void startSearch()
    {
        // When getOnBluetoothAdapter returns null, nothing is scanned and no dialog opens.
        if (getOnBluetoothAdapter() == null)
        {
            return;
        }

        if (!this.isScan)
        {
            // Schedules stopSearch after Constants.ble_search_time milliseconds, so a scan ends by
            // itself even if the dialog stays open.
            this.mainHandler.postDelayed(this.timeoutRunnable, Constants.ble_search_time);

            getOnBluetoothAdapter().startLeScan(this.leScanCallback);
            this.isScan = true;

            showDeviceListDialog();
        }
    }

    private void stopSearch()
    {
        // Removed before the null check, so a pending timeout is cancelled even when no adapter is
        // available.
        this.mainHandler.removeCallbacks(this.timeoutRunnable);

        if (getOnBluetoothAdapter() == null)
        {
            return;
        }

        if (this.isScan)
        {
            getOnBluetoothAdapter().stopLeScan(this.leScanCallback);
            this.isScan = false;
        }
    }

    private Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            stopSearch();
        }
    };

    private void showDeviceListDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.device_list_title);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_device_list_layout, null);
        builder.setView(dialogView);
        // Cancel has no handler of its own; closing the dialog fires the dismiss listener below,
        // which stops the scan.
        builder.setNegativeButton(R.string.cancel, null);
        ListView deviceListView = dialogView.findViewById(R.id.dialog_device_list_listView);

        // The adapter shares this list, and refreshDevice adds to it and hands it back to the
        // adapter.
        this.devices = new ArrayList<>();
        this.bleDeviceAdapter = new BleDeviceAdapter(this, this.devices);
        deviceListView.setAdapter(this.bleDeviceAdapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // 停止遍历蓝牙
                if (deviceDialog != null && deviceDialog.isShowing())
                {
                    deviceDialog.dismiss();
                }

                // The chosen device's address becomes the current User before the app starts
                // connecting; the outcome comes back as BleService broadcasts.
                app.setCurrentUser(new User(devices.get(position).getAddress()));
                app.startBleConnect();
            }
        });
        this.deviceDialog = builder.create();
        this.deviceDialog.show();
        // Any dismissal, whether by cancel, back or a device pick, stops the scan.
        this.deviceDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                stopSearch();
            }
        });
    }

    /**
     * Adds a scanned device unless one with the same address, compared ignoring case, is already
     * listed; for example, AA:BB:CC:DD:EE:01 and aa:bb:cc:dd:ee:01 count as one device. A
     * duplicate returns before the adapter is refreshed.
     */
    public void refreshDevice(BluetoothDevice device)
    {
        // devices is null until the first dialog opens, so a list is created here if needed.
        if (this.devices == null)
        {
            this.devices = new ArrayList<>();
        }

        if (this.devices.size() == 0)
        {
            this.devices.add(device);
        }
        else
        {
            for (BluetoothDevice listedDevice : this.devices)
            {
                if (listedDevice.getAddress().equalsIgnoreCase(device.getAddress()))
                {
                    return;
                }
            }

            this.devices.add(device);
        }

        // The adapter is null until the first dialog opens; before that, devices are only kept in
        // the list.
        if (this.bleDeviceAdapter != null)
        {
            this.bleDeviceAdapter.refresh(this.devices);
        }
    }

    // [BroadcastReceiver] 用来接收BleService发送的广播
    private BroadcastReceiver spBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // These four actions match the ones registered in onResume, and the comparison ignores
            // case.
            if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_OFF))
            {
                showBleOffView();
            }
            else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_START_CONNECT))
            {
                showConnectDialog();
            }
            else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_CONNECTED))
            {
                dismissConnectDialog();
                ToastHandler.show(SettingPhoneActivity.this, R.string.connect_success);

                Intent changePinIntent = new Intent(SettingPhoneActivity.this, ChangePinActivity.class);
                // phone is null here if the user skipped without ever pressing done.
                changePinIntent.putExtra(Constants.extra_phone, phone);
                startActivityForResult(changePinIntent, REQUEST_CODE_CHANGE_PIN);
            }
            else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_DISCONNECT))
            {
                dismissConnectDialog();
                ToastHandler.show(SettingPhoneActivity.this, R.string.connect_fail);
            }
        }
    };
}
