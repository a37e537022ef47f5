package com.zenlabex.android.service;

import android.os.Bundle;

/**
 * A response generally depends on a previous request, so this implementation has a way to create a
 * command using request's passed parameters.
 * A response follows its request, so it uses the same ID when being created from it, and keeps
 * the request's bundle.
 *
 */
public class Response extends Command {

    /**
     * Initializes the command with the ID of the request at hand and stores the request's bundle
     * inside this response's bundle. This method does not generate an ID.
     *
     * @param request the request that this response responds to
     */
    public void initializeFromRequest(Request request) {
        // This reuses the request's ID instead of generating one. The bundle is new, so the
        // creation time is now.
        super.initialize(request.getId());
        // Save the calling request bundle inside the response bundle
        this.getBundle().putBundle("original.request",
                request.getBundle());
    }

    /**
     * Hook for additional work; does nothing by default.
     */
    public void onComplete() {
    }

    /**
     * @deprecated use {@link #getOriginalRequestBundle()} instead.
     * @return a {@link Request} object rebuilt from the original request bundle, or null if there is
     * none
     */
    @Deprecated
    public Request getOriginalRequest() {
        if (getBundle() != null) {
            Bundle requestBundle = getBundle().getBundle("original.request");
            if (requestBundle != null) {
                // fromBundle keeps the stored non-negative ID but returns a new instance, not the
                // original request object.
                Command command = Command.fromBundle(requestBundle);
                if (command instanceof Request) {
                    return (Request) command;
                }
            }
        }

        return null;
    }

    /**
     * @return the bundle of the request that triggered this response
     */
    public Bundle getOriginalRequestBundle() {
        // Returns null before initialization, and also when no request bundle was stored.
        return getBundle() != null ? getBundle().getBundle("original.request") : null;
    }

    /**
     * @return a simple String representation of the response class
     */
    @Override
    public String toString() {
        return String.format("Response \"%s\" id=%d", getClassName(), getId());
    }

}
