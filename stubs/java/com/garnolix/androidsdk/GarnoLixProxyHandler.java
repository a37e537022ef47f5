package com.garnolix.androidsdk;

import android.support.annotation.Keep;

/**
 * Stands in for the GarnoLix SDK's GarnoLixProxyHandler (outside code, not to be had here): the
 * app's listener for the proxy connection status. No member of it is called in this tree.
 */
@Keep
public interface GarnoLixProxyHandler {
}
