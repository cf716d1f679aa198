/*
 * Holds a phone number with whether it gets a call, a text, both or neither. This is stored both
 * as two flags and as one type code in which call adds 1 and text adds 2, so both is 3. Each
 * getter rebuilds one form from the other and overwrites it: isCall() and isText() read type,
 * while getType() reads the flags. An object built from a type should have isCall() and isText()
 * read before getType(). After setCall or setText, getType() should be read before the flag
 * getters, or the stale values win.
 */
package com.evlafen.secureas.model;

public class NotificationAlarm {

    private String phone;
    private boolean isCall;
    private boolean isText;
    private int type;
    public static final int TYPE_NULL = 0;
    public static final int TYPE_CALL = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_CALL_TEXT = 3;

    public NotificationAlarm(String phone, int type) {
        this.phone = phone;
        this.type = type;
    }

    public NotificationAlarm(String phone, boolean isCall, boolean isText) {
        this.phone = phone;
        this.isCall = isCall;
        this.isText = isText;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isCall() {
        if (type == TYPE_NULL || type == TYPE_TEXT) {
            isCall = false;
        } else {
            isCall = true;
        }
        return isCall;
    }

    public void setCall(boolean call) {
        isCall = call;
    }

    public boolean isText() {
        if (type == TYPE_NULL || type == TYPE_CALL) {
            isText = false;
        } else {
            isText = true;
        }
        return isText;
    }

    public void setText(boolean text) {
        isText = text;
    }

    public int getType() {
        if (!isCall && !isText) {
            type = TYPE_NULL;
        }
        if (isCall && !isText) {
            type = TYPE_CALL;
        }
        if (!isCall && isText) {
            type = TYPE_TEXT;
        }

        if (isCall && isText) {
            type = TYPE_CALL_TEXT;
        }
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
