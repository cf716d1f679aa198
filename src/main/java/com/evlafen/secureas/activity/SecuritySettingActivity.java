/*
 * Menu screen whose two rows open the phone-number editor and the PIN editor.
 */
package com.evlafen.secureas.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.evlafen.secureas.BaseActivity;
import com.evlafen.secureas.R;

public class SecuritySettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_setting);

        findViewById(R.id.security_setting_phone_layout).setOnClickListener(this);
        findViewById(R.id.security_setting_pin_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each row starts its editor on top of this screen; nothing is sent to the device from
        // here.
        switch (v.getId()) {
            case R.id.security_setting_phone_layout:
                startActivity(new Intent(this, EditPhoneActivity.class));
                break;
            case R.id.security_setting_pin_layout:
                startActivity(new Intent(this, EditPinActivity.class));
                break;
        }
    }
}
