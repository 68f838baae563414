package com.sollavia.doorpilot1.data.models;

/**
 * A door drive as the app knows it: the scanned address and name, plus what is stored for it.
 */
public class Device {

    private final String address;
    private final String name;
    private String username;
    private String passcode;
    private int doorGk;
    private long lastBackendSend;

    public Device(String address, String name) {
        this(address, name, null, null, 0, 0L);
    }

    public Device(String address, String name, String username, String passcode, int doorGk, long lastBackendSend) {
        this.address = address;
        this.name = name;
        this.username = username;
        this.passcode = passcode;
        this.doorGk = doorGk;
        this.lastBackendSend = lastBackendSend;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPasscode() {
        return passcode;
    }

    /**
     * The door mode last set from the app, 0 when none was.
     */
    public int getDoorGk() {
        return doorGk;
    }

    public long getLastBackendSend() {
        return lastBackendSend;
    }
}
