/*
 * Gives typed reads of AVTransport state variables held by MediaRendererEvent. Each value is
 * looked up by name in getStateVariables and converted to an int, a string, DIDL metadata or a
 * PlaybackState. Every getter has a matching has-check to call first, because the int getters
 * throw on missing or non-numeric text and the metadata getters return null when the value is
 * absent. handleEvent is empty, so the event does no work of its own before ServiceClient hands it
 * to listeners.
 */
package com.zenlabex.android.service.events.upnp;

import android.text.TextUtils;

/**
 * Event class dedicated to providing easy access to
 * AVTransport UPnP service events using convenient typified
 * getters.
 */

public class AvTransportEvent extends MediaRendererEvent {

    /**
     * Empty constructor; the fields are read from the properties held by MediaRendererEvent.
     */
    public AvTransportEvent() {
    }

    @Override
    public void handleEvent() {
    }

    //
    // Readers
    //

    public int getCurrentTrack() {
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric value, and
        // hasCurrentTrack rules out only null and empty text.
        return Integer.parseInt(getStateVariables().get("CurrentTrack"));
    }

    public String getCurrentTrackDuration() {
        String result = getStateVariables().get("CurrentTrackDuration");
        // The literal NOT_IMPLEMENTED is reported as null, the same as a missing value.
        return "NOT_IMPLEMENTED".equals(result) ? null : result;
    }

    public String getCurrentTransportActions() {
        return getStateVariables().get("CurrentTransportActions");
    }

    public DidlMetadata getExtraInfo() {
        String extraInfo = getStateVariables().get("X_NUVO_ExtraInfo");
        // A value that is present but cannot be parsed still yields a DidlMetadata, whose getItem
        // then returns null.
        return extraInfo!=null? new DidlMetadata(extraInfo) : null;
    }

    public DidlMetadata getInfo() {
        String info = getStateVariables().get("X_NUVO_Info");
        return info!=null? new DidlMetadata(info) : null;
    }

    public int getNumberOfTracks() {
        return Integer.parseInt(getStateVariables().get("NumberOfTracks"));
    }

    public String getCurrentPlayMode() {
        return getStateVariables().get("CurrentPlayMode");
    }

    public PlaybackState getTransportState() {
        return PlaybackState.fromName(getStateVariables().get("TransportState"));
    }


    public boolean hasCurrentTrack() {
        return !TextUtils.isEmpty(getStateVariables().get("CurrentTrack"));
    }

    public boolean hasCurrentTrackDuration() {
        String result = getStateVariables().get("CurrentTrackDuration");
        // Applies the same NOT_IMPLEMENTED mapping, so this is false exactly when
        // getCurrentTrackDuration returns null or an empty string.
        return !TextUtils.isEmpty("NOT_IMPLEMENTED".equals(result) ? null : result);
    }

    public boolean hasCurrentTransportActions() {
        return !TextUtils.isEmpty(getStateVariables().get("CurrentTransportActions"));
    }

    public boolean hasExtraInfo() {
        // Unlike most of the other checks, an empty string counts as present here; getExtraInfo
        // then returns a DidlMetadata with a null item.
        return getStateVariables().get("X_NUVO_ExtraInfo") != null;
    }

    public boolean hasInfo() {
        return getStateVariables().get("X_NUVO_Info") != null;
    }

    public boolean hasNumberOfTracks() {
        return !TextUtils.isEmpty(getStateVariables().get("NumberOfTracks"));
    }

    public boolean hasCurrentPlayMode() {
        return !TextUtils.isEmpty(getStateVariables().get("CurrentPlayMode"));
    }

    public boolean hasTransportState() {
        return !TextUtils.isEmpty(getStateVariables().get("TransportState"));
    }

}
