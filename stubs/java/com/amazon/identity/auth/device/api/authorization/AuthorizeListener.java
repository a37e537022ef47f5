package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

/**
 * Stands in for the Login with Amazon SDK's AuthorizeListener (the SDK is not on Maven Central): the
 * callbacks a RequestContext delivers the outcome of AuthorizationManager.authorize to.
 */
public abstract class AuthorizeListener {
    public abstract void onSuccess(AuthorizeResult result);

    public abstract void onError(AuthError authError);

    public abstract void onCancel(AuthCancellation authCancellation);
}
