package com.garnolix.androidsdk;

import android.content.Context;
import android.support.annotation.Keep;

import com.garnolix.androidsdk.helpers.ExceptionHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Public interface to the GarnoLix API.
 * <p>
 * Our client library is layered. {@link GarnoLixApi} is the exposed API and is considered
 * the wrapper API. Each of the public methods calls a method in the {@link GarnoLixApiInternal} class.
 * Each of those methods performs the intended function of the method in the wrapper API.
 * <p>
 * In the wrapper API, each public method calls the method in the internal API. Each method
 * call is surrounded by a try {} catch (Exception e) {} block. The exception is
 * handled by {@link ExceptionHandler} by passing the exception in as an argument to the
 * default exception handler.
 * @see GarnoLixApiInternal
 * @see ExceptionHandler
 */
@Keep
public class GarnoLixApi {
    @Keep
    public static final String SDK_VERSION = "3.4.7";
    private final GarnoLixApiInternal mGarnoLixApi;
    /**
     * Instances are cached per Context and then per API key, so repeated getInstance calls with
     * the same pair return the same object. No locking guards this map.
     */
    private static final Map<Context, Map<String, GarnoLixApi>> contextMap = new HashMap<>();

    /**
     * Private so that instances come only from getInstance, which caches each one after
     * construction.
     */
    private GarnoLixApi(Context context, String apiKey) {
        if (context == null) {
            throw new IllegalArgumentException("No context provided");
        }
        if (apiKey == null) {
            throw new IllegalArgumentException("No ApiKey provided");
        }
        mGarnoLixApi = new GarnoLixApiInternal(context, apiKey);
    }

    /**
     * Get an instance of the GarnoLix API.
     * @param context App context.
     * @param apiKey API key.
     * @return Instance of the GarnoLix API.
     */
    public static GarnoLixApi getInstance(Context context, String apiKey) {
        // A null context or apiKey still reaches the constructor, which throws
        // IllegalArgumentException. By then the context's inner map is already stored (under a
        // null key for a null context), but it stays empty.
        if (!contextMap.containsKey(context)) {
            contextMap.put(context, new HashMap<String, GarnoLixApi>());
        }

        Map<String, GarnoLixApi> apiKeyMap = contextMap.get(context);

        if (!apiKeyMap.containsKey(apiKey)) {
            apiKeyMap.put(apiKey, new GarnoLixApi(context, apiKey));
        }

        // Returns the cached instance. An existing instance is returned as is even after destroy()
        // has been called on it.
        return apiKeyMap.get(apiKey);
    }

    /**
     * Give the library an IP to test even if it's not in our server list database.
     * @param ipAddress IP of the server.
     */
    @Keep
    public void addCustomIp(String ipAddress) {
        // Every wrapper method follows this pattern. Exceptions from the internal API never reach
        // the caller; they go to ExceptionHandler instead.
        try {
            mGarnoLixApi.addCustomIp(ipAddress);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Add an object to the status object.
     * @param key Object key.
     * @param value Object value.
     */
    @Keep
    public void addStatusObject(String key, String value) {
        try {
            mGarnoLixApi.addStatusObject(key, value);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Let the server know what types of special characters a wifi password
     * were used when attempting to join a wifi network.
     * @param password The password that was used to connect to a wifi network.
     */
    @Keep
    public void checkWiFiPasswordForSpecialCharacters(String password) {
        try {
            mGarnoLixApi.checkWiFiPasswordForSpecialCharacters(password);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Clear any status objects that have been added.
     */
    @Keep
    public void clearStatusObjects() {
        try {
            mGarnoLixApi.clearStatusObjects();
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Tell the library to connect to proxyServer.
     */
    @Keep
    public void connectProxyClient() {
        try {
            mGarnoLixApi.connectProxyClient();
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Stop any existing threads and network requests. This ensures that memory can be
     * freed when appropriate. This should be called if the GarnoLixApi library no longer
     * needs to be called. (e.g., app is destroyed)
     */
    @Keep
    public synchronized void destroy() {
        // Synchronized together with runAnalysis and runQuickAnalysis, so on one instance destroy
        // cannot interleave with starting an analysis.
        try {
            mGarnoLixApi.destroy();
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Tell the library to disconnect from proxyServer.
     */
    @Keep
    public void disconnectProxyClient() {
        try {
            mGarnoLixApi.disconnectProxyClient();
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Use the back end to generate a random username.
     * @param callback A method to be called with the random username.
     */
    @Keep
    public void generateUsername(GarnoLixCallback<String> callback) {
        try {
            // If the internal call throws, the exception is handled here and this method does not
            // invoke the callback itself.
            mGarnoLixApi.generateUsername(callback);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Get the GarnoLix user ID.
     * @return The GarnoLix user ID.
     */
    @Keep
    public String getUserId() {
        // Callers must handle null, because the method returns null whenever the internal call
        // throws.
        try {
            return mGarnoLixApi.getUserId();
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
        return null;
    }

    /**
     * Run a full analysis of the user's network situation.
     * @param analysisHandler Interface implemented by the client to handle
     *                      to receive updates from the analysis.
     */
    @Keep
    public synchronized void runAnalysis(GarnoLixAnalysisHandler analysisHandler) {
        try {
            // Holds this instance's lock for the duration of the internal call, the same lock that
            // destroy and runQuickAnalysis use.
            mGarnoLixApi.runAnalysis(analysisHandler);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Run a quick scan of the user's network situation.
     * @param analysisHandler Interface implemented by the client to handle
     *                      to receive updates from the scan.
     */
    @Keep
    public synchronized void runQuickAnalysis(GarnoLixAnalysisHandler analysisHandler) {
        try {
            mGarnoLixApi.runQuickAnalysis(analysisHandler);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Set the email address for this user. This email address will show within
     * the dashboard in the user section.
     * @param email Email address.
     */
    @Keep
    public void setEmail(String email) {
        try {
            mGarnoLixApi.setEmail(email);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Set the first and last name for this user.
     * @param firstName User's first name.
     * @param lastName User's last name.
     */
    @Keep
    public void setName(String firstName, String lastName) {
        try {
            mGarnoLixApi.setName(firstName, lastName);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Set the callback to be called whenever the proxy state changes.
     * @param handler Interface implemented by client to handle updates
     *                to proxy connection status.
     */
    @Keep
    public void setProxyClientHandler(GarnoLixProxyHandler handler) {
        try {
            mGarnoLixApi.setProxyClientHandler(handler);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Set the username for this user. This username will show within
     * the dashboard in the user section.
     * @param username User's username.
     */
    @Keep
    public void setUsername(String username) {
        try {
            mGarnoLixApi.setUsername(username);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Track custom user events that can be viewed in the
     * dashboard related to this user.
     * @param eventName The name of the event.
     */
    @Keep
    public void trackEvent(String eventName) {
        try {
            mGarnoLixApi.trackEvent(eventName);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }

    /**
     * Track a photo that should be added to the user's profile
     * within the dashboard.
     * @param photo Byte array of the photo.
     */
    @Keep
    public void trackPhoto(byte[] photo, GarnoLixCallback<Boolean> callback) {
        try {
            // If the internal call throws, only ExceptionHandler sees the error. This method does
            // not report false to the callback.
            mGarnoLixApi.trackPhoto(photo, callback);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handleException(e);
        }
    }
}
