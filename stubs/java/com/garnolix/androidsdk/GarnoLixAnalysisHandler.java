package com.garnolix.androidsdk;

import android.support.annotation.Keep;

/**
 * Stands in for the GarnoLix SDK's GarnoLixAnalysisHandler (outside code, not to be had here):
 * the callbacks an app implements to follow a network analysis started by GarnoLixApi. Written
 * from GarnoLixApiInternal's calls and SettingsControllerFragment's implementation. The two
 * boolean methods return true to abort the run.
 */
@Keep
public interface GarnoLixAnalysisHandler {
    void onAnalysisStarted();

    void onAnalysisProgress(float fraction, int seconds);

    void onAnalysisComplete();

    void onDataPersisted();

    void onErrorNoWifi();

    void onErrorNoInternetConnection();

    void onErrorInvalidApiKey();

    void onErrorAnalysisAlreadyRunning();

    boolean onMissingLocationPermission();

    boolean onLocationServicesDisabled();
}
