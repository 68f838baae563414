/*
 * Calls Throwable.addSuppressed directly when the Android SDK level is 19 or higher, and otherwise
 * falls back to the reflective path in ThrowableSuppressor. The level is read once, by reflection,
 * from Build.VERSION.SDK_INT.
 */
package app.suppress.compat;

import app.suppress.ThrowableSuppressor;

import checks.Checks;

public abstract class ModernThrowableSuppressor extends ThrowableSuppressor {
    private static final class SdkVersionHolder {
        public static final SdkVersionHolder instance = new SdkVersionHolder();
        public static final Integer sdkInt;

        static {
            Integer version;

            try {
                Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (value instanceof Integer) {
                    version = (Integer) value;
                } else {
                    version = null;
                }
            } catch (Throwable e) {
                version = null;
            }

            // A missing class, a non-Integer value or a value of 0 or less leaves sdkInt null.
            sdkInt = version != null && version.intValue() > 0 ? version : null;
        }
    }

    private final boolean isSdkAtLeast(int version) {
        Integer sdkInt = SdkVersionHolder.sdkInt;
        // A null level passes every check, so the direct call is used when no Android SDK level
        // can be read. For example, level 18 fails isSdkAtLeast(19) and goes to super.
        return sdkInt == null || sdkInt.intValue() >= version;
    }

    @Override
    public void addSuppressedSafely(Throwable cause, Throwable exception) {
        Checks.checkNotNull(cause, "cause");
        Checks.checkNotNull(exception, "exception");

        if (this.isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressedSafely(cause, exception);
        }

    }
}
