/*
 * Changes the PIN of the current device in two Bluetooth round trips. After the entered PINs pass
 * validation and the user confirms, a get_mode command is sent. When BleService reports success
 * for it, a change_pin command carrying the old and new PINs follows. Success of that command
 * saves a new User built from the phone passed in the intent, the current user's MAC and the new
 * PIN, then finishes with RESULT_OK. Connection progress and failures from BleService appear as
 * dialogs and toasts, and those broadcasts are handled only while the screen is resumed.
 */
package com.evlafen.secureas.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.evlafen.secureas.BaseActivity;
import com.evlafen.secureas.Constants;
import com.evlafen.secureas.R;
import com.evlafen.secureas.db.DBHandler;
import com.evlafen.secureas.model.API;
import com.evlafen.secureas.model.APIMode;
import com.evlafen.secureas.model.CMD;
import com.evlafen.secureas.model.User;
import com.evlafen.secureas.service.BleService;
import com.evlafen.secureas.tool.ToastHandler;
import com.evlafen.secureas.widget.ClearEditText;

public class ChangePinActivity extends BaseActivity implements View.OnClickListener, BaseActivity.BleChangeListener {

    private String phone;
    private ClearEditText oldEditText, newEditText, confirmEditText;
    private String oldPin, newPin;

    private BroadcastReceiver cpBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_OFF)) {
                showBleOffView();
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_START_CONNECT)) {
                showConnectDialog();
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_CONNECTED)) {
                dismissConnectDialog();
                ToastHandler.show(ChangePinActivity.this, R.string.connect_success);
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_DISCONNECT)) {
                dismissConnectDialog();
                ToastHandler.show(ChangePinActivity.this, R.string.connect_fail);
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_CHANGE_DATA_SUCCESS)) {
                String result = intent.getStringExtra(Constants.extra_result);
                // The first two characters of the result name the command that was answered,
                // compared case-insensitively with the CMD codes; any other prefix is ignored.
                String cmd = result.substring(0, 2);
                if (cmd.equalsIgnoreCase(CMD.get_mode)) {
                    // The data is 1 followed by the old PIN and then the new one, so with
                    // four-digit PINs 1234 and 5678 it is 112345678; oldPin and newPin come from
                    // the last valid button press.
                    app.requestAPI(new API(CMD.change_pin, "1" + oldPin + newPin), APIMode.BT);
                } else if (cmd.equalsIgnoreCase(CMD.change_pin)) {
                    // The phone comes from the intent extra, while the MAC is carried over from
                    // the user that was current before the change.
                    app.setCurrentUser(new User(phone, app.getCurrentUser().getMac(), newPin));
                    DBHandler.getInstance(ChangePinActivity.this).addUser(app.getCurrentUser());
                    ChangePinActivity.this.setResult(RESULT_OK);
                    finish();
                }
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_CHANGE_DATA_FAIL)) {
                ToastHandler.show(ChangePinActivity.this, R.string.operation_fail);
            }
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        // The callbacks below are empty; registering them still makes BaseActivity show its off
        // dialog when Bluetooth turns off.
        setBleChangeListener(this);

        oldEditText = findViewById(R.id.change_pin_old_edtTxt);
        newEditText = findViewById(R.id.change_pin_new_edtTxt);
        confirmEditText = findViewById(R.id.change_pin_confirm_edtTxt);
        findViewById(R.id.change_pin_next_btn).setOnClickListener(this);

        phone = getIntent().getStringExtra(Constants.extra_phone);
    }


    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BleService.BLE_STATUS_OFF);
        intentFilter.addAction(BleService.BLE_STATUS_START_CONNECT);
        intentFilter.addAction(BleService.BLE_STATUS_CONNECTED);
        intentFilter.addAction(BleService.BLE_STATUS_DISCONNECT);
        intentFilter.addAction(BleService.BLE_CHANGE_DATA_SUCCESS);
        intentFilter.addAction(BleService.BLE_CHANGE_DATA_FAIL);
        // From API 33 the receiver is registered as not exported, so only broadcasts sent from
        // within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cpBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cpBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.change_pin_next_btn) {
            // The fields are stored before validation because the receiver reads them later, when
            // the get_mode reply arrives.
            oldPin = oldEditText.getText().toString();
            newPin = newEditText.getText().toString();
            String confirmPin = confirmEditText.getText().toString();
            // Checks run in order and only the first failure is shown: each PIN must be non-empty
            // and exactly R.integer.pin_length characters long, and the confirmation must equal
            // the new PIN.
            if (TextUtils.isEmpty(oldPin)) {
                ToastHandler.show(this, R.string.old_pin_empty);
            } else if (oldPin.length() != getResources().getInteger(R.integer.pin_length)) {
                ToastHandler.show(this, R.string.old_pin_wrong);
            } else if (TextUtils.isEmpty(newPin)) {
                ToastHandler.show(this, R.string.new_pin_empty);
            } else if (newPin.length() != getResources().getInteger(R.integer.pin_length)) {
                ToastHandler.show(this, R.string.new_pin_wrong);
            } else if (TextUtils.isEmpty(confirmPin)) {
                ToastHandler.show(this, R.string.confirm_pin_empty);
            } else if (confirmPin.length() != getResources().getInteger(R.integer.pin_length)) {
                ToastHandler.show(this, R.string.confirm_pin_wrong);
            } else if (!confirmPin.equals(newPin)) {
                ToastHandler.show(this, R.string.confirm_pin_error);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.notice);
                builder.setMessage(R.string.bind_device_message);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the first step is sent here; the PIN change itself is sent from the
                        // receiver once this command succeeds.
                        app.requestAPI(new API(CMD.get_mode, "0"), APIMode.BT);
                    }
                });
                builder.create().show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with the back key also stops BleService; finishing after a successful change
        // does not.
        app.stopBleService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Matches the registration in onResume; the exception thrown for a receiver that is
            // not registered is ignored, as in the base class.
            unregisterReceiver(cpBroadcastReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    @Override
    public void bleStateOn() {

    }

    @Override
    public void bleStateOff() {

    }
}
