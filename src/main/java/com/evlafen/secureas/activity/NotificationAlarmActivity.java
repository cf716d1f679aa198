/*
 * Lets the user edit up to five alarm phone entries, each with a call and a text checkbox, and
 * exchanges them with a device over BLE. onCreate binds the five rows and gives each row a watcher
 * that ties its checkboxes to whether a number is entered. It then asks the device for the current
 * list. Broadcasts from BleService drive connection feedback and deliver replies while the screen
 * is between onResume and onPause. A list reply is parsed by initView into the rows, and a set
 * reply closes the screen. The done button calls saveData, which rebuilds the shared
 * notificationAlarmMaps from the rows and sends it back.
 */
package com.evlafen.secureas.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;

import com.evlafen.secureas.BaseActivity;
import com.evlafen.secureas.Constants;
import com.evlafen.secureas.R;
import com.evlafen.secureas.model.API;
import com.evlafen.secureas.model.APIMode;
import com.evlafen.secureas.model.CMD;
import com.evlafen.secureas.model.NotificationAlarm;
import com.evlafen.secureas.service.BleService;
import com.evlafen.secureas.tool.ToastHandler;
import com.evlafen.secureas.widget.ClearEditText;

import java.util.HashMap;
import java.util.Map;

public class NotificationAlarmActivity extends BaseActivity implements View.OnClickListener, BaseActivity.BleChangeListener{

    /**
     * Index i of each of the three view arrays belongs to the same row, whose slot key on the
     * device is i + 1.
     */
    private CheckBox[] callCheckBox;

    private CheckBox[] textCheckBox;

    private ClearEditText[] phoneEditText;

    /**
     * Keyed by slot number as a string, "1" to "5". It is cleared and refilled both when a list
     * arrives and when saving, so it only holds the result of whichever ran last.
     */
    private Map<String, NotificationAlarm> notificationAlarmMaps;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_alarm);
        // Lets BaseActivity report Bluetooth on/off changes to bleStateOn and bleStateOff below.
        setBleChangeListener(this);
        phoneEditText = new ClearEditText[5];
        callCheckBox = new CheckBox[5];
        textCheckBox = new CheckBox[5];
        notificationAlarmMaps = new HashMap<>();
        phoneEditText[0] = findViewById(R.id.notification_alarm_phone_edtTxt0);
        callCheckBox[0] = findViewById(R.id.notification_alarm_call_checkBox0);
        textCheckBox[0] = findViewById(R.id.notification_alarm_text_checkBox0);
        phoneEditText[1] = findViewById(R.id.notification_alarm_phone_edtTxt1);
        callCheckBox[1] = findViewById(R.id.notification_alarm_call_checkBox1);
        textCheckBox[1] = findViewById(R.id.notification_alarm_text_checkBox1);
        phoneEditText[2] = findViewById(R.id.notification_alarm_phone_edtTxt2);
        callCheckBox[2] = findViewById(R.id.notification_alarm_call_checkBox2);
        textCheckBox[2] = findViewById(R.id.notification_alarm_text_checkBox2);
        phoneEditText[3] = findViewById(R.id.notification_alarm_phone_edtTxt3);
        callCheckBox[3] = findViewById(R.id.notification_alarm_call_checkBox3);
        textCheckBox[3] = findViewById(R.id.notification_alarm_text_checkBox3);
        phoneEditText[4] = findViewById(R.id.notification_alarm_phone_edtTxt4);
        callCheckBox[4] = findViewById(R.id.notification_alarm_call_checkBox4);
        textCheckBox[4] = findViewById(R.id.notification_alarm_text_checkBox4);
        findViewById(R.id.notification_alarm_done_btn).setOnClickListener(this);
        // Fires on every edit, not only when the field turns empty or non-empty. So typing in a
        // row re-ticks both boxes even if the user had cleared them. Emptying the field disables
        // and clears both boxes, so a blank row cannot keep a flag. The same watcher is repeated
        // for rows 1 to 4.
        phoneEditText[0].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    callCheckBox[0].setEnabled(false);
                    textCheckBox[0].setEnabled(false);
                    callCheckBox[0].setChecked(false);
                    textCheckBox[0].setChecked(false);
                } else {
                    callCheckBox[0].setEnabled(true);
                    textCheckBox[0].setEnabled(true);
                    callCheckBox[0].setChecked(true);
                    textCheckBox[0].setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneEditText[1].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    callCheckBox[1].setEnabled(false);
                    textCheckBox[1].setEnabled(false);
                    callCheckBox[1].setChecked(false);
                    textCheckBox[1].setChecked(false);
                } else {
                    callCheckBox[1].setEnabled(true);
                    textCheckBox[1].setEnabled(true);
                    callCheckBox[1].setChecked(true);
                    textCheckBox[1].setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneEditText[2].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    callCheckBox[2].setEnabled(false);
                    textCheckBox[2].setEnabled(false);
                    callCheckBox[2].setChecked(false);
                    textCheckBox[2].setChecked(false);
                } else {
                    callCheckBox[2].setEnabled(true);
                    textCheckBox[2].setEnabled(true);
                    callCheckBox[2].setChecked(true);
                    textCheckBox[2].setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneEditText[3].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    callCheckBox[3].setEnabled(false);
                    textCheckBox[3].setEnabled(false);
                    callCheckBox[3].setChecked(false);
                    textCheckBox[3].setChecked(false);
                } else {
                    callCheckBox[3].setEnabled(true);
                    textCheckBox[3].setEnabled(true);
                    callCheckBox[3].setChecked(true);
                    textCheckBox[3].setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneEditText[4].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    callCheckBox[4].setEnabled(false);
                    textCheckBox[4].setEnabled(false);
                    callCheckBox[4].setChecked(false);
                    textCheckBox[4].setChecked(false);
                } else {
                    callCheckBox[4].setEnabled(true);
                    textCheckBox[4].setEnabled(true);
                    callCheckBox[4].setChecked(true);
                    textCheckBox[4].setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Requests the stored list over Bluetooth as soon as the views exist. The reply comes back
        // as a BLE_CHANGE_DATA_SUCCESS broadcast, which naBroadcastReceiver only hears once
        // onResume has registered it.
        app.requestAPI(new API(CMD.get_alarm_phone_list, "1"), APIMode.BT);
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
        // From Android 13 (TIRAMISU) a receiver registered at runtime must state whether it is
        // exported; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(naBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(naBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Registered only while the activity is resumed, so broadcasts sent while it is paused are not
     * received here.
     */
    private BroadcastReceiver naBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_OFF)) {
                showBleOffView();
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_START_CONNECT)) {
                showConnectDialog();
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_CONNECTED)) {
                dismissConnectDialog();
                ToastHandler.show(NotificationAlarmActivity.this, R.string.connect_success);
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_DISCONNECT)) {
                //断开连接
                dismissConnectDialog();
                ToastHandler.show(NotificationAlarmActivity.this, R.string.connect_fail);
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_CHANGE_DATA_SUCCESS)) {
                String result = intent.getStringExtra(Constants.extra_result);
                // The first two characters of a reply name the command it answers.
                String action = result.substring(0, 2);
                if (action.equalsIgnoreCase(CMD.get_alarm_phone_list)) {
                    // Drops the two-character command and the final character, leaving the
                    // comma-separated entry list. A reply shorter than three characters makes
                    // substring throw.
                    String notificationAlarmStr = result.substring(2, result.length() - 1);
                    initView(notificationAlarmStr);
                } else if (action.equalsIgnoreCase(CMD.set_alarm_phone_list)) {
                    ToastHandler.show(NotificationAlarmActivity.this, R.string.operation_success);
                    // Closes only after a confirmed save. A failure just shows a toast, leaving
                    // the edits in place for another try.
                    finish();
                }
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_CHANGE_DATA_FAIL)) {
                ToastHandler.show(NotificationAlarmActivity.this, R.string.operation_fail);
            }
        }
    };

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.notification_alarm_done_btn) {
            saveData();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. Catching it here keeps onPause from crashing in that case.
            unregisterReceiver(naBroadcastReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    /**
     * Parses entries made of a slot digit, a type digit and the phone. For example, "131234" gives
     * slot "1", type 3 and phone "1234", which is shown in row 0. Entries with no phone are
     * skipped, so such a slot keeps whatever its row already shows.
     */
    private void initView(String notificationAlarmStr) {
        notificationAlarmMaps.clear();
        String[] notificationAlarmArr = notificationAlarmStr.split(",");
        for (String s : notificationAlarmArr) {
            if (TextUtils.isEmpty(s)) {
                continue;
            }
            // Only one character is read for the slot, so slots above 9 cannot be expressed. Keys
            // outside "1" to "5" are stored in the map but never shown.
            String order = s.substring(0, 1);
            int type = 0;
            if (s.length() > 1) {
                // A non-digit second character throws NumberFormatException inside the broadcast
                // receiver.
                type = Integer.parseInt(s.substring(1, 2));
            }
            String phone = "";
            if (s.length() > 2) {
                phone = s.substring(2);
            }
            if (!TextUtils.isEmpty(phone)) {
                notificationAlarmMaps.put(order, new NotificationAlarm(phone, type));
            }
        }
        if (notificationAlarmMaps.size() > 0) {
            for (int i = 0; i < phoneEditText.length; i++) {
                NotificationAlarm notificationAlarm = notificationAlarmMaps.get(String.valueOf(i + 1));
                if (notificationAlarm != null) {
                    String phone = notificationAlarm.getPhone();
                    // setText fires this row's watcher, which enables and ticks both boxes. The
                    // setChecked calls must come after it so the stored call and text flags win.
                    phoneEditText[i].setText(phone);
                    // Puts the cursor after the last digit of the loaded number.
                    phoneEditText[i].setSelection(phone.length());
                    callCheckBox[i].setChecked(notificationAlarm.isCall());
                    textCheckBox[i].setChecked(notificationAlarm.isText());
                }
            }
        }

    }

    /**
     * Every row is stored, empty ones too, so the map always holds five entries and the size check
     * below always passes. Each entry is built from the phone and the two checkbox states, and is
     * written out using whatever type getType reports.
     */
    private void saveData() {
        notificationAlarmMaps.clear();
        for (int i = 0; i < phoneEditText.length; i++) {
            String phone = phoneEditText[i].getText().toString();
            notificationAlarmMaps.put(String.valueOf(i + 1), new NotificationAlarm(phone, callCheckBox[i].isChecked(), textCheckBox[i].isChecked()));
        }
        if (notificationAlarmMaps.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, NotificationAlarm> entry : notificationAlarmMaps.entrySet()) {
                NotificationAlarm notificationAlarm = entry.getValue();
                // Each entry is written as the command code, then the slot key, type and phone,
                // with no other separator. The order of entries follows HashMap iteration over the
                // keys. Rows with no phone still contribute their slot and type.
                sb.append(CMD.set_alarm_phone_list).append(entry.getKey()).append(notificationAlarm.getType());
                if (!TextUtils.isEmpty(notificationAlarm.getPhone())) {
                    sb.append(notificationAlarm.getPhone());
                }
            }
            // substring(2) removes only the leading copy of the command code, the same
            // two-character width the receiver reads from replies. Unlike the initial read, which
            // forces Bluetooth, this uses the app's current API mode.
            app.requestAPI(new API(CMD.set_alarm_phone_list, sb.toString().substring(2)), app.getApiMode());
        }
    }

    @Override
    public void bleStateOn() {

    }

    @Override
    public void bleStateOff() {

    }
}
