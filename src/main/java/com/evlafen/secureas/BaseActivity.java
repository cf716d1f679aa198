/*
 * Base screen for the app's activities. It caches the ASApplication, watches the system Bluetooth
 * on/off broadcast while the screen is in the foreground, and manages two reusable dialogs: one
 * asking the user to turn Bluetooth on and one showing connection progress. Bluetooth state
 * changes are passed to an optional BleChangeListener that subclasses register, and the broadcast
 * raises the off dialog only when such a listener is present. getOnBluetoothAdapter is the gate
 * subclasses use before Bluetooth work; it returns null whenever Bluetooth cannot be used.
 */
package com.evlafen.secureas;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.evlafen.secureas.tool.ToastHandler;

public class BaseActivity extends FragmentActivity {
    public ASApplication app;

    private BluetoothAdapter bluetoothAdapter;
    private AlertDialog bleOffDialog;
    private AlertDialog connectDialog;

    private BleChangeListener bleChangeListener;

    private BroadcastReceiver baseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // EXTRA_STATE carries the new adapter state; intermediate states such as turning
                // on or turning off match neither branch and are ignored.
                int bleState = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                if (bleState == BluetoothAdapter.STATE_ON) {
                    hideBleOffView();
                    if (bleChangeListener != null) {
                        bleChangeListener.bleStateOn();
                    }
                } else if (bleState == BluetoothAdapter.STATE_OFF) {
                    // Without a registered listener the off dialog is not shown here, so screens
                    // that want it must call setBleChangeListener.
                    if (bleChangeListener != null) {
                        showBleOffView();
                        bleChangeListener.bleStateOff();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Set before super.onCreate so that app is ready when subclasses, which call super first,
        // run the rest of their onCreate.
        app = (ASApplication) getApplication();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on every resume and removed on pause, so broadcasts are handled only while
        // the screen is in the foreground.
        registerReceiver(baseBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is swallowed so pausing never crashes on that.
            unregisterReceiver(baseBroadcastReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * 当蓝牙状态发生变化时触发
     */
    public void setBleChangeListener(BleChangeListener bleChangeListener) {
        this.bleChangeListener = bleChangeListener;
    }

    /**
     * 初始化蓝牙
     */
    public BluetoothAdapter getOnBluetoothAdapter() {
        // The adapter is looked up once and cached, but the enabled check below runs on every
        // call. The method returns null with a toast below API 18 or when the device has no
        // adapter, and null with the off dialog when Bluetooth is switched off.
        if (bluetoothAdapter == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ToastHandler.show(this, R.string.not_supported_sdk_hint);
                return null;
            }
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                ToastHandler.show(this, R.string.not_supported_ble_hint);
                return null;
            }
        }
        if (!bluetoothAdapter.isEnabled()) {
            showBleOffView();
            return null;
        }
        return bluetoothAdapter;
    }

    /**
     * 显示蓝牙未启动的弹窗
     */
    public void showBleOffView() {
        // A finishing activity's window cannot host a dialog, so nothing is shown then; the dialog
        // is built once and reused on later calls.
        if (!isFinishing()) {
            if (bleOffDialog == null) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(R.string.notice);
                alertDialog.setMessage(R.string.ble_off_notice);
                alertDialog.setNegativeButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                        if (adapter != null) {
                            // Asks the adapter to switch on directly; the result arrives later
                            // through the state broadcast, whose on branch hides this dialog.
                            adapter.enable();
                        }
                    }
                });
                bleOffDialog = alertDialog.create();
            }
            bleOffDialog.show();
        }
    }

    /**
     * 隐藏蓝牙未启动弹窗
     */
    public void hideBleOffView() {
        if (bleOffDialog != null && bleOffDialog.isShowing()) {
            bleOffDialog.dismiss();
        }
    }

    /**
     * 显示连接设备的弹窗
     */
    public void showConnectDialog() {
        if (!isFinishing()) {
            if (connectDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(R.layout.dialog_connect_layout);
                connectDialog = builder.create();
                // Touches outside do not close it, but the back key still cancels it;
                // dismissConnectDialog closes it from code.
                connectDialog.setCanceledOnTouchOutside(false);
                connectDialog.setCancelable(true);
            }
            connectDialog.show();
        }
    }

    /**
     * 隐藏连接设备的弹窗
     */
    public void dismissConnectDialog() {
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismiss();
        }
    }


    public interface BleChangeListener {
        void bleStateOn();

        void bleStateOff();
    }

}
