/*
 * Sends an already registered request through the callback's service client when the Handler runs
 * it, which lets AlexaPopupCallback delay its retries.
 */
package com.zenlabex.android.ui;

import com.zenlabex.android.service.Request;

class AlexaRetryTask implements Runnable {
    final AlexaPopupCallback callback;
    final Request request;

    AlexaRetryTask(AlexaPopupCallback callback, Request request) {
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void run() {
        this.callback.serviceClient.sendRequest(request);
    }
}
