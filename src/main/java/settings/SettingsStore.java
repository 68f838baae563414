/*
 * Collects the storage objects App builds and hands each out through a getter. The only object it
 * makes itself is a DeviceSession over the given OnboardingStore, so closing that session marks
 * onboarding complete in the same store that getOnboardingStore returns.
 */
package settings;

import country.CountryResolver;
import data.device.DeviceStore;
import data.userdata.UserdataRepository;
import onboarding.OnboardingStore;
import session.DeviceSession;
import widget.WidgetUpdater;

/**
 * The app's stored data and what goes with it, as App joins it.
 */
public class SettingsStore {

    private final DeviceStore deviceStore;
    private final UserdataRepository userRepository;
    private final CountryResolver countryResolver;
    private final WidgetUpdater widgetUpdater;
    private final OnboardingStore onboardingStore;
    private final DeviceSession deviceSession;

    public SettingsStore(DeviceStore deviceStore, UserdataRepository userRepository, CountryResolver countryResolver,
                         WidgetUpdater widgetUpdater, OnboardingStore onboardingStore) {
        this.deviceStore = deviceStore;
        this.userRepository = userRepository;
        this.countryResolver = countryResolver;
        this.widgetUpdater = widgetUpdater;
        this.onboardingStore = onboardingStore;
        // Built here from the same OnboardingStore reference, so the session and the getter always
        // share one store.
        this.deviceSession = new DeviceSession(onboardingStore);
    }

    public DeviceStore getDeviceStore() {
        return deviceStore;
    }

    public UserdataRepository getUserRepository() {
        return userRepository;
    }

    public CountryResolver getCountryResolver() {
        return countryResolver;
    }

    public WidgetUpdater getWidgetUpdater() {
        return widgetUpdater;
    }

    public OnboardingStore getOnboardingStore() {
        return onboardingStore;
    }

    /**
     * Returns the single session made in the constructor, the same instance on every call.
     */
    public DeviceSession getDeviceSession() {
        return deviceSession;
    }
}
