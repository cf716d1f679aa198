/*
 * Changes the device PIN by sending a command through app. onClick validates the old, new and
 * confirmation entries against R.integer.pin_length and sends the request, but the local user
 * record is only changed later. That happens when the broadcast receiver gets a
 * BLE_CHANGE_DATA_SUCCESS result whose first two characters are "+N". The receiver is registered
 * in onResume and unregistered in onPause, so a reply arriving while the screen is paused is not
 * handled here. Connection status broadcasts drive the connect dialog and toasts inherited from
 * BaseActivity.
 */
package com.evlafen.secureas.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.evlafen.secureas.BaseActivity;
import com.evlafen.secureas.Constants;
import com.evlafen.secureas.R;
import com.evlafen.secureas.db.DBHandler;
import com.evlafen.secureas.model.API;
import com.evlafen.secureas.model.CMD;
import com.evlafen.secureas.model.User;
import com.evlafen.secureas.service.BleService;
import com.evlafen.secureas.tool.ToastHandler;
import com.evlafen.secureas.widget.ClearEditText;

public class EditPinActivity extends BaseActivity implements View.OnClickListener, BaseActivity.BleChangeListener {

    private ClearEditText oldEditText, newEditText, confirmEditText;
    /**
     * These are fields, not locals, because the receiver reads newPin when the reply arrives, long
     * after onClick has returned.
     */
    private String oldPin, newPin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pin);
        setBleChangeListener(this);
        oldEditText = findViewById(R.id.edit_pin_old_edtTxt);
        newEditText = findViewById(R.id.edit_pin_new_edtTxt);
        confirmEditText = findViewById(R.id.edit_pin_confirm_edtTxt);
        findViewById(R.id.edit_pin_done_btn).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleService.BLE_STATUS_OFF);
        filter.addAction(BleService.BLE_STATUS_START_CONNECT);
        filter.addAction(BleService.BLE_STATUS_CONNECTED);
        filter.addAction(BleService.BLE_STATUS_DISCONNECT);
        filter.addAction(BleService.BLE_CHANGE_DATA_SUCCESS);
        filter.addAction(BleService.BLE_CHANGE_DATA_FAIL);
        // From Android 13 (TIRAMISU) a receiver registered at runtime must declare whether it is
        // exported; RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(epBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(epBroadcastReceiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_pin_done_btn) {
            oldPin = oldEditText.getText().toString();
            newPin = newEditText.getText().toString();
            String confirmPin = confirmEditText.getText().toString();
            // The checks run in a fixed order and stop at the first failure, so only one toast
            // appears. For example, if pin_length were 4, old "1234" with new "12" reports
            // new_pin_wrong before the confirmation is looked at.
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
                // PIN change command: "+N" with "1" followed by the old and the new PIN
                // With old "1234" and new "5678" the payload is "112345678". app.getApiMode()
                // picks the channel last chosen with the BT/SMS toggle on the main screen.
                app.requestAPI(new API(CMD.change_pin, "1" + oldPin + newPin), app.getApiMode());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // the catch swallows it so onPause always completes.
        try {
            unregisterReceiver(epBroadcastReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    private BroadcastReceiver epBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_OFF)) {
                showBleOffView();
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_START_CONNECT)) {
                showConnectDialog();
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_CONNECTED)) {
                dismissConnectDialog();
                ToastHandler.show(EditPinActivity.this, R.string.connect_success);
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_DISCONNECT)) {
                dismissConnectDialog();
                ToastHandler.show(EditPinActivity.this, R.string.connect_fail);
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_CHANGE_DATA_SUCCESS)) {
                String result = intent.getStringExtra(Constants.extra_result);
                // Only the two-character prefix is compared, case-insensitively, so any success
                // reply starting with "+N" counts as the PIN change being accepted.
                String flag = result.substring(0, 2);
                if (flag.equalsIgnoreCase(CMD.change_pin)) {
                    User user = app.getCurrentUser();
                    // newPin holds the value from the last validated onClick, and the stored PIN
                    // changes only now, after the reply, not when the request was sent.
                    user.setPin(newPin);
                    app.setCurrentUser(user);
                    DBHandler.getInstance(EditPinActivity.this).editPin(user.getId(), user.getPin());
                    ToastHandler.show(EditPinActivity.this, R.string.operation_success);
                    finish();
                }
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_CHANGE_DATA_FAIL)) {
                // A failure only shows a toast; the screen stays open with the fields unchanged,
                // so the user can try again.
                ToastHandler.show(EditPinActivity.this, R.string.operation_fail);
            }
        }
    };

    /**
     * Both callbacks are required by BleChangeListener and do nothing here; this screen reacts
     * only to the broadcasts.
     */
    @Override
    public void bleStateOn() {

    }

    @Override
    public void bleStateOff() {

    }
}
