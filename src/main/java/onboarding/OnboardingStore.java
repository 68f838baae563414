/*
 * Keeps one boolean in a private preferences file: false until setComplete is called, and true
 * from then on, since nothing here clears it.
 */
package onboarding;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the user went through the terms once.
 */
public class OnboardingStore {

    private static final String KEY_COMPLETE = "onboarding_complete";

    private final SharedPreferences preferences;

    public OnboardingStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("onboarding", Context.MODE_PRIVATE);
    }

    public boolean isComplete() {
        return preferences.getBoolean(KEY_COMPLETE, false);
    }

    public void setComplete() {
        // apply writes to disk in the background, but isComplete sees the new value at once.
        preferences.edit().putBoolean(KEY_COMPLETE, true).apply();
    }
}
