/*
 * Immutable value: both fields are final, are set once by the constructor, and have no setters.
 */
package com.akamai.android.sdk;

/**
 * Result of VocService.getRegistrationStatus(): the stored registration id and whether the SDK is
 * registered (active).
 */
public class VocRegistrationStatus {
    private final String registrationId;
    private final boolean active;

    public VocRegistrationStatus(String registrationId, boolean active) {
        this.registrationId = registrationId;
        this.active = active;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public boolean isActive() {
        return active;
    }
}
