/*
 * Holds a phone number with two options, mode and UPS, stored both as two flags and as one type
 * code in which UPS adds 1 and mode adds 2, so both is 3. Each getter rebuilds one form from the
 * other and overwrites it: isMode() and isUps() read type, while getType() reads the flags. An
 * object built from a type needs isMode() and isUps() read before getType(), or getType() sees
 * false flags and resets type to TYPE_NULL. After setMode or setUps, getType() must come first.
 */
package com.evlafen.secureas.model;

public class NotificationSystem {

    private String phone;
    private boolean isMode;
    private boolean isUps;
    private int type;
    public static final int TYPE_NULL = 0;
    public static final int TYPE_UPS = 1;
    public static final int TYPE_MODE = 2;
    public static final int TYPE_MODE_UPS = 3;

    public NotificationSystem(String phone, int type) {
        this.phone = phone;
        this.type = type;
    }

    public NotificationSystem(String phone, boolean isMode, boolean isUps) {
        this.phone = phone;
        this.isMode = isMode;
        this.isUps = isUps;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isMode() {
        if (type == TYPE_NULL || type == TYPE_UPS) {
            isMode = false;
        } else {
            isMode = true;
        }
        return isMode;
    }

    public void setMode(boolean mode) {
        isMode = mode;
    }

    public boolean isUps() {
        if (type == TYPE_NULL || type == TYPE_MODE) {
            isUps = false;
        } else {
            isUps = true;
        }
        return isUps;
    }

    public void setUps(boolean ups) {
        isUps = ups;
    }

    public int getType() {
        if (!isMode && !isUps) {
            type = TYPE_NULL;
        }
        if (isMode && !isUps) {
            type = TYPE_MODE;
        }
        if (!isMode && isUps) {
            type = TYPE_UPS;
        }

        if (isMode && isUps) {
            type = TYPE_MODE_UPS;
        }
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}
