/*
 * Holds the two-character command codes sent to the device. A request pairs a code with a value,
 * and replies echo the code first. SettingFragment therefore compares a reply with code plus
 * value, so get_volume plus "1" gives "-U1", and strips two characters to read numbers.
 */
package com.evlafen.secureas.model;

public class CMD {
    public static final String get_status_led = "-P";
    public static final String set_status_led = "+P";
    public static final String get_sensor_list = "-Q";
    public static final String set_sensor_mode = "+R";
    public static final String get_sensor_info = "-T";
    public static final String set_sensor_name = "+M";
    public static final String get_sms_phone_list = "-E";
    public static final String set_sms_phone_list = "+E";
    public static final String get_alarm_phone_list = "-D";
    public static final String set_alarm_phone_list = "+D";
    public static final String get_volume = "-U";
    public static final String set_volume = "+U";
    public static final String get_alarm_delay = "-H";
    public static final String set_alarm_delay = "+H";
    public static final String get_alarm_duration = "-J";
    public static final String set_alarm_duration = "+J";
    /**
     * Shared by the internal alarm and the siren; the first digit of the value picks which output.
     */
    public static final String get_internal_external = "-I";
    public static final String set_internal_external = "+I";
    public static final String set_mode = "+A";
    public static final String change_pin = "+N";
    public static final String get_mode = "+B";
}
