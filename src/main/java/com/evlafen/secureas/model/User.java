package com.evlafen.secureas.model;

/**
 * A bound alarm host as stored in the USERS table: its name, the phone number of its SIM card,
 * its Bluetooth address and its PIN.
 */
public class User {
    private int id;
    private String name;
    private String phone;
    private String mac;
    private String pin;
    private String time;

    public User() {
    }

    public User(String mac) {
        this.mac = mac;
    }

    public User(String phone, String mac, String pin) {
        this.phone = phone;
        this.mac = mac;
        this.pin = pin;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
