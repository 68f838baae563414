package com.sollavia.doorpilot1;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.bluetooth.BluetoothScanner;
import app.dfu.DfuController;
import app.location.LocationService;
import app.protocol.ProtocolStateMachine;
import app.session.SessionController;
import ble.BasicGattProfile;
import ble.BleConnection;
import ble.SecureGattProfile;
import country.CountryResolver;
import data.device.DeviceStore;
import data.userdata.UserdataRepository;
import onboarding.OnboardingStore;
import scanner.Scanner;
import settings.SettingsStore;
import status.StatusSource;
import widget.WidgetUpdater;

/**
 * Creates the app's parts once and joins them: every part that talks to the door drive shares the
 * one BleConnection.
 */
public class App extends Application {

    private static Scanner scanner;
    private static SettingsStore settingsStore;
    private static LocationService locationService;

    public static Scanner getScanner() {
        return scanner;
    }

    public static SettingsStore getSettingsStore() {
        return settingsStore;
    }

    public static LocationService getLocationService() {
        return locationService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BleConnection connection = new BleConnection(this,
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE), new SecureGattProfile());
        // The device list scans for door drives, the DFU controller for a drive in DFU mode.
        BluetoothScanner deviceScanner = new BluetoothScanner(this, new SecureGattProfile());
        BluetoothScanner dfuScanner = new BluetoothScanner(this, new BasicGattProfile());
        scanner = new Scanner(connection, new SessionController(connection),
                new DfuController(this, connection, dfuScanner), new StatusSource(connection),
                new ProtocolStateMachine(connection), deviceScanner);
        settingsStore = new SettingsStore(new DeviceStore(this), new UserdataRepository(this),
                new CountryResolver(this), new WidgetUpdater(), new OnboardingStore(this));
        locationService = new LocationService(this);
    }
}
