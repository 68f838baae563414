/*
 * Keeps one row of user data for each device address in a SQLite table made on first open, and
 * reads, replaces or patches that row. getUserdata maps a row to a Userdata by column position.
 * saveUserdata writes every column and replaces any existing row, so each address keeps a single
 * row. updateLocation changes only the two coordinate columns of a row that already exists. Each
 * call opens the database through the helper and so does disk work on the calling thread, which is
 * why UserEditFragment calls it from worker threads.
 */
package data.userdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollavia.doorpilot1.data.models.Userdata;

/**
 * The user data of each device in SQLite, keyed by the device address.
 */
public class UserdataRepository extends SQLiteOpenHelper {

    /**
     * The single table name used by create, query, insert and update.
     */
    private static final String TABLE = "userdata";

    public UserdataRepository(Context context) {
        // The application context keeps the helper from holding an activity. A null cursor factory
        // uses the default, and the schema version is 1.
        super(context.getApplicationContext(), "userdata.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The address primary key is what lets CONFLICT_REPLACE in saveUserdata overwrite a row.
        // The country id and coordinates default to 0, so a row saved without them reads back as
        // 0.
        db.execSQL("CREATE TABLE " + TABLE + " (address TEXT PRIMARY KEY, street TEXT, postal_code TEXT, "
                + "city TEXT, country_id INTEGER NOT NULL DEFAULT 0, latitude REAL NOT NULL DEFAULT 0, "
                + "longitude REAL NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return the device's user data, or null when none was saved
     */
    public Userdata getUserdata(String address) {
        // A null address is answered with null before any query is made.
        if (address == null) {
            return null;
        }
        // The getters below read this projection by position (0 street through 5 longitude), so
        // its order and theirs must change together. try-with-resources closes the cursor on every
        // return.
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"street", "postal_code", "city", "country_id", "latitude", "longitude"},
                "address = ?", new String[]{address}, null, null, null)) {
            // No row for the address gives null. The primary key allows at most one row, so the
            // first row is the only one.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Userdata userdata = new Userdata(address);
            userdata.setStreet(cursor.getString(0));
            userdata.setPostalCode(cursor.getString(1));
            userdata.setCity(cursor.getString(2));
            userdata.setCountryId(cursor.getInt(3));
            userdata.setLocation(cursor.getDouble(4), cursor.getDouble(5));
            return userdata;
        }
    }

    /**
     * Saves the user data of its device, replacing what was saved before.
     */
    public void saveUserdata(Userdata userdata) {
        ContentValues values = new ContentValues();
        values.put("address", userdata.getDeviceAddress());
        values.put("street", userdata.getStreet());
        values.put("postal_code", userdata.getPostalCode());
        values.put("city", userdata.getCity());
        values.put("country_id", userdata.getCountryId());
        values.put("latitude", userdata.getLatitude());
        values.put("longitude", userdata.getLongitude());
        // Example: saving "AA:BB" twice leaves one row holding the second call's values. Every
        // column comes from this Userdata, so a field it leaves unset overwrites what was stored.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Stores a location fix into the device's user data; a device without user data is left alone.
     */
    public void updateLocation(String address, double latitude, double longitude) {
        if (address != null) {
            ContentValues values = new ContentValues();
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            // An update that matches no row changes nothing, which is how a device without user
            // data is left alone.
            getWritableDatabase().update(TABLE, values, "address = ?", new String[]{address});
        }
    }
}
