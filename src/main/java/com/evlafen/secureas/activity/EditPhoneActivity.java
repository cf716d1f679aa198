/*
 * Lets the user edit the stored phone number. onCreate pre-fills the field from the user held by
 * app. The done button writes a non-empty entry to that in-memory user and to the database, then
 * closes the screen.
 */
package com.evlafen.secureas.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.evlafen.secureas.BaseActivity;
import com.evlafen.secureas.R;
import com.evlafen.secureas.db.DBHandler;
import com.evlafen.secureas.model.User;
import com.evlafen.secureas.tool.ToastHandler;
import com.evlafen.secureas.widget.ClearEditText;

public class EditPhoneActivity extends BaseActivity implements View.OnClickListener {

    private String phone;
    private ClearEditText phoneEditText;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_phone);
        phoneEditText = findViewById(R.id.edit_phone_edtTxt);
        findViewById(R.id.edit_phone_done_btn).setOnClickListener(this);

        phone = app.getCurrentUser().getPhone();
        if (!TextUtils.isEmpty(phone)) {
            phoneEditText.setText(phone);
            // The cursor goes after the last character, so typing adds to the existing number
            // instead of replacing it from the start.
            phoneEditText.setSelection(phone.length());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_phone_done_btn) {
            phone = phoneEditText.getText().toString();
            // An empty field only shows a toast and leaves the screen open; nothing is saved in
            // that case.
            if (TextUtils.isEmpty(phone)) {
                ToastHandler.show(this, R.string.phone_empty);
            } else {
                User user = app.getCurrentUser();
                user.setPhone(phone);
                // The same user object is handed back to app, and its id and new phone go to
                // DBHandler, so both copies end up with the entered value.
                app.setCurrentUser(user);
                DBHandler.getInstance(this).editPhone(user.getId(), user.getPhone());
                ToastHandler.show(this, R.string.operation_success);
                finish();
            }
        }
    }
}
