package com.zenlabex.android.service;

import android.os.Messenger;

/**
 * A request is a specific type of {@link Command}, that is meant to be handed over to the service
 * with the expectancy of a specific {@link Response} in one location or the other.
 *
 */
public abstract class Request extends Command {

    /**
     * Processes the request; called by the {@link ServiceHelper} when the request arrives.<br>
     * Work should eventually be changed into messages (sent via {@link ServiceHelper}s). Work may
     * be also done <em>synchronously</em>, but <em>must</em> be done inside the implementing
     * method (and only there).
     * If a response is relevant for the request at hand, then it should accept it as a parameter,
     * and in case the work is done synchronously, queue the response immediately.
     *
     * @param helper the helper that handles this request
     * @param requestorClient the client issuing the request
     */
    public abstract void process(ServiceHelper helper, Messenger requestorClient);

    /**
     * @return a simple String representation of the request class
     */
    @Override
    public String toString() {
        // This uses the simple class name rather than the stored one. The bundle must be
        // initialized, and the elapsed time counts from the command's creation time.
        return String.format("Request \"%s\" id=%d, elapsed=%d",
                getClass().getSimpleName(), getId(), getElapsedMillis());
    }

}
