package com.sollavia.doorpilot1.views.devicecontrol;

import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;

import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.data.models.Device;
import com.sollavia.doorpilot1.data.models.Userdata;

import country.CountryResolver;
import data.device.DeviceStore;
import app.dfu.DfuControl;
import app.location.LocationProvider;
import app.model.ValueHolder;
import ble.BleConnection;
import ble.DeviceControlState;
import app.protocol.ConnectionController;
import app.protocol.ProtocolEvent;
import scanner.Scanner;
import app.session.SessionController;
import settings.SettingsStore;
import status.StatusSource;
import data.userdata.UserdataRepository;
import app.util.TimeUtils;
import app.version.Version;
import app.version.Versions;
import widget.WidgetUpdater;

import java.util.concurrent.TimeUnit;

/**
 * Combines pairing, firmware, protocol and location sources into device, user data, command and
 * event LiveData for the device control screen.
 */
public class DeviceControlViewModel extends AndroidViewModel {

    // repositories
    private BleConnection connection;
    private StatusSource statusSource;
    private ConnectionController eventSource;
    private SessionController sessionController;
    private DfuControl dfuControl;
    private DeviceStore deviceRepository;
    private UserdataRepository userRepository;
    private CountryResolver countryResolver;
    private WidgetUpdater widgetUpdater;
    private LocationProvider locationProvider;

    // LiveData sources
    private MediatorLiveData<Device> deviceLiveData;
    private MediatorLiveData<Userdata> userLiveData;
    @SuppressWarnings("rawtypes")
    private MutableLiveData eventLiveData;
    private MediatorLiveData<ProtocolEvent> commandLiveData;

    private String pendingAddress;
    private String deviceAddress;


    /**
     * 86,400,000 ms, the age after which a device counts as not sent to the backend.
     */
    private static final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

    public DeviceControlViewModel(Application application) {
        super(application);
        // get repositories
        initRepositories();
        // setup sources
        setupSources();
    }

    private void initRepositories() {
        // get scanner repositories
        Scanner scanner = App.getScanner();
        connection = scanner.getConnection();
        statusSource = scanner.getStatusSource();
        eventSource = scanner.getEventSource();
        sessionController = scanner.getSessionController();
        dfuControl = scanner.getDfuControl();

        // get data repositories
        SettingsStore settingsStore = App.getSettingsStore();
        deviceRepository = settingsStore.getDeviceStore();
        userRepository = settingsStore.getUserRepository();
        countryResolver = settingsStore.getCountryResolver();
        widgetUpdater = settingsStore.getWidgetUpdater();

        // get the location provider
        locationProvider = App.getLocationService().getLocationProvider();
    }

    /**
     * Setup sources. Sources can be added by calling addSource with another LiveData object
     */
    private void setupSources() {
        userLiveData = new MediatorLiveData<>();
        //noinspection unchecked
        userLiveData.addSource(locationProvider.getLocationData(), this::onLocationChanged);

        // -1: no event yet
        eventLiveData = new MutableLiveData<>(new ValueHolder<>(-1));

        deviceLiveData = new MediatorLiveData<>();
        //noinspection unchecked
        deviceLiveData.addSource(connection.getStateHolder(), (DeviceControlState state) -> {
            // mode 2: connected
            if (state != null && state.getState() == 2 && state.getAddress() != null) {
                // Only a connected state with an address sets deviceAddress. Reaching it stores
                // that address as the last device and ends the pending connect.
                deviceAddress = state.getAddress();
                deviceRepository.setLastDevice(deviceAddress);
                pendingAddress = null;
            } else {
                deviceAddress = null;
            }
            // Runs for every state, so a lost connection also clears the device LiveData.
            refreshDevice(true);
        });
        deviceLiveData.addSource(dfuControl.getFirmwareVersion(), (Version firmwareVersion) -> {
            if (firmwareVersion != null) { // firmwareVersion exists
                // Firmware versions arriving while not connected, or without an address, are
                // dropped.
                if (isConnected() && deviceAddress != null) { // connected
                    checkBackendSync();
                    new Thread(() -> {
                        checkFirmwareVersion(firmwareVersion); // check for compatibility
                        Device device = deviceRepository.setFirmwareTheme(deviceAddress, firmwareVersion.getTheme()); // save the firmware theme
                        if (device != null) {
                            deviceLiveData.postValue(device); // push new device
                        }
                    }).start();
                }
            }
        });

        commandLiveData = new MediatorLiveData<>();
        //noinspection unchecked
        commandLiveData.addSource(eventSource.getState(), (ProtocolEvent command) -> {
            handleCommand(command);
            // handleCommand sees every event, but only events with an even mode are forwarded.
            // For example, mode 4 is forwarded and mode 5 is not.
            if ((command.getMode() & 0b0001) == 0) {
                commandLiveData.postValue(command);
            }
        });
    }

    private void onLocationChanged(Location location) {
        if (location != null) {
            new Thread(() -> {
                // The location is stored for whichever device address is current when the thread
                // runs.
                userRepository.updateLocation(deviceAddress, location.getLatitude(), location.getLongitude()); // save the new location into database
                Userdata userdata = userRepository.getUserdata(deviceAddress); // get the user data
                userLiveData.postValue(userdata);   // push new data
            }).start();
        }
    }

    /**
     * Loads the device from the device repository and pushes it. May also reload the user data.
     *
     * @param reloadUserData true, if the userdata should be loaded
     */
    private void refreshDevice(boolean reloadUserData) {
        if (deviceAddress != null) {
            new Thread(() -> {
                Device device = deviceRepository.loadDevice(deviceAddress, true);
                deviceLiveData.postValue(device);

                if (reloadUserData) {
                    Userdata userdata = userRepository.getUserdata(deviceAddress);
                    if (userdata == null) {
                        // 0: no user data
                        eventLiveData.postValue(new ValueHolder<>(0));
                    } else {
                        userLiveData.postValue(userdata);
                        // Without user data, event 0 is posted and the default passcode check is
                        // skipped.
                        checkDefaultPasscode(device);
                    }
                } else {
                    checkDefaultPasscode(device);
                }
            }).start();
        } else {
            // setValue rather than postValue, so this branch must run on the main thread.
            deviceLiveData.setValue(null);
        }
    }

    /**
     * This is called on every new protocol event.
     *
     * @param event the protocol event (command)
     */
    private void handleCommand(ProtocolEvent event) {
        // state 0: success
        if (event.getState() == 0) {
            new Thread(() -> {
                Userdata userdata = userRepository.getUserdata(deviceAddress);
                widgetUpdater.update(getApplication().getApplicationContext(), event.getSession(), userdata); // update the widget
                deviceRepository.setLastBackendSend(deviceAddress, event.getSession().getTimestamp()); // remember the last backend send
            }).start();
        }
    }


    /**
     * Compares the firmware version with the current one and posts an event if they differ.
     *
     * @param firmwareVersion the version read from the device
     */
    private void checkFirmwareVersion(Version firmwareVersion) {
        // Only -1 and 1 post an event; equal versions post nothing.
        int compareResult = Versions.compareToCurrent(firmwareVersion);
        if (compareResult == -1) {
            eventLiveData.postValue(new ValueHolder<>(4));
        } else if (compareResult == 1) {
            eventLiveData.postValue(new ValueHolder<>(5));
        }
    }

    /**
     * Starts an update if the device was not sent to the backend within {@link #ONE_DAY_MILLIS}, else refreshes the status
     */
    void checkBackendSync() {
        new Thread(() -> {
            Device device = deviceRepository.loadDevice(deviceAddress, true);
            // A missing device takes the status refresh path. Example: now = 1,000,000,000 and
            // last send = 900,000,000; now minus one day is 913,600,000, which is later, so an
            // update starts.
            if (device != null &&
                    TimeUtils.now() - ONE_DAY_MILLIS > device.getLastBackendSend()
            ) {
                // mode 1: update
                eventSource.startWithMode(1);
            } else {
                statusSource.refreshStatus();
            }
        }).start();
    }

    /**
     * Tests if the passcode is the default one. If this is the case, an event is posted.
     *
     * @param device the device to check
     */
    private void checkDefaultPasscode(Device device) {
        if (device != null && DeviceStore.DEFAULT_PASSCODE.equals(device.getPasscode())) { // passcode is still default
            eventLiveData.postValue(new ValueHolder<>(2));
        }
    }


    void disconnect() {
        connection.requestDisconnect();
        deviceRepository.clearLastDevice();
    }

    /**
     * Requests a new location if the location permissions are granted
     */
    void startLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both fine and coarse location must be granted. Below API 23 the check is skipped,
            // since permissions are granted at install.
            if (getApplication().getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    getApplication().getApplicationContext().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        locationProvider.refresh();
    }

    public LiveData<Device> getDevice() {
        return deviceLiveData;
    }

    String getDeviceAddress() {
        // Reads the last delivered device value, which can lag behind deviceAddress because
        // devices are posted from background threads.
        Device device = deviceLiveData.getValue();
        if (device == null) return null;
        return device.getAddress();
    }

    String getPendingAddress() {
        return pendingAddress;
    }


    public LiveData<DeviceControlState> getPairingState() {
        return connection.getStateHolder();
    }

    public LiveData<?> getStatus() {
        return statusSource.observeStatus();
    }

    public LiveData<ProtocolEvent> getCommand() {
        return commandLiveData;
    }

    /**
     * @return the current selected country name
     */
    public String getCountryName() {
        Userdata userData = userLiveData.getValue();
        if (userData != null) {
            return countryResolver.getCountryName(userData.getCountryId());
        } else {
            return countryResolver.getDefaultCountryName(getApplication().getApplicationContext());
        }
    }

    /**
     * @return the uri of the current country
     */
    public Uri getCountryUri() {
        Userdata userData = userLiveData.getValue();
        if (userData != null) {
            return countryResolver.getCountryUri(userData.getCountryId());
        } else {
            return countryResolver.getDefaultCountryUri(getApplication().getApplicationContext());
        }
    }

    public LiveData<Userdata> getUserData() {
        return userLiveData;
    }

    LiveData<ValueHolder<Integer>> getEvents() {
        return eventLiveData;
    }


    public boolean isConnected() {
        // mode 2: connected
        return connection.getStateHolder().getValue() != null && connection.getStateHolder().getValue().getState() == 2;
    }

    /**
     * Reload the device from the database without reloading the user data
     */
    void reloadDevice() {
        refreshDevice(false);
    }

    void clearPasscode(String address) {
        new Thread(() -> deviceRepository.clearPasscode(address)).start();
    }


    void readFirmwareVersion() {
        requestFirmwareVersion();
    }

    void requestFirmwareVersion() {
        dfuControl.readFirmwareVersion();
    }

    public void clearCommand() {
        commandLiveData.setValue(null);
    }


    public void setStatus(int statusCode) {
        statusSource.setStatus(statusCode);
    }

    public void resetCommand() {
        // The command is cleared with setValue, so this must be called on the main thread.
        clearCommand();
        eventSource.start();
    }

    /**
     * Connects to the last device if the connection allows auto connect
     */
    void autoConnect() {
        String address = deviceRepository.getLastDevice();
        // Needs both a remembered last device and permission from the connection.
        if (connection.isDisconnected() && address != null) {
            connect(address);
        }
    }

    public void setDeviceMode(int doorMode) {
        // Door mode 0 is never stored.
        if (doorMode != 0) {
            new Thread(() -> deviceRepository.setDoorGk(deviceAddress, doorMode)).start();
        }
    }

    public void cancelConnecting() {
        connection.cancelConnecting();
    }


    void savePasscode(String passcode) {
        new Thread(() -> {
            // The padded passcode is saved both for the device and as the token.
            deviceRepository.updatePasscode(deviceAddress, SessionController.padId(passcode));

            // also save the token
            sessionController.send(SessionController.padId(passcode));
        }).start();
    }


    void connect(String address) {
        // Set before loading so the pending address is known at once. It is cleared only when a
        // connected state arrives.
        pendingAddress = address;
        new Thread(() -> {
            Device device = deviceRepository.loadDevice(address, true);
            // An unknown address ends here without an event, and pendingAddress stays set.
            if (device == null) return;
            if (TextUtils.isEmpty(device.getPasscode())) { // no passcode stored for this device
                eventLiveData.postValue(new ValueHolder<>(1));
            } else {
                connection.connect(address, device.getPasscode(), true);
            }
        }).start();
    }

    void connectWithPasscode(String address, String passcode) {
        pendingAddress = address;

        new Thread(() -> {
            // The passcode is stored before connecting, so it is kept even if the connection
            // fails.
            deviceRepository.updatePasscode(address, passcode);
            connection.connect(address, passcode, true);
        }).start();
    }

}
