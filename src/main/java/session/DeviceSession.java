package session;

import onboarding.OnboardingStore;

/**
 * The terms session: closing it, once the user moves on to the device, completes onboarding.
 */
public class DeviceSession {

    private final OnboardingStore onboardingStore;

    public DeviceSession(OnboardingStore onboardingStore) {
        this.onboardingStore = onboardingStore;
    }

    public void close() {
        onboardingStore.setComplete();
    }
}
