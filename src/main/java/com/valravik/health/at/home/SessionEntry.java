package com.valravik.health.at.home;

/**
 * One auto-pairing entry: a device address and the PIN to pair it with.
 */
public class SessionEntry {

    private String address;
    private String pin;

    public String getAddress() {
        return address;
    }

    public SessionEntry setAddress(String address) {
        this.address = address;
        return this;
    }

    public String getPin() {
        return pin;
    }

    public SessionEntry setPin(String pin) {
        this.pin = pin;
        return this;
    }
}
