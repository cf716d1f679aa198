/*
 * Hosts the three-tab main screen (home, devices, settings) and routes connection and command
 * results to the tab fragments. A tab click goes through switchTabBar, which restyles the bottom
 * bar and calls switchFragment. switchFragment adds each fragment once under a fixed tag and
 * afterwards only hides and shows it; the tags let onCreate find the same fragments again after
 * recreation. A receiver, live between onResume and onPause, turns status broadcasts into dialogs
 * and toasts and hands each success result to a fragment by its two-character prefix. The BT/SMS
 * toggle sets the API mode on app.
 */
package com.evlafen.secureas.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlafen.secureas.BaseActivity;
import com.evlafen.secureas.Constants;
import com.evlafen.secureas.R;
import com.evlafen.secureas.fragment.DeviceFragment;
import com.evlafen.secureas.fragment.HomeFragment;
import com.evlafen.secureas.fragment.SettingFragment;
import com.evlafen.secureas.model.APIMode;
import com.evlafen.secureas.model.CMD;
import com.evlafen.secureas.service.BleService;
import com.evlafen.secureas.tool.ToastHandler;

public class MainActivity extends BaseActivity implements View.OnClickListener, BaseActivity.BleChangeListener {

    /**
     * onActivityResult compares only the resultCode with this value, not the request code, so any
     * screen that returns it triggers the device list refresh.
     */
    public static final int RESULT_CODE_SENSOR_SETTING = 1000;

    /**
     * Tab indexes shared by selectTab, switchTabBar and switchFragment. Any other index restyles
     * nothing and only hides every existing fragment.
     */
    private static final int TAB_HOME = 0;
    private static final int TAB_DEVICE = 1;
    private static final int TAB_SETTING = 2;

    private FragmentManager fragmentManager;
    private HomeFragment homeFragment;
    private DeviceFragment deviceFragment;
    private SettingFragment settingFragment;

    private TextView titleTextView, btTextView, smsTextView, homeTextView, deviceTextView, settingTextView;
    private ImageView homeImageView, deviceImageView, settingImageView;
    private LinearLayout apiLayout;

    /**
     * The open tab. It is saved under SELECT_TAB so a recreated activity reopens the same tab, and
     * the receiver reads it to decide which fragment reloads on connect.
     */
    private int selectTab = TAB_HOME;

    private static final String SELECT_TAB = "select_index";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        fragmentManager = getSupportFragmentManager();
        setBleChangeListener(this);
        titleTextView = findViewById(R.id.main_title_txt);
        apiLayout = findViewById(R.id.main_api_layout);
        btTextView = findViewById(R.id.main_bt_txt);
        smsTextView = findViewById(R.id.main_sms_txt);
        LinearLayout homeLayout = findViewById(R.id.main_home_layout);
        homeImageView = findViewById(R.id.main_home_img);
        homeTextView = findViewById(R.id.main_home_txt);
        LinearLayout deviceLayout = findViewById(R.id.main_device_layout);
        deviceImageView = findViewById(R.id.main_device_img);
        deviceTextView = findViewById(R.id.main_device_txt);
        LinearLayout settingLayout = findViewById(R.id.main_setting_layout);
        settingImageView = findViewById(R.id.main_setting_img);
        settingTextView = findViewById(R.id.main_setting_txt);

        btTextView.setOnClickListener(this);
        smsTextView.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        deviceLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);

        // After recreation the fragment manager has already restored the fragments, so they are
        // found by the tags used in switchFragment. Without this lookup, the fields would be null
        // and switchFragment would add a second copy on top of the restored one.
        if (savedInstanceState != null) {
            selectTab = savedInstanceState.getInt(SELECT_TAB, TAB_HOME);
            homeFragment = (HomeFragment) fragmentManager.findFragmentByTag("homeFragment");
            deviceFragment = (DeviceFragment) fragmentManager.findFragmentByTag("deviceFragment");
            settingFragment = (SettingFragment) fragmentManager.findFragmentByTag("settingFragment");
        }
        switchTabBar(selectTab);
        // Paired with stopBleService in onDestroy, so each time the activity is recreated the
        // service is stopped and the connection is started again.
        app.startBleConnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The BT/SMS toggle appears only when the user has a phone number. The check runs on every
        // resume, so a number added on another screen takes effect on return.
        if (TextUtils.isEmpty(app.getCurrentUser().getPhone())) {
            apiLayout.setVisibility(View.GONE);
        } else {
            apiLayout.setVisibility(View.VISIBLE);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BleService.BLE_STATUS_OFF);
        filter.addAction(BleService.BLE_STATUS_START_CONNECT);
        filter.addAction(BleService.BLE_STATUS_CONNECTED);
        filter.addAction(BleService.BLE_STATUS_DISCONNECT);
        filter.addAction(BleService.BLE_CHANGE_DATA_SUCCESS);
        filter.addAction(BleService.BLE_CHANGE_DATA_FAIL);
        // The same API-level split as on the PIN screen: from TIRAMISU the receiver is registered
        // as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mainBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mainBroadcastReceiver, filter);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_device_layout:
                switchTabBar(TAB_DEVICE);
                break;
            case R.id.main_home_layout:
                switchTabBar(TAB_HOME);
                break;
            case R.id.main_setting_layout:
                switchTabBar(TAB_SETTING);
                break;
            case R.id.main_bt_txt:
                // Only the tapped button gets its rounded background and the other is cleared to
                // transparent, so exactly one mode looks selected.
                btTextView.setBackgroundResource(R.drawable.api_mode_left_bg);
                smsTextView.setBackgroundColor(Color.TRANSPARENT);
                // The mode stored on app is what later requests read through app.getApiMode(), as
                // the PIN screen does when it sends its command.
                app.setApiMode(APIMode.BT);
                break;
            case R.id.main_sms_txt:
                btTextView.setBackgroundColor(Color.TRANSPARENT);
                smsTextView.setBackgroundResource(R.drawable.api_mode_right_bg);
                app.setApiMode(APIMode.SMS);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECT_TAB, selectTab);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The sensor_area and sensor_name extras are passed to the device fragment. If the device
        // tab was never opened, deviceFragment is null and the result is dropped.
        if (resultCode == RESULT_CODE_SENSOR_SETTING) {
            String location = data.getStringExtra(Constants.extra_sensor_area);
            String name = data.getStringExtra(Constants.extra_sensor_name);
            if (deviceFragment != null) {
                deviceFragment.refresh(location, name);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Swallows the IllegalArgumentException unregisterReceiver throws for a receiver that is
        // not registered.
        try {
            unregisterReceiver(mainBroadcastReceiver);
        } catch (IllegalArgumentException e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including one for recreation, after which onCreate starts the
        // connection again.
        app.stopBleService();
    }

    /**
     * Sets selectTab first so the receiver and onSaveInstanceState see the new tab. It then
     * colours the chosen tab green with its selected icon, gives the other two buttom_text and
     * their normal icons, and finally swaps the fragment.
     */
    private void switchTabBar(int tab) {
        selectTab = tab;
        if (tab == TAB_HOME) {
            titleTextView.setText(R.string.main_home);
            homeImageView.setImageResource(R.mipmap.home_selected);
            homeTextView.setTextColor(getResources().getColor(R.color.green));
            deviceImageView.setImageResource(R.mipmap.device_normal);
            deviceTextView.setTextColor(getResources().getColor(R.color.buttom_text));
            settingImageView.setImageResource(R.mipmap.setting_normal);
            settingTextView.setTextColor(getResources().getColor(R.color.buttom_text));
        } else if (tab == TAB_DEVICE) {
            titleTextView.setText(R.string.main_devices);
            homeImageView.setImageResource(R.mipmap.home_normal);
            homeTextView.setTextColor(getResources().getColor(R.color.buttom_text));
            deviceImageView.setImageResource(R.mipmap.device_selected);
            deviceTextView.setTextColor(getResources().getColor(R.color.green));
            settingImageView.setImageResource(R.mipmap.setting_normal);
            settingTextView.setTextColor(getResources().getColor(R.color.buttom_text));
        } else if (tab == TAB_SETTING) {
            titleTextView.setText(R.string.main_settings);
            homeImageView.setImageResource(R.mipmap.home_normal);
            homeTextView.setTextColor(getResources().getColor(R.color.buttom_text));
            deviceImageView.setImageResource(R.mipmap.device_normal);
            deviceTextView.setTextColor(getResources().getColor(R.color.buttom_text));
            settingImageView.setImageResource(R.mipmap.setting_selected);
            settingTextView.setTextColor(getResources().getColor(R.color.green));
        }
        switchFragment(tab);
    }

    private void switchFragment(int option) {
        // One transaction hides every existing fragment, then adds the chosen one on its first
        // visit or shows it after that, so at most one tab fragment is visible. For example,
        // opening home, then device, then home again: the first commit adds home; the second hides
        // home and adds device; the third hides both and shows home.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        hideFragments(fragmentTransaction);
        if (option == TAB_HOME) {
            if (homeFragment == null) {
                homeFragment = new HomeFragment();
                // These tags must match the findFragmentByTag lookups in onCreate, or restored
                // fragments will not be found.
                fragmentTransaction.add(R.id.main_content_layout, homeFragment, "homeFragment");
            } else {
                fragmentTransaction.show(homeFragment);
            }
        } else if (option == TAB_DEVICE) {
            if (deviceFragment == null) {
                deviceFragment = new DeviceFragment();
                fragmentTransaction.add(R.id.main_content_layout, deviceFragment, "deviceFragment");
            } else {
                fragmentTransaction.show(deviceFragment);
            }
        } else if (option == TAB_SETTING) {
            if (settingFragment == null) {
                settingFragment = new SettingFragment();
                fragmentTransaction.add(R.id.main_content_layout, settingFragment, "settingFragment");
            } else {
                fragmentTransaction.show(settingFragment);
            }
        }
        // commit schedules the transaction on the main thread instead of applying it at once.
        fragmentTransaction.commit();
    }

    /**
     * Fragments still null have never been created, so there is nothing to hide for them.
     */
    private void hideFragments(FragmentTransaction fragmentTransaction) {
        if (homeFragment != null) {
            fragmentTransaction.hide(homeFragment);
        }
        if (deviceFragment != null) {
            fragmentTransaction.hide(deviceFragment);
        }
        if (settingFragment != null) {
            fragmentTransaction.hide(settingFragment);
        }
    }

    private BroadcastReceiver mainBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Bluetooth off, disconnect and command failure all call onFail on every created
            // fragment, visible or hidden.
            if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_OFF)) {
                showBleOffView();
                if (homeFragment != null) homeFragment.onFail();
                if (deviceFragment != null) deviceFragment.onFail();
                if (settingFragment != null) settingFragment.onFail();
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_START_CONNECT)) {
                showConnectDialog();
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_CONNECTED)) {
                dismissConnectDialog();
                ToastHandler.show(MainActivity.this, R.string.connect_success);
                // On connect only the fragment of the open tab reloads; hidden tabs are not told.
                if (selectTab == TAB_HOME && homeFragment != null) {
                    homeFragment.onLoad();
                }
                if (selectTab == TAB_DEVICE && deviceFragment != null) {
                    deviceFragment.onLoad();
                }
                if (selectTab == TAB_SETTING && settingFragment != null) {
                    settingFragment.onLoad();
                }
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_STATUS_DISCONNECT)) {
                dismissConnectDialog();
                ToastHandler.show(MainActivity.this, R.string.connect_fail);
                if (homeFragment != null) homeFragment.onFail();
                if (deviceFragment != null) deviceFragment.onFail();
                if (settingFragment != null) settingFragment.onFail();
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_CHANGE_DATA_SUCCESS)) {
                String result = intent.getStringExtra(Constants.extra_result);
                // The first two characters name the command the result belongs to
                String flag = result.substring(0, 2);
                // "+B" and "+A" go to the home mode handler and "-P" to the home LED status. "-Q"
                // and "-T" go to the device fragment, and "-U", "-H", "-I" and "-J" to the
                // settings fragment. Any other prefix, such as the PIN screen's "+N", is ignored
                // here, and the match ignores case.
                if (flag.equalsIgnoreCase(CMD.get_mode)) {
                    if (homeFragment != null) homeFragment.onSuccessMode(result);
                } else if (flag.equalsIgnoreCase(CMD.set_mode)) {
                    if (homeFragment != null) homeFragment.onSuccessMode(result);
                } else if (flag.equalsIgnoreCase(CMD.get_status_led)) {
                    if (homeFragment != null) homeFragment.onSuccessStatusLed(result);
                } else if (flag.equalsIgnoreCase(CMD.get_sensor_list)) {
                    if (deviceFragment != null) deviceFragment.onSuccess(result);
                } else if (flag.equalsIgnoreCase(CMD.get_sensor_info)) {
                    if (deviceFragment != null) deviceFragment.getSensorInfoSuccess(result);
                } else if (flag.equalsIgnoreCase(CMD.get_volume)) {
                    if (settingFragment != null) settingFragment.onSuccessVolume(result);
                } else if (flag.equalsIgnoreCase(CMD.get_alarm_delay)) {
                    if (settingFragment != null) settingFragment.onSuccessAlarmDelay(result);
                } else if (flag.equalsIgnoreCase(CMD.get_internal_external)) {
                    // For "-I" the third character picks the handler: "-I1…" goes to
                    // onSuccessInternalAlarm, "-I2…" goes to onSuccessExternalSiren, and any other
                    // character is ignored.
                    String mode = result.substring(2, 3);
                    if ("1".equalsIgnoreCase(mode)) {
                        if (settingFragment != null) settingFragment.onSuccessInternalAlarm(result);
                    } else if ("2".equalsIgnoreCase(mode)) {
                        if (settingFragment != null) settingFragment.onSuccessExternalSiren(result);
                    }
                } else if (flag.equalsIgnoreCase(CMD.get_alarm_duration)) {
                    if (settingFragment != null) settingFragment.onSuccessAlarmDuration(result);
                }
            } else if (intent.getAction().equalsIgnoreCase(BleService.BLE_CHANGE_DATA_FAIL)) {
                // The failure broadcast does not say which command failed, so every created
                // fragment gets onFail, not just the one that sent the request.
                ToastHandler.show(MainActivity.this, R.string.operation_fail);
                if (homeFragment != null) homeFragment.onFail();
                if (deviceFragment != null) deviceFragment.onFail();
                if (settingFragment != null) settingFragment.onFail();
            }
        }
    };

    /**
     * Required by BleChangeListener; Bluetooth state is handled through the broadcasts above
     * instead, so both callbacks stay empty.
     */
    @Override
    public void bleStateOn() {

    }

    @Override
    public void bleStateOff() {

    }
}
