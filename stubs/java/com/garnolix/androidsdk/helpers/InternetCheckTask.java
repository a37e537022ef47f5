package com.garnolix.androidsdk.helpers;

import android.os.AsyncTask;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Stands in for the GarnoLix SDK's InternetCheckTask (outside code, not to be had here): finds in
 * the background whether the analysis backend can be reached, by opening a TCP connection to the
 * host and port of its base URL (the same setting GarnoLixApiInternal reads, system property
 * garnolix.api.baseUrl). The caller reads the answer in onPostExecute.
 */
public class InternetCheckTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void... params) {
        try (Socket socket = new Socket()) {
            URL url = new URL(System.getProperty("garnolix.api.baseUrl", "https://api.service.example/api"));
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), 3000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
