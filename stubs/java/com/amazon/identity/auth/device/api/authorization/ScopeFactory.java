package com.amazon.identity.auth.device.api.authorization;

/**
 * Stands in for the Login with Amazon SDK's ScopeFactory (the SDK is not on Maven Central): makes the
 * Scope of a given name.
 */
public class ScopeFactory {
    public static Scope scopeNamed(final String name) {
        return new Scope() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
