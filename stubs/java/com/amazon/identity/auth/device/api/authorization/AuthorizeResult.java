package com.amazon.identity.auth.device.api.authorization;

/**
 * Stands in for the Login with Amazon SDK's AuthorizeResult (the SDK is not on Maven Central): what a
 * successful authorization-code request returns, the code to exchange at the token endpoint with the
 * client id and redirect URI it was issued for.
 */
public class AuthorizeResult {
    private final String authorizationCode;
    private final String clientId;
    private final String redirectURI;

    public AuthorizeResult(String authorizationCode, String clientId, String redirectURI) {
        this.authorizationCode = authorizationCode;
        this.clientId = clientId;
        this.redirectURI = redirectURI;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getClientId() {
        return clientId;
    }

    public String getRedirectURI() {
        return redirectURI;
    }
}
