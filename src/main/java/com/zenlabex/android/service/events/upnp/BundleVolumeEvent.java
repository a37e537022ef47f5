package com.zenlabex.android.service.events.upnp;

/**
 * Event class dedicated to providing easy access to
 * volume control events using a convenient typified
 * getter
 */
public abstract class BundleVolumeEvent extends BundleEvent {

    public int getVolumeAdjust() {
        // Bundle.getInt returns 0 when the key is absent.
        return getBundle().getInt("param.volume.adjust");
    }
}
