package com.amazon.identity.auth.device.api.authorization;

/**
 * Stands in for the Login with Amazon SDK's Scope (the SDK is not on Maven Central): one permission an
 * AuthorizeRequest asks for, made by ScopeFactory.
 */
public interface Scope {
}
