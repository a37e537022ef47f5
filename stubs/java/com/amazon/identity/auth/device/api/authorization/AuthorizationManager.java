package com.amazon.identity.auth.device.api.authorization;

import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the Login with Amazon SDK's AuthorizationManager (the SDK is not on Maven Central).
 * authorize plays the sign-in page the SDK opens: the user signs in and allows the request, and the
 * page redirects back to the app on the main thread with an authorization code, which the request's
 * RequestContext hands to its listeners. The code carries the request's PKCE challenge method and
 * challenge ("S256.<challenge>"), so a token endpoint can check the code_verifier sent with it.
 */
public class AuthorizationManager {
    public static void authorize(AuthorizeRequest request) {
        final AuthorizeRequest authorized = request;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                authorized.requestContext.onAuthorizationCode(authorized.codeChallengeMethod + "." + authorized.codeChallenge);
            }
        });
    }
}
