package com.evlafen.secureas.model;

/**
 * One request to the alarm host: a two-character command code and its value.
 */
public class API {
    private String cmd;
    private String data;

    public API(String cmd, String data) {
        this.cmd = cmd;
        this.data = data;
    }

    public String getCmd() {
        return cmd;
    }

    public String getData() {
        return data;
    }
}
