/*
 * Shows a form with five alert slots, each holding a phone number and two check boxes, and syncs
 * it with the device over the app's API. On create it wires the views and asks the device for the
 * stored list over Bluetooth. The broadcast receiver, registered only between onResume and
 * onPause, gets the reply and hands it to initView, which parses it into notificationSystemMaps
 * and fills the slots. The done button runs saveData, which rebuilds the same map from the form,
 * encodes it into one string and sends it. A success reply to that write closes the screen.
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
import com.evlafen.secureas.model.NotificationSystem;
import com.evlafen.secureas.service.BleService;
import com.evlafen.secureas.tool.ToastHandler;
import com.evlafen.secureas.widget.ClearEditText;

import java.util.HashMap;
import java.util.Map;

public class NotificationSystemActivity extends BaseActivity implements View.OnClickListener, BaseActivity.BleChangeListener{

    /**
     * Parallel arrays of five: slot i uses phoneEditText[i], modeCheckBox[i] and upsCheckBox[i],
     * and maps to the device key String.valueOf(i + 1), so slot 0 is key "1".
     */
    private ClearEditText[] phoneEditText;
    private CheckBox[] modeCheckBox,upsCheckBox;
    /**
     * Scratch map keyed by slot key. It is shared by initView and saveData, and both clear it
     * first, so it only ever holds the latest parse or the latest form snapshot.
     */
    private Map<String, NotificationSystem> notificationSystemMaps;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_system);

        // Registers this activity for the base class's Bluetooth state callbacks; both callbacks
        // below are empty.
        setBleChangeListener(this);

        phoneEditText = new ClearEditText[5];
        modeCheckBox = new CheckBox[5];
        upsCheckBox = new CheckBox[5];
        notificationSystemMaps = new HashMap<>();

        phoneEditText[0] = findViewById(R.id.notification_system_phone_edtTxt0);
        modeCheckBox[0] = findViewById(R.id.notification_system_call_checkBox0);
        upsCheckBox[0] = findViewById(R.id.notification_system_text_checkBox0);
        phoneEditText[1] = findViewById(R.id.notification_system_phone_edtTxt1);
        modeCheckBox[1] = findViewById(R.id.notification_system_call_checkBox1);
        upsCheckBox[1] = findViewById(R.id.notification_system_text_checkBox1);
        phoneEditText[2] = findViewById(R.id.notification_system_phone_edtTxt2);
        modeCheckBox[2] = findViewById(R.id.notification_system_call_checkBox2);
        upsCheckBox[2] = findViewById(R.id.notification_system_text_checkBox2);
        phoneEditText[3] = findViewById(R.id.notification_system_phone_edtTxt3);
        modeCheckBox[3] = findViewById(R.id.notification_system_call_checkBox3);
        upsCheckBox[3] = findViewById(R.id.notification_system_text_checkBox3);
        phoneEditText[4] = findViewById(R.id.notification_system_phone_edtTxt4);
        modeCheckBox[4] = findViewById(R.id.notification_system_call_checkBox4);
        upsCheckBox[4] = findViewById(R.id.notification_system_text_checkBox4);

        findViewById(R.id.notification_system_done_btn).setOnClickListener(this);

        // 加入監聽，勾選項目
        phoneEditText[0].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field disables and unchecks both boxes. Any non-empty text enables and
                // checks both again, and this runs on every keystroke, so a box the user unchecked
                // is re-checked by further typing.
                if(TextUtils.isEmpty(s)) {
                    modeCheckBox[0].setEnabled(false);
                    upsCheckBox[0].setEnabled(false);
                    modeCheckBox[0].setChecked(false);
                    upsCheckBox[0].setChecked(false);
                }else{
                    modeCheckBox[0].setEnabled(true);
                    upsCheckBox[0].setEnabled(true);
                    modeCheckBox[0].setChecked(true);
                    upsCheckBox[0].setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        phoneEditText[1].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(TextUtils.isEmpty(s)) {
                    modeCheckBox[1].setEnabled(false);
                    upsCheckBox[1].setEnabled(false);
                    modeCheckBox[1].setChecked(false);
                    upsCheckBox[1].setChecked(false);
                }else{
                    modeCheckBox[1].setEnabled(true);
                    upsCheckBox[1].setEnabled(true);
                    modeCheckBox[1].setChecked(true);
                    upsCheckBox[1].setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        phoneEditText[2].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(TextUtils.isEmpty(s)) {
                    modeCheckBox[2].setEnabled(false);
                    upsCheckBox[2].setEnabled(false);
                    modeCheckBox[2].setChecked(false);
                    upsCheckBox[2].setChecked(false);
                }else{
                    modeCheckBox[2].setEnabled(true);
                    upsCheckBox[2].setEnabled(true);
                    modeCheckBox[2].setChecked(true);
                    upsCheckBox[2].setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        phoneEditText[3].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(TextUtils.isEmpty(s)) {
                    modeCheckBox[3].setEnabled(false);
                    upsCheckBox[3].setEnabled(false);
                    modeCheckBox[3].setChecked(false);
                    upsCheckBox[3].setChecked(false);
                }else{
                    modeCheckBox[3].setEnabled(true);
                    upsCheckBox[3].setEnabled(true);
                    modeCheckBox[3].setChecked(true);
                    upsCheckBox[3].setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        phoneEditText[4].addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(TextUtils.isEmpty(s)) {
                    modeCheckBox[4].setEnabled(false);
                    upsCheckBox[4].setEnabled(false);
                    modeCheckBox[4].setChecked(false);
                    upsCheckBox[4].setChecked(false);
                }else{
                    modeCheckBox[4].setEnabled(true);
                    upsCheckBox[4].setEnabled(true);
                    modeCheckBox[4].setChecked(true);
                    upsCheckBox[4].setChecked(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // 請求通知系統設定
        app.requestAPI(new API(CMD.get_sms_phone_list, "1"), APIMode.BT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for Bluetooth connection state and data-transfer results only while the screen
        // is in the foreground; onPause removes the receiver.
        IntentFilter intentFilter = new IntentFilter();
        //藍芽連接狀態
        intentFilter.addAction(BleService.BLE_STATUS_OFF);
        intentFilter.addAction(BleService.BLE_STATUS_START_CONNECT);
        intentFilter.addAction(BleService.BLE_STATUS_CONNECTED);
        intentFilter.addAction(BleService.BLE_STATUS_DISCONNECT);
        //傳送資料結果
        intentFilter.addAction(BleService.BLE_CHANGE_DATA_SUCCESS);
        intentFilter.addAction(BleService.BLE_CHANGE_DATA_FAIL);
        // From API 33 a receiver must declare whether other apps may reach it;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(nsBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(nsBroadcastReceiver, intentFilter);
        }
    }

    private BroadcastReceiver nsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_OFF)) {
                showBleOffView();
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_START_CONNECT)) {
                showConnectDialog();
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_CONNECTED)) {
                dismissConnectDialog();
                ToastHandler.show(NotificationSystemActivity.this, R.string.connect_success);
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_DISCONNECT)) {
                dismissConnectDialog();
                ToastHandler.show(NotificationSystemActivity.this, R.string.connect_fail);
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_CHANGE_DATA_SUCCESS)) {
                String result = intent.getStringExtra(Constants.extra_result);
                // Each reply starts with a two-character command tag, which picks the branch
                // below.
                String resultTag = result.substring(0, 2);
                if (resultTag.equalsIgnoreCase(CMD.get_sms_phone_list)) {
                    // Drops the two-character tag and the final character, leaving the
                    // comma-separated entry list for initView.
                    String data = result.substring(2, result.length() - 1);
                    initView(data);
                } else if (resultTag.equalsIgnoreCase(CMD.set_sms_phone_list)) {
                    ToastHandler.show(NotificationSystemActivity.this, R.string.operation_success);
                    // A confirmed write ends the screen, so the user sees the success toast and
                    // returns to the previous page.
                    finish();
                }
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_CHANGE_DATA_FAIL)) {
                // Any failed transfer only shows a toast; the form keeps its current values, so
                // the user can press done again.
                ToastHandler.show(NotificationSystemActivity.this, R.string.operation_fail);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Only the done button is registered with this listener.
        switch (v.getId()) {
            case R.id.notification_system_done_btn:
                // 儲存通知系統設定
                saveData();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored.
        try{
            unregisterReceiver(nsBroadcastReceiver);
        }catch (IllegalArgumentException e){}

    }

    /**
     * 初始化通知系統設定
     */
    private void initView(String result){
        // Parses the device list into the map, then copies each found entry into its slot.
        notificationSystemMaps.clear();

        // Each entry is read as key character, type digit, then phone. For example, "31555" gives
        // key "3", type 1 and phone "555", which fills slot 2.
        String[] infos = result.split(",");
        for (String info : infos) {

            if (TextUtils.isEmpty(info)) continue;

            String key = info.substring(0, 1);
            // A one-character entry gets type 0. A non-digit second character makes parseInt throw
            // NumberFormatException.
            int type = info.length() > 1 ? Integer.parseInt(info.substring(1, 2)) : 0;
            String phone = "";
            if (info.length() > 2)
                phone = info.substring(2);

            // Entries without a phone are not stored, so their slots keep whatever the form
            // already shows.
            if (!TextUtils.isEmpty(phone))
                notificationSystemMaps.put(key, new NotificationSystem(phone, type));
        }

        if (notificationSystemMaps.size() > 0) {
            for (int i = 0; i < phoneEditText.length; i++) {
                // Only keys "1" to "5" reach a slot; any other key parsed above is ignored.
                NotificationSystem notificationSystem = notificationSystemMaps.get(String.valueOf(i + 1));
                if (notificationSystem != null) {
                    String phone = notificationSystem.getPhone();
                    // setText fires the slot's TextWatcher, which checks both boxes. The two
                    // setChecked calls after it must stay last so the stored flags win.
                    phoneEditText[i].setText(phone);
                    // Moves the cursor to the end of the filled-in number.
                    phoneEditText[i].setSelection(phone.length());
                    modeCheckBox[i].setChecked(notificationSystem.isMode());
                    upsCheckBox[i].setChecked(notificationSystem.isUps());
                }
            }
        }
    }

    /**
     * 儲存通知系統設定
     */
    private void saveData() {
        // Snapshots all five slots, including empty ones, so the write covers every slot and blank
        // slots go out without a phone.
        notificationSystemMaps.clear();
        for (int i = 0; i < phoneEditText.length; i++) {
            String phone = phoneEditText[i].getText().toString();
            // Uses the constructor that takes the two box states. initView uses a different
            // constructor that takes a type, and getType below turns the flags back into that
            // value.
            notificationSystemMaps.put(String.valueOf(i+1), new NotificationSystem(phone, modeCheckBox[i].isChecked(), upsCheckBox[i].isChecked()));
        }

        if (notificationSystemMaps.size() > 0) {

            // 每筆組成"+E"加序號、類型與電話，去掉開頭的"+E"後送出
            String result = "";
            // Each entry is written as the command tag, the slot key, the type and the phone, if
            // any. For example, slot 2 with no phone adds tag + "2" + type and nothing more.
            for (Map.Entry<String, NotificationSystem> entry : notificationSystemMaps.entrySet()) {
                result += CMD.set_sms_phone_list;

                NotificationSystem notificationSystem = entry.getValue();
                result += entry.getKey() + notificationSystem.getType();
                if (!TextUtils.isEmpty(notificationSystem.getPhone()))
                    result += notificationSystem.getPhone();
            }

            // substring(2) removes the first two characters, the leading copy of the tag, because
            // the tag is also carried as the API command. The request uses the app's current API
            // mode, not always Bluetooth.
            app.requestAPI(new API(CMD.set_sms_phone_list, result.substring(2)), app.getApiMode());
        }
    }

    /**
     * No extra handling is needed here; Bluetooth state changes reach this screen through the
     * broadcast receiver.
     */
    @Override
    public void bleStateOff() {
    }

    @Override
    public void bleStateOn() {

    }
}
