/*
 * Declares how a named action is invoked on a service of a device. A caller passes the service id,
 * service type, action name and device id with a ServiceHelper and Request. The ActionListener
 * lets the caller fill the input arguments through an ActionWrapper and receive either the
 * response wrapper or an error code with its description.
 */
package com.zenlabex.android.upnp;

import com.zenlabex.android.service.Request;
import com.zenlabex.android.service.ServiceHelper;

public interface ActionUtility {

    interface ActionListener {
        /**
         * Receives the request's wrapper so arguments can be set with setArgumentValue or
         * setIntArgument.
         */
        void onSetParameters(final ActionWrapper action);
        void onSuccess(final ActionWrapper response);
        void onError(int errorCode, String errorDescription);
    }

    /**
     * Wraps an action's named arguments as strings, with int conversion helpers and a check for
     * input parameters.
     */
    interface ActionWrapper {
        String getArgumentValue(String argName);

        int getIntArgument(String argumentValue);

        void setArgumentValue(String argName, String value);

        void setIntArgument(String argumentName, int value);

        boolean hasInputParam(String argName);
    }

    void invokeAction(String serviceId, ServiceHelper serviceHelper,
                             String action, String devId, String serviceType,
                             ActionListener invocationListener, Request request);


    /**
     * Takes the same arguments as invokeAction.
     */
    void invokeActionSafely(final String serviceId, final ServiceHelper serviceHelper,
            final String action, final String devId, final String serviceType,
            final ActionListener invocationListener, final Request request);

}
