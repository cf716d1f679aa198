/*
 * Holds the app-wide session state: the current user, the chosen transport mode, a connection
 * flag, and a preferences handler that is built on first use. Commands go through requestAPI. It
 * either hands an API's command and data to BleService as an intent, or opens the SMS composer
 * addressed to the current user's phone. The current user must be set before SMS sending or
 * getCurrentUser is used, because getCurrentUser throws when no user is set.
 */
package com.evlafen.secureas;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evlafen.secureas.model.API;
import com.evlafen.secureas.model.APIMode;
import com.evlafen.secureas.model.User;
import com.evlafen.secureas.service.BleService;
import com.evlafen.secureas.tool.PreferenceHandler;

public class ASApplication extends Application {
    private PreferenceHandler preferenceHandler;

    private User user;
    private APIMode apiMode;
    private boolean isConnect = false;


    @Override
    public void onCreate() {
        super.onCreate();
        // Bluetooth is the default mode at start; screens may switch it later with setApiMode.
        setApiMode(APIMode.BT);
    }

    public PreferenceHandler getPreferenceHandler() {
        // Created on first use and reused afterwards, backed by the private preferences file named
        // by Constants.config_xml.
        if (preferenceHandler == null) {
            preferenceHandler = new PreferenceHandler(getApplicationContext(), Constants.config_xml, Context.MODE_PRIVATE);
        }
        return preferenceHandler;
    }

    public User getCurrentUser() {
        if (user == null) {
            throw new RuntimeException("Error: User is empty.");
        }
        return user;
    }

    public void setCurrentUser(User user) {
        this.user = user;
    }

    public APIMode getApiMode() {
        return apiMode;
    }

    public void setApiMode(APIMode apiMode) {
        this.apiMode = apiMode;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean connect) {
        isConnect = connect;
    }

    public void startBleConnect() {
        Intent intent = new Intent(getApplicationContext(), BleService.class);
        intent.setAction(BleService.ACTION_CONNECT);
        startService(intent);
    }

    public void stopBleService() {
        stopService(new Intent(getApplicationContext(), BleService.class));
    }

    private void bleChangeData(API api) {
        if (api == null) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), BleService.class);
        intent.setAction(BleService.ACTION_CHANGE_DATA);
        intent.putExtra(Constants.extra_cmd, api.getCmd());
        intent.putExtra(Constants.extra_data, api.getData());
        startService(intent);
    }

    private void sendSMS(API api) {
        if (api == null) {
            return;
        }
        if (TextUtils.isEmpty(getCurrentUser().getPhone())) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + getCurrentUser().getPhone()));
        // Example: PIN 1234, command XY and data 0 give the body 1234XY0 followed by a newline.
        intent.putExtra("sms_body", getCurrentUser().getPin() + api.getCmd() + api.getData() + "\n");
        // The new-task flag is needed because this starts an activity from the application context
        // rather than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    public void requestAPI(API api, APIMode apiMode) {
        // Only SMS takes the text route; any other value, null included, goes over Bluetooth, and
        // the stored apiMode field is not consulted here.
        if (apiMode == APIMode.SMS) {
            sendSMS(api);
        } else {
            bleChangeData(api);
        }
    }
}
