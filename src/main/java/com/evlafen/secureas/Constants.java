/*
 * Shared string keys for intent extras and preferences, the database name and version, and
 * Bluetooth timing values used across the app.
 */
package com.evlafen.secureas;

public class Constants {

    //extra
    public static final String extra_phone = "phone";
    public static final String extra_result = "result";
    public static final String extra_cmd = "cmd";
    public static final String extra_data = "data";
    public static final String extra_sensor_area = "sensor_area";
    public static final String extra_sensor_name = "sensor_name";

    //preference
    public static final String config_xml = "config";

    public static final String sp_show_ad = "show_ad";

    //sqlite
    public static final int db_version = 1;
    public static final String db_name = "alarm_host";


    //time
    public static final int ble_search_time = 5 * 1000;
    public static final int ble_connect_timeout = 10 * 1000;
    public static final int ble_change_timeout = 5 * 1000;
    public static final int ble_connect_delayed = 1 * 1000;

}
