package com.amazon.identity.auth.device.api.authorization;

/**
 * Stands in for the Login with Amazon SDK's AuthCancellation (the SDK is not on Maven Central): what a
 * cancelled authorization hands to AuthorizeListener.onCancel.
 */
public class AuthCancellation {
}
