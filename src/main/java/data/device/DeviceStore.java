package data.device;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.sollavia.doorpilot1.data.models.Device;

import java.util.HashMap;
import java.util.Map;

/**
 * The known devices in SQLite, keyed by address, and the address of the last connected device.
 * Every write posts the changed device to the LiveData that observe it.
 */
public class DeviceStore extends SQLiteOpenHelper {

    public static final String DEFAULT_PASSCODE = "112233445566";

    private static final String TABLE = "device";
    private static final String KEY_LAST_DEVICE = "last_device";

    private final SharedPreferences preferences;
    private final Map<String, MutableLiveData<Device>> observed = new HashMap<>();

    public DeviceStore(Context context) {
        super(context.getApplicationContext(), "devices.db", null, 1);
        preferences = context.getApplicationContext().getSharedPreferences("device_store", Context.MODE_PRIVATE);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (address TEXT PRIMARY KEY, name TEXT, username TEXT, "
                + "passcode TEXT, door_gk INTEGER NOT NULL DEFAULT 0, "
                + "last_backend_send INTEGER NOT NULL DEFAULT 0, theme INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @param withPasscode false leaves the passcode out (null)
     * @return the stored device, or null when the address is unknown
     */
    public Device loadDevice(String address, boolean withPasscode) {
        if (address == null) {
            return null;
        }
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"name", "username", "passcode", "door_gk", "last_backend_send"},
                "address = ?", new String[]{address}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Device(address, cursor.getString(0), cursor.getString(1),
                    withPasscode ? cursor.getString(2) : null, cursor.getInt(3), cursor.getLong(4));
        }
    }

    /**
     * The stored device without its passcode, or null.
     */
    public Device getDevice(String address) {
        return loadDevice(address, false);
    }

    /**
     * Stores a device. A device that is already stored keeps its record unless replace is set.
     */
    public void saveDevice(Device device, boolean replace) {
        ContentValues values = new ContentValues();
        values.put("address", device.getAddress());
        values.put("name", device.getName());
        values.put("username", device.getUsername());
        values.put("passcode", device.getPasscode());
        values.put("door_gk", device.getDoorGk());
        values.put("last_backend_send", device.getLastBackendSend());
        getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
        notifyChanged(device.getAddress());
    }

    /**
     * A LiveData that holds the stored device (without passcode) and follows its later changes.
     */
    public LiveData<Device> observeDevice(String address) {
        synchronized (observed) {
            MutableLiveData<Device> liveData = observed.get(address);
            if (liveData == null) {
                liveData = new MutableLiveData<>(getDevice(address));
                observed.put(address, liveData);
            }
            return liveData;
        }
    }

    public void setUsername(String address, String username) {
        ContentValues values = new ContentValues();
        values.put("username", username);
        update(address, values);
    }

    public void updatePasscode(String address, String passcode) {
        ContentValues values = new ContentValues();
        values.put("passcode", passcode);
        update(address, values);
    }

    public void setDefaultPasscode(String address) {
        updatePasscode(address, DEFAULT_PASSCODE);
    }

    public void clearPasscode(String address) {
        updatePasscode(address, null);
    }

    /**
     * Stores the theme of the device's firmware.
     *
     * @return the device, or null when the address is unknown
     */
    public Device setFirmwareTheme(String address, int theme) {
        ContentValues values = new ContentValues();
        values.put("theme", theme);
        update(address, values);
        return loadDevice(address, true);
    }

    public void setDoorGk(String address, int doorGk) {
        ContentValues values = new ContentValues();
        values.put("door_gk", doorGk);
        update(address, values);
    }

    public void setLastBackendSend(String address, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("last_backend_send", timestamp);
        update(address, values);
    }

    public void setLastDevice(String address) {
        preferences.edit().putString(KEY_LAST_DEVICE, address).apply();
    }

    public String getLastDevice() {
        return preferences.getString(KEY_LAST_DEVICE, null);
    }

    public void clearLastDevice() {
        preferences.edit().remove(KEY_LAST_DEVICE).apply();
    }

    private void update(String address, ContentValues values) {
        if (address != null) {
            getWritableDatabase().update(TABLE, values, "address = ?", new String[]{address});
            notifyChanged(address);
        }
    }

    private void notifyChanged(String address) {
        MutableLiveData<Device> liveData;
        synchronized (observed) {
            liveData = observed.get(address);
        }
        if (liveData != null) {
            liveData.postValue(getDevice(address));
        }
    }
}
