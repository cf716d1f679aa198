package com.evlafen.secureas.model;

/**
 * A sensor enrolled in the alarm host: its two-character area, its one-character type id ("0" to
 * "9", "A" to "D"), its alarm mode and its name.
 */
public class Sensor {
    private String area;
    private String id;
    private int type;
    private String name;

    public Sensor(String area, String id, int type, String name) {
        this.area = area;
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public String getArea() {
        return area;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
