package app.errors;

import no.nordicsemi.android.error.GattError;

/**
 * Names the error codes that the DFU library reports, in the library's own words.
 */
public class ErrorCodes {
    public static String describe(int error) {
        return GattError.parse(error);
    }
}
