/*
 * Shows and edits one sensor's name and trigger mode. The sensor area comes from the starting
 * intent and is the prefix of every request. On create it asks the device for the sensor's info
 * over Bluetooth. The broadcast receiver, live only between onResume and onPause, handles replies
 * to the read and to both writes, and updates the two text rows. Clicking a row opens a dialog
 * that sends a write. The reply to a name write also sets this activity's result, which the caller
 * receives when the screen closes.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlafen.secureas.BaseActivity;
import com.evlafen.secureas.Constants;
import com.evlafen.secureas.R;
import com.evlafen.secureas.model.API;
import com.evlafen.secureas.model.APIMode;
import com.evlafen.secureas.model.CMD;
import com.evlafen.secureas.service.BleService;
import com.evlafen.secureas.tool.ToastHandler;
import com.evlafen.secureas.util.DataUtil;
import com.evlafen.secureas.widget.ClearEditText;

public class SensorSettingActivity extends BaseActivity implements View.OnClickListener, BaseActivity.BleChangeListener{

    private TextView nameTextView, modeTextView;
    private ClearEditText nameEditText;
    private LinearLayout modeLayout;
    /**
     * Area id from the intent extra, prefixed unchanged to every get and set request.
     */
    private String sensorArea;
    /**
     * Mode labels from the string array. A mode digit from the device is shown only if it is 0, 1
     * or 2, and the list dialog sends the index of the chosen label.
     */
    private String[] alarmModes;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_setting);

        setBleChangeListener(this);

        findViewById(R.id.sensor_setting_name_layout).setOnClickListener(this);
        nameTextView = findViewById(R.id.sensor_setting_name_txt);
        modeLayout = findViewById(R.id.sensor_setting_mode_layout);
        modeTextView = findViewById(R.id.sensor_setting_mode_txt);
        modeLayout.setOnClickListener(this);

        alarmModes = getResources().getStringArray(R.array.array_alarm_mode);

        Intent intent = getIntent();
        sensorArea = intent.getStringExtra(Constants.extra_sensor_area);

        app.requestAPI(new API(CMD.get_sensor_info, sensorArea), APIMode.BT);
    }

    @Override
    protected void onResume() {
        super.onResume();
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
            registerReceiver(ssBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(ssBroadcastReceiver, intentFilter);
        }
    }

    private BroadcastReceiver ssBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_OFF)) {
                showBleOffView();
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_START_CONNECT)) {
                showConnectDialog();
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_CONNECTED)) {
                dismissConnectDialog();
                ToastHandler.show(SensorSettingActivity.this, R.string.connect_success);
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_DISCONNECT)) {
                dismissConnectDialog();
                ToastHandler.show(SensorSettingActivity.this, R.string.connect_fail);
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_CHANGE_DATA_SUCCESS)) {
                String result = intent.getStringExtra(Constants.extra_result);
                String resultTag = result.substring(0, 2);
                // data is the reply with its two-character command tag removed; the sub-parsers
                // below index into it.
                String data = result.substring(2);
                if (resultTag.equalsIgnoreCase(CMD.get_sensor_info)) {
                    // In the info reply, data[2] is the mode digit and the name starts at index 4.
                    // parseInt throws if that character is not a digit.
                    int mode = Integer.parseInt(data.substring(2, 3));
                    String name = DataUtil.unicodeToAscii(data.substring(4));
                    // An out-of-range mode disables the mode row, so no new mode can be picked,
                    // and it leaves the old label in place.
                    if (mode >= 0 && mode <= 2) {
                        modeTextView.setText(alarmModes[mode]);
                        modeLayout.setEnabled(true);
                    } else {
                        modeLayout.setEnabled(false);
                    }
                    // An empty decoded name keeps the current label.
                    if (!TextUtils.isEmpty(name)) {
                        nameTextView.setText(name);
                    }
                } else if (resultTag.equalsIgnoreCase(CMD.set_sensor_name)) {
                    // In a name-write reply, the name starts at index 2 of data.
                    String name = DataUtil.unicodeToAscii(data.substring(2));
                    if (!TextUtils.isEmpty(name)) {
                        nameTextView.setText(name);
                    }

                    // 將修改後的感應器區域與名稱帶回上一頁
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(Constants.extra_sensor_area, sensorArea);
                    resultIntent.putExtra(Constants.extra_sensor_name, name);
                    // Records the area and new name as this screen's result. The caller gets it
                    // when the screen later finishes, and repeated renames overwrite it with the
                    // newest values.
                    SensorSettingActivity.this.setResult(MainActivity.RESULT_CODE_SENSOR_SETTING, resultIntent);

                    ToastHandler.show(SensorSettingActivity.this, R.string.operation_success);
                } else if (resultTag.equalsIgnoreCase(CMD.set_sensor_mode)) {
                    // The mode digit sits at the same position as in the info reply.
                    int mode = Integer.parseInt(data.substring(2, 3));
                    if (mode >= 0 && mode <= 2) {
                        modeTextView.setText(alarmModes[mode]);
                    }
                    ToastHandler.show(SensorSettingActivity.this, R.string.operation_success);
                }
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_CHANGE_DATA_FAIL)) {
                ToastHandler.show(SensorSettingActivity.this, R.string.operation_fail);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sensor_setting_name_layout:
                showEditNameDialog();
                break;
            case R.id.sensor_setting_mode_layout:
                showAlarmMode();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored.
        try{
            unregisterReceiver(ssBroadcastReceiver);
        }catch (IllegalArgumentException e){}
    }

    /**
     * 編輯名稱
     */
    private void showEditNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SensorSettingActivity.this);
        builder.setTitle(R.string.sensor_name);
        View v = getLayoutInflater().inflate(R.layout.dialog_edit_name_layout, null);
        builder.setView(v);
        // The field is bound again each time the dialog opens, so the confirm handler reads the
        // field of the dialog currently shown.
        nameEditText = v.findViewById(R.id.dialog_edit_name_edtTxt);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nameString = nameEditText.getText().toString();
                // An empty name sends nothing and closes the dialog silently.
                if (!TextUtils.isEmpty(nameString)) {
                    // 以"+M"送出感應器區域加上轉碼後的名稱
                    app.requestAPI(new API(CMD.set_sensor_name, sensorArea + DataUtil.asciiToUnicode(nameString)), app.getApiMode());
                }
            }
        });

        builder.create().show();
    }

    /**
     * 觸發模式
     */
    private void showAlarmMode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(alarmModes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the 0-based index of the tapped label, appended as decimal text after
                // the area. For example, tapping the third label appends "2". The label on screen
                // changes only when the device's reply arrives.
                app.requestAPI(new API(CMD.set_sensor_mode, sensorArea + which), app.getApiMode());
            }
        });
        builder.create().show();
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
