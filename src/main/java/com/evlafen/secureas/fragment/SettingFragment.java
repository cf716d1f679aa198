/*
 * Shows the device's alarm settings and keeps them in step with it. On load or pull-to-refresh it
 * reads five values over Bluetooth as a chain: each onSuccess handler updates its view and then
 * sends the next query, from volume through delay, internal alarm and external siren to duration,
 * while onFail only stops the spinner. Switch changes and the time dialog write values back using
 * the app's current API mode. The dialog shares timeType and selectedTime with onClick, which sends
 * the picked seconds when Done is tapped.
 */
package com.evlafen.secureas.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.evlafen.secureas.R;
import com.evlafen.secureas.activity.NotificationAlarmActivity;
import com.evlafen.secureas.activity.NotificationSystemActivity;
import com.evlafen.secureas.activity.SecuritySettingActivity;
import com.evlafen.secureas.model.API;
import com.evlafen.secureas.model.APIMode;
import com.evlafen.secureas.model.CMD;
import com.evlafen.secureas.widget.BottomDialog;
import com.evlafen.secureas.widget.LazyLoadFragment;
import com.evlafen.secureas.widget.ListViewSwipeRefreshLayout;
import com.evlafen.secureas.widget.wheelview.WheelView;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置主界面
 */

public class SettingFragment extends LazyLoadFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Selects which setting the time dialog edits; kept in timeType so that onClick and the wheel
     * listener treat the pick as a delay or a duration.
     */
    private static final int TIME_TYPE_DELAY = 0;
    private static final int TIME_TYPE_DURATION = 1;

    private SwitchButton volumeSwitch, internalAlarmSwitch, externalSirenSwitch;
    private TextView alarmDelayTextView, alarmDurationTextView;

    private ListViewSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Rebuilt on every showTimeSelectDialog call, so onClick can only dismiss the newest dialog.
     */
    private BottomDialog timeDialog;
    private int timeType;
    /**
     * Seconds chosen on the wheel, already scaled for the dialog's type, and sent unchanged by
     * onClick; for example, duration index 3 is stored as 90.
     */
    private int selectedTime = 0;

    @Override
    protected void lazyLoad() {
        swipeRefreshLayout = (ListViewSwipeRefreshLayout) findViewById(R.id.setting_swipeRefreshLayout);
        volumeSwitch = (SwitchButton) findViewById(R.id.setting_volume_switch);
        // Volume takes "1" for on and "0" for off, sent over whatever API mode the app is in.
        volumeSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    app.requestAPI(new API(CMD.set_volume, "1"), app.getApiMode());
                } else {
                    app.requestAPI(new API(CMD.set_volume, "0"), app.getApiMode());
                }
            }
        });
        internalAlarmSwitch = (SwitchButton) findViewById(R.id.setting_internal_alarm_switch);
        // Internal alarm and external siren share one command: the first digit picks the output (1
        // internal, 2 external) and the second gives on or off, so "11" enables the internal alarm
        // and "20" disables the siren.
        internalAlarmSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    app.requestAPI(new API(CMD.set_internal_external, "11"), app.getApiMode());
                } else {
                    app.requestAPI(new API(CMD.set_internal_external, "10"), app.getApiMode());
                }
            }
        });
        externalSirenSwitch = (SwitchButton) findViewById(R.id.setting_external_siren_switch);
        externalSirenSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    app.requestAPI(new API(CMD.set_internal_external, "21"), app.getApiMode());
                } else {
                    app.requestAPI(new API(CMD.set_internal_external, "20"), app.getApiMode());
                }
            }
        });

        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        findViewById(R.id.setting_alarm_delay_layout).setOnClickListener(this);
        alarmDelayTextView = (TextView) findViewById(R.id.setting_alarm_delay_txt);
        findViewById(R.id.setting_alarm_duration_layout).setOnClickListener(this);
        alarmDurationTextView = (TextView) findViewById(R.id.setting_alarm_duration_txt);
        findViewById(R.id.setting_notification_alarm_layout).setOnClickListener(this);
        findViewById(R.id.setting_notification_system_layout).setOnClickListener(this);
        findViewById(R.id.setting_security_settings_layout).setOnClickListener(this);

        // Reads the device only when the app reports a connection; otherwise the controls keep
        // their layout defaults until a refresh.
        if (app.isConnect()) {
            onLoad();
        }
    }

    @Override
    protected void stopLoad() {
        // Adds nothing to the base behaviour; no request is cancelled here.
        super.stopLoad();
    }

    @Override
    protected int setContentView() {
        // The findViewById lookups in lazyLoad depend on the views in this layout.
        return R.layout.fragment_setting;
    }

    @Override
    public void onClick(View v) {
        // The dialog's Cancel and Done views are routed here too, because showTimeSelectDialog
        // sets this fragment as their listener.
        switch (v.getId()) {
            case R.id.setting_alarm_delay_layout:
                showTimeSelectDialog(TIME_TYPE_DELAY);
                break;
            case R.id.setting_alarm_duration_layout:
                showTimeSelectDialog(TIME_TYPE_DURATION);
                break;
            case R.id.setting_notification_alarm_layout:
                startActivity(new Intent(getActivity(), NotificationAlarmActivity.class));
                break;
            case R.id.setting_notification_system_layout:
                startActivity(new Intent(getActivity(), NotificationSystemActivity.class));
                break;
            case R.id.setting_security_settings_layout:
                startActivity(new Intent(getActivity(), SecuritySettingActivity.class));
                break;
            case R.id.dialog_time_cancel_txt:
                if (timeDialog != null && timeDialog.isShowing()) {
                    timeDialog.dismiss();
                }
                break;
            case R.id.dialog_time_done_txt:
                if (timeDialog != null && timeDialog.isShowing()) {
                    timeDialog.dismiss();
                }

                // The label changes before the device answers; for example, a delay of 15 shows
                // "15s" and sends "15" with set_alarm_delay.
                if (timeType == TIME_TYPE_DELAY) {
                    alarmDelayTextView.setText(selectedTime + "s");
                    app.requestAPI(new API(CMD.set_alarm_delay, selectedTime + ""), app.getApiMode());

                } else if (timeType == TIME_TYPE_DURATION) {
                    alarmDurationTextView.setText(selectedTime + "s");
                    app.requestAPI(new API(CMD.set_alarm_duration, selectedTime + ""), app.getApiMode());

                }
                break;
        }
    }

    // 下拉刷新
    @Override
    public void onRefresh() {
        // Starts the read chain. Reads always go over Bluetooth, unlike writes, which follow
        // app.getApiMode().
        app.requestAPI(new API(CMD.get_volume, "1"), APIMode.BT);
    }

    // 初始化操作
    public void onLoad() {
        // Shows the spinner by hand, because setRefreshing from code does not fire the refresh
        // listener, and then runs onRefresh directly.
        swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    public void onSuccessVolume(String result) {
        // 声音
        // The reply is compared with the command plus the value, so "-U1" in any case means on;
        // any other reply, including null, turns the switch off.
        if (CMD.get_volume.concat("1").equalsIgnoreCase(result)) {
            volumeSwitch.setCheckedNoEvent(true);
        } else {
            volumeSwitch.setCheckedNoEvent(false);
        }
        // Each handler sends the next read only after its own reply, so the reads run one at a
        // time in a fixed order.
        app.requestAPI(new API(CMD.get_alarm_delay, "1"), APIMode.BT);
    }

    /**
     * Drops the two-character command echo from the reply, so "-H30" shows "30s"; a reply shorter
     * than two characters throws.
     */
    public void onSuccessAlarmDelay(String result) {
        // 延时
        alarmDelayTextView.setText(result.substring(2) + "s");
        app.requestAPI(new API(CMD.get_internal_external, "1"), APIMode.BT);
    }

    /**
     * Matches "-I11" for an enabled internal alarm, then asks for output 2 with the same read
     * command.
     */
    public void onSuccessInternalAlarm(String result) {
        // 内部报警
        if ((CMD.get_internal_external + "11").equalsIgnoreCase(result)) {
            internalAlarmSwitch.setCheckedNoEvent(true);
        } else {
            internalAlarmSwitch.setCheckedNoEvent(false);
        }
        app.requestAPI(new API(CMD.get_internal_external, "2"), APIMode.BT);
    }

    /**
     * Same pattern for output 2: "-I21" turns the siren switch on and anything else turns it off.
     */
    public void onSuccessExternalSiren(String result) {
        // 外部警笛
        if ((CMD.get_internal_external + "21").equalsIgnoreCase(result)) {
            externalSirenSwitch.setCheckedNoEvent(true);
        } else {
            externalSirenSwitch.setCheckedNoEvent(false);
        }
        app.requestAPI(new API(CMD.get_alarm_duration, "1"), APIMode.BT);
    }

    /**
     * Last link of the chain: clears the spinner and shows the digits after the two-character
     * prefix, so "-J120" becomes "120s".
     */
    public void onSuccessAlarmDuration(String result) {
        // 持续
        swipeRefreshLayout.setRefreshing(false);
        alarmDurationTextView.setText(result.substring(2) + "s");
    }

    /**
     * Sends no further query, so a failure ends the chain and later values keep what they showed.
     */
    public void onFail() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Builds a fresh bottom dialog whose wheel items depend on the type; its Cancel and Done taps
     * are handled in onClick.
     */
    private void showTimeSelectDialog(final int timeType) {
        this.timeType = timeType;
        // the wheel starts at the first item, so the selection starts there too
        selectedTime = 0;

        timeDialog = new BottomDialog(getActivity(), R.style.ActionSheetDialogStyle);
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_time_layout, null);
        timeDialog.setContentView(layout);
        TextView titleTextView = layout.findViewById(R.id.dialog_time_title_txt);
        TextView cancelTextView = layout.findViewById(R.id.dialog_time_cancel_txt);
        TextView doneTextView = layout.findViewById(R.id.dialog_time_done_txt);
        WheelView wheelView = layout.findViewById(R.id.dialog_time_wheelView);
        cancelTextView.setOnClickListener(this);
        doneTextView.setOnClickListener(this);
        List<String> list = new ArrayList<>();
        if (this.timeType == TIME_TYPE_DELAY) {
            titleTextView.setText(R.string.alarm_delay);
            // Delay offers 0 to 59 seconds, so the wheel index equals the seconds.
            for (int i = 0; i < 60; i++) {
                list.add(i + " " + getResources().getString(R.string.seconds));
            }
        } else if (this.timeType == TIME_TYPE_DURATION) {
            titleTextView.setText(R.string.alarm_duration);
            // Duration offers seven 30-second steps from 0 to 180, matching the listener's index
            // times 30; for example, index 4 gives 120.
            list.add("0 " + getResources().getString(R.string.seconds));
            list.add("30 " + getResources().getString(R.string.seconds));
            list.add("60 " + getResources().getString(R.string.seconds));
            list.add("90 " + getResources().getString(R.string.seconds));
            list.add("120 " + getResources().getString(R.string.seconds));
            list.add("150 " + getResources().getString(R.string.seconds));
            list.add("180 " + getResources().getString(R.string.seconds));
        }
        // Starts at index 0, in line with the reset of selectedTime above, so if no selection event
        // arrives Done sends 0.
        wheelView.setItems(list, 0);
        wheelView.setOnItemSelectedListener(new WheelView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int selectedIndex, String item) {
                // Reads the field rather than the parameter; both hold the same value because the
                // field was set at the top.
                if (SettingFragment.this.timeType == TIME_TYPE_DELAY) {
                    selectedTime = selectedIndex;
                } else if (SettingFragment.this.timeType == TIME_TYPE_DURATION) {
                    selectedTime = selectedIndex * 30;
                }
            }
        });
        timeDialog.show();

    }
}
