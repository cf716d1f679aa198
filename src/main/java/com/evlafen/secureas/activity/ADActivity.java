/*
 * Entry screen that asks for location and phone-state permissions on API 23 and above, then
 * decides whether to stay. Once permissions are settled, next() jumps straight to
 * AddAlarmHostActivity if the show_ad preference was saved earlier. Otherwise the screen stays
 * until its button is tapped, which saves that flag, so later launches skip this screen. Denying
 * any permission closes the screen.
 */
package com.evlafen.secureas.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.evlafen.secureas.BaseActivity;
import com.evlafen.secureas.Constants;
import com.evlafen.secureas.R;
import com.evlafen.secureas.tool.ToastHandler;

public class ADActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_CODE_PERMISSION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);


        findViewById(R.id.ad_btn).setOnClickListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int fine_location_permission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
            int coarse_location_permission = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            int phone_state = ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            // A request is made if any one of the three permissions is missing, and next() then
            // waits for the result callback.
            if (fine_location_permission != PackageManager.PERMISSION_GRANTED ||
                    coarse_location_permission != PackageManager.PERMISSION_GRANTED ||
                    phone_state != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_PERMISSION);
            } else {
                next();
            }
        } else {
            next();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ad_btn) {
            // Saving the flag before leaving makes next() skip this screen on later launches.
            app.getPreferenceHandler().putValue(Constants.sp_show_ad, true);
            startActivity(new Intent(this, AddAlarmHostActivity.class));
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // A single denied permission finishes the screen; an empty results array, which the
            // system may deliver when the request is interrupted, skips the loop and reaches
            // next().
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ToastHandler.show(this, R.string.request_permissions_error);
                    finish();
                    return;
                }
            }
            next();
        }
    }

    private void next() {
        // With the flag unset nothing happens and the user stays here to tap the button.
        if (app.getPreferenceHandler().getBoolean(Constants.sp_show_ad, false)) {
            startActivity(new Intent(this, AddAlarmHostActivity.class));
            finish();
        }
    }
}
