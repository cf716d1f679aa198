/*
 * Transport choices for a request: Bluetooth or SMS.
 */
package com.evlafen.secureas.model;

/**
 * API模式，蓝牙/短信
 */

public enum APIMode {
    BT, SMS;
}
