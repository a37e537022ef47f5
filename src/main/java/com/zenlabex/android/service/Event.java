package com.zenlabex.android.service;

/**
 * An event is a {@link Command} issued by the service to notify clients of a major event that
 * occurred or asynchronous data they asked to receive.
 *
 */
public abstract class Event extends Command {

    @Override
    public String toString() {
        // This reads the class name from the bundle, so the event must be initialized first.
        return String.format("Event \"%s\" id=%d", getClassName(), getId());
    }

    /**
     * Each concrete event supplies its own handling.
     */
    public abstract void handleEvent();

}
