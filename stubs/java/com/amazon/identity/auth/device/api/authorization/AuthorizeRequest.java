package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Login with Amazon SDK's AuthorizeRequest (the SDK is not on Maven Central): what
 * AuthorizationManager.authorize is asked for (scopes, grant type, PKCE code challenge and method)
 * and the RequestContext whose listeners get the answer.
 */
public class AuthorizeRequest {
    public enum GrantType {
        AUTHORIZATION_CODE
    }

    final RequestContext requestContext;
    final List<Scope> scopes = new ArrayList<Scope>();
    boolean shouldReturnUserData;
    GrantType grantType;
    String codeChallenge;
    String codeChallengeMethod;

    private AuthorizeRequest(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public void addScope(Scope scope) {
        scopes.add(scope);
    }

    public void setShouldReturnUserData(boolean shouldReturnUserData) {
        this.shouldReturnUserData = shouldReturnUserData;
    }

    public void setGrantType(GrantType grantType) {
        this.grantType = grantType;
    }

    public void setCodeChallenge(String codeChallenge) {
        this.codeChallenge = codeChallenge;
    }

    public void setCodeChallengeMethod(String codeChallengeMethod) {
        this.codeChallengeMethod = codeChallengeMethod;
    }

    public static class Builder {
        private final RequestContext requestContext;

        public Builder(RequestContext requestContext) {
            this.requestContext = requestContext;
        }

        public AuthorizeRequest build() {
            return new AuthorizeRequest(requestContext);
        }
    }
}
