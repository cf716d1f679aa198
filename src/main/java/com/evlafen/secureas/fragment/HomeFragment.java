package com.evlafen.secureas.fragment;

import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.evlafen.secureas.R;
import com.evlafen.secureas.model.API;
import com.evlafen.secureas.model.APIMode;
import com.evlafen.secureas.model.CMD;
import com.evlafen.secureas.widget.LazyLoadFragment;
import com.evlafen.secureas.widget.ListViewSwipeRefreshLayout;

/**
 * Shows and changes the alarm host's mode and the state of its status LED. lazyLoad binds one
 * swipe layout and four buttons; if connected, it starts a refresh that sends get_mode over
 * Bluetooth. onSuccessMode updates the three mode buttons and, for a get_mode reply only, chains a
 * get_status_led request. onSuccessStatusLed sets the LED button from that reply and stops the
 * spinner. The mode buttons send set_mode through the app's current API mode and change only when
 * the reply comes back. The LED button changes its own look before it sends set_status_led.
 */
public class HomeFragment extends LazyLoadFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private ListViewSwipeRefreshLayout swipeRefreshLayout;
    /**
     * After initMode runs with 0, 1 or 2, exactly one of these three mode buttons shows on.
     */
    private Button armedModeButton;
    private Button disarmedModeButton;
    private Button atHomeModeButton;
    private Button statusLedButton;



    @Override
    protected int setContentView() {
        return R.layout.fragment_home;
    }

    @Override
    protected void lazyLoad() {
        swipeRefreshLayout = (ListViewSwipeRefreshLayout) findViewById(R.id.home_swipeRefreshLayout);
        armedModeButton = (Button) findViewById(R.id.home_armed_mode_btn);
        disarmedModeButton = (Button) findViewById(R.id.home_disarmed_mode_btn);
        atHomeModeButton = (Button) findViewById(R.id.home_at_home_mode_btn);
        statusLedButton = (Button) findViewById(R.id.home_status_led_btn);

        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.swipe_refresh_bg);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        armedModeButton.setOnClickListener(this);
        disarmedModeButton.setOnClickListener(this);
        atHomeModeButton.setOnClickListener(this);
        statusLedButton.setOnClickListener(this);

        // Without a connection nothing loads automatically; pulling to refresh still sends
        // get_mode.
        if (app.isConnect()) {
            onLoad();
        }
    }

    @Override
    protected void stopLoad() {
        super.stopLoad();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_armed_mode_btn:
                // The codes sent here match initMode: "2" armed, "0" disarmed, "1" at home. The
                // buttons keep their current look until the set_mode reply reaches onSuccessMode.
                app.requestAPI(new API(CMD.set_mode, "2"), app.getApiMode());
                break;
            case R.id.home_disarmed_mode_btn:
                app.requestAPI(new API(CMD.set_mode, "0"), app.getApiMode());
                break;
            case R.id.home_at_home_mode_btn:
                app.requestAPI(new API(CMD.set_mode, "1"), app.getApiMode());
                break;
            case R.id.home_status_led_btn:
                setStatusLED();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Always sent over Bluetooth, whatever API mode the app is set to.
        app.requestAPI(new API(CMD.get_mode, "0"), APIMode.BT);
    }

    public void onLoad() {
        // onSuccessMode does not clear the spinner, so it stays on through both the mode and the
        // LED step, until onSuccessStatusLed or onFail.
        swipeRefreshLayout.setRefreshing(true);
        onRefresh();
    }

    public void onSuccessMode(String result) {
        // The reply prefix tells a refresh, which goes on to fetch the LED state, from a mode
        // change, which only redraws the buttons.
        if (result.startsWith(CMD.get_mode)) {
            // The mode is the reply's last character; a reply ending in "1" shows at home as on. A
            // non-digit there makes parseInt throw.
            String code = result.substring(result.length() - 1);
            int mode = Integer.parseInt(code);
            initMode(mode);

            // Chained here, so the LED state is fetched only after the mode reply has arrived.
            app.requestAPI(new API(CMD.get_status_led, "11"), APIMode.BT);
        } else if (result.startsWith(CMD.set_mode)){
            String code = result.substring(result.length() - 1);
            int mode = Integer.parseInt(code);
            initMode(mode);
        }
    }

    public void onSuccessStatusLed(String result) {
        swipeRefreshLayout.setRefreshing(false);

        // On only when the reply equals the get_status_led prefix followed by "1", ignoring case;
        // any other reply shows off.
        if ((CMD.get_status_led + "1").equalsIgnoreCase(result)) {
            statusLedButton.setBackgroundResource(R.drawable.main_switch_on);
            statusLedButton.setText(R.string.on);
            statusLedButton.setTextColor(getResources().getColor(R.color.subtext));
        } else {
            statusLedButton.setBackgroundResource(R.drawable.main_switch_off);
            statusLedButton.setText(R.string.off);
            statusLedButton.setTextColor(Color.WHITE);
        }
    }

    public void onFail() {
        swipeRefreshLayout.setRefreshing(false);
    }

    // 0 = disarmed, 1 = at home, 2 = armed
    private void initMode(int mode) {
        // Any value other than 0, 1 or 2 leaves all three buttons as they were.
        if (mode == 0) {
            armedModeButton.setBackgroundResource(R.drawable.main_switch_off);
            armedModeButton.setText(R.string.off);
            armedModeButton.setTextColor(Color.WHITE);

            disarmedModeButton.setBackgroundResource(R.drawable.main_switch_on);
            disarmedModeButton.setText(R.string.on);
            disarmedModeButton.setTextColor(getResources().getColor(R.color.subtext));

            atHomeModeButton.setBackgroundResource(R.drawable.main_switch_off);
            atHomeModeButton.setText(R.string.off);
            atHomeModeButton.setTextColor(Color.WHITE);

        } else if (mode == 1) {
            armedModeButton.setBackgroundResource(R.drawable.main_switch_off);
            armedModeButton.setText(R.string.off);
            armedModeButton.setTextColor(Color.WHITE);

            disarmedModeButton.setBackgroundResource(R.drawable.main_switch_off);
            disarmedModeButton.setText(R.string.off);
            disarmedModeButton.setTextColor(Color.WHITE);

            atHomeModeButton.setBackgroundResource(R.drawable.main_switch_on);
            atHomeModeButton.setText(R.string.on);
            atHomeModeButton.setTextColor(getResources().getColor(R.color.subtext));

        } else if (mode == 2) {
            armedModeButton.setBackgroundResource(R.drawable.main_switch_on);
            armedModeButton.setText(R.string.on);
            armedModeButton.setTextColor(getResources().getColor(R.color.subtext));

            disarmedModeButton.setBackgroundResource(R.drawable.main_switch_off);
            disarmedModeButton.setText(R.string.off);
            disarmedModeButton.setTextColor(Color.WHITE);

            atHomeModeButton.setBackgroundResource(R.drawable.main_switch_off);
            atHomeModeButton.setText(R.string.off);
            atHomeModeButton.setTextColor(Color.WHITE);
        }
    }

    private void setStatusLED() {
        // Stays empty when the label matches neither string, and then no request is sent.
        String value = "";
        String text = statusLedButton.getText().toString();
        // The current state is read from the button's label, so the label must match the on or off
        // string resource exactly.
        if (text.equalsIgnoreCase(getResources().getString(R.string.off))) {
            // The button changes before the request is sent, so it shows the requested state, not
            // a confirmed one.
            statusLedButton.setBackgroundResource(R.drawable.main_switch_on);
            statusLedButton.setText(R.string.on);
            statusLedButton.setTextColor(getResources().getColor(R.color.subtext));
            value = "1";
        } else if (text.equalsIgnoreCase(getResources().getString(R.string.on))) {
            statusLedButton.setBackgroundResource(R.drawable.main_switch_off);
            statusLedButton.setText(R.string.off);
            statusLedButton.setTextColor(Color.WHITE);
            value = "0";
        }

        if (!TextUtils.isEmpty(value)) {
            // Sent through the app's current API mode, unlike the refresh requests, which always
            // use Bluetooth.
            app.requestAPI(new API(CMD.set_status_led, value), app.getApiMode());
        }
    }
}
