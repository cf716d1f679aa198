/*
 * Base fragment that caches the ASApplication from its host activity and offers a helper that
 * writes text to a TextView, mapping null or empty text to an empty string.
 */
package com.evlafen.secureas;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.TextView;

public class BaseFragment extends Fragment {
    public ASApplication app;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        app = (ASApplication) getActivity().getApplication();
        super.onCreate(savedInstanceState);
    }

    public void setValueText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setText("");
        } else {
            textView.setText(text);
        }
    }
}
