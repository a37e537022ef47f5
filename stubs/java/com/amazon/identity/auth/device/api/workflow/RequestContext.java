package com.amazon.identity.auth.device.api.workflow;

import android.support.v4.app.Fragment;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Login with Amazon SDK's RequestContext (the SDK is not on Maven Central): ties
 * authorization requests to a fragment and keeps the listeners registered for their results. A result
 * that comes back while the fragment is not resumed waits for onResume, which the fragment calls from
 * its own onResume. Listeners are called on a worker thread, not the main thread (the app's onSuccess
 * makes a blocking token request).
 */
public class RequestContext {
    private final List<AuthorizeListener> listeners = new ArrayList<AuthorizeListener>();
    private final List<AuthorizeResult> pending = new ArrayList<AuthorizeResult>();
    private final Fragment fragment;
    private final String packageName;

    private RequestContext(Fragment fragment) {
        this.fragment = fragment;
        this.packageName = fragment.getActivity().getPackageName();
    }

    public static RequestContext create(Fragment fragment) {
        return new RequestContext(fragment);
    }

    public void registerListener(AuthorizeListener listener) {
        listeners.add(listener);
    }

    /**
     * Stand-in hook for the sign-in page's redirect back to the app (main thread): the code was
     * issued to the app's package as client id, for the app's redirect URI amzn://PACKAGE.
     */
    public void onAuthorizationCode(String authorizationCode) {
        pending.add(new AuthorizeResult(authorizationCode, packageName, "amzn://" + packageName));
        if (fragment.isResumed()) {
            onResume();
        }
    }

    public void onResume() {
        for (final AuthorizeResult result : pending) {
            final List<AuthorizeListener> targets = new ArrayList<AuthorizeListener>(listeners);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (AuthorizeListener listener : targets) {
                        listener.onSuccess(result);
                    }
                }
            }, "RequestContext").start();
        }
        pending.clear();
    }
}
