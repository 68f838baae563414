/*
 * Launch router that sets no layout. It reads the onboarding store from the app settings and opens
 * either the device control screen or the terms screen.
 */
package com.sollavia.doorpilot1.views.splashscreen;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import onboarding.OnboardingStore;

import com.sollavia.doorpilot1.App;
import com.sollavia.doorpilot1.views.devicecontrol.DeviceControlAc;
import com.sollavia.doorpilot1.views.toc.TocAc;

public class SplashScreenAc extends AppCompatActivity {

    private OnboardingStore onboardingStore;

    private void routeToStart() {
        // A complete onboarding goes straight to device control. Otherwise the terms screen opens,
        // with true passed to its intent builder.
        if (onboardingStore.isComplete()) {
            startActivity(DeviceControlAc.getStartIntent(this));
        } else {
            startActivity(TocAc.newIntent(this, true));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onboardingStore = App.getSettingsStore().getOnboardingStore();
        routeToStart();
    }

}
