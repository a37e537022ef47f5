package com.amazon.identity.auth.device;

/**
 * Stands in for the Login with Amazon SDK's AuthError (the SDK is not on Maven Central): the error a
 * failed authorization hands to AuthorizeListener.onError; its text is getMessage().
 */
public class AuthError extends Exception {
}
