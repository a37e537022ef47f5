package com.zenlabex.android.service;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zenlabex.android.utils.LogUtils;

/**
 * Communication in the service architecture is done based on commands, or specifically, instances of
 * this abstract class and its children.<br>
 * A command is a {@link Bundle} that is persisted as a member field, and is extended (by
 * implementing children) for a specific purpose.
 * This abstract class facilities effectively wrapping a bundle with more meaningful and correct
 * names for a member field and constructor (the {@link #initialize(Bundle, int)} method).
 * <p>
 * A {@link Response} takes the ID of its {@link Request} through the
 * <code>initializeFromRequest</code> method.
 *
 */
public abstract class Command {

    private static final String TAG = LogUtils.truncateTag("Command");

    /**
     * One counter is shared by every command type. It is only touched inside the synchronized
     * generateId().
     */
    private static int idCounter = 0;

    /**
     * This stays null until initialize() runs. getId(), getTime() and toString() all read it.
     */
    private Bundle bundle;

    private boolean initialized = false;

    /**
     * Class bundle tag. Is mandatory as a mean of identifying the pending operation type when
     * initializing from a bundle object (e.g. received using IPC).
     */
    private static final String BUNDLE_CLASS_NAME = "class";

    /**
     * ID assigned upon initialization. If an original request exists, then this ID matches the
     * request's ID.
     */
    private static final String BUNDLE_ID = "_id";

    /**
     * The creation time of the command in milliseconds.
     */
    private static final String BUNDLE_TIME = "time";

    /**
     * @return the next available ID from within the running application. The counter restarts at 0
     * on overflow and IDs are <em>not</em> checked for collisions.
     */
    private static synchronized int generateId() {
        // Worked numbers: with the counter at Integer.MAX_VALUE, that value is returned and the
        // counter wraps to MIN_VALUE. The next call sees a negative value, resets to 0 and returns
        // 0.
        int id = idCounter++;
        if (id < 0) {
            idCounter = 0;
            id = 0;
        }

        return id;
    }

    /**
     * Allows constructing a new proper instance of the class named in a bundle that is expected
     * to be stored in a {@link Message}.
     *
     * @param bundle the bundle containing the initialization data including a class name for
     * constructing
     * @return the new command, or null if the bundle is null or the class could not be instantiated
     */
    public static Command fromBundle(Bundle bundle) {
        if (bundle != null) {
            // Get the string representation of the actual class
            String classNameString = bundle.getString(BUNDLE_CLASS_NAME);
            // A missing ID reads as -1, so the command gets a fresh local ID.
            int id = bundle.getInt(BUNDLE_ID, -1);
            if (id < 0) {
                id = Command.generateId();
            }
            try {
                // Instantiate the class by reflection
                Class<?> clazz = Class.forName(classNameString, false, Command.class.getClassLoader());
                if (!Command.class.isAssignableFrom(clazz)) {
                    return null;
                }
                // This needs an accessible no-argument constructor. Otherwise one of the caught
                // exceptions applies and the method returns null.
                Command command = (Command) clazz.newInstance();
                // Initialize with a copy of the bundle
                command.initialize(bundle, id);
                return command;
            } catch (IllegalAccessException e) {
                String sb = "Could not instanciate class of type \"" + classNameString
                        + "\"";
                Log.e(TAG, sb, e);
            } catch (InstantiationException e) {
                String sb = "Could not instanciate class of type \"" + classNameString
                        + "\"";
                Log.e(TAG, sb, e);
            } catch (ClassNotFoundException e) {
                String sb = "Could not instanciate class of type \"" + classNameString
                        + "\"";
                Log.e(TAG, sb, e);
            }
        }

        return null;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /**
     * Initializes the command with a new empty bundle and the given ID.
     *
     * @see #initialize(Bundle, int)
     */
    public final void initialize(int id) {
        initialize(new Bundle(), id);
    }

    /**
     * Initializes the command with a copy of the given bundle, generally used to clone a command or
     * initialize one from an incoming one. The ID, the class name and, if missing, the creation
     * time are stored in the copy.<br>
     * <em>Important:</em> Use this initialization method with the new ID parameter mostly for request-response
     * scenarios. For use of this method with a new ID parameter in any other way, validate for sure
     * the generation of globally unique IDs.
     *
     * @param bundle the bundle initializing the instance
     * @param id the (already generated) id for initializing this instance
     */
    public final void initialize(Bundle bundle, int id) {
        // Copying means the puts below do not alter the caller's bundle.
        this.bundle = new Bundle(bundle);
        this.bundle.putInt(BUNDLE_ID, id);
        // The stored class name is always the runtime class, whatever the source bundle said.
        this.bundle.putString(BUNDLE_CLASS_NAME, getClass().getName());

        // A copied bundle keeps its original creation time, so elapsed time counts from when the
        // first command was created.
        if (!this.bundle.containsKey(BUNDLE_TIME)) {
            this.bundle.putLong(BUNDLE_TIME, System.currentTimeMillis());
        }

        initialized = true;
    }

    /**
     * @return the milliseconds elapsed since the creation time of this command
     */
    public long getElapsedMillis() {
        return System.currentTimeMillis() - getTime();
    }

    /**
     * @return the ID of this command; a response shares the ID of its request
     */
    public final int getId() {
        return bundle.getInt(BUNDLE_ID);
    }

    /**
     * @return a {@link Message} carrying the bundle of this command
     */
    public Message toMessage() {
        if (!initialized) {
            // Refuses to build a Message from a command whose bundle was never initialized.
            throw new IllegalStateException(String.format(
                    "Command \"%s\" is not initialized!", getClass().getName()));
        }
        // The what code is always 0. Receivers rebuild the command from the data bundle alone.
        Message msg = Message.obtain(null, 0);
        msg.setData(bundle);
        return msg;
    }

    /**
     * @return the time in milliseconds for the formation of this request or response.
     */
    public long getTime() {
        return bundle.getLong(BUNDLE_TIME);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Command) {
            Command otherCommand = (Command) other;
            // Identity is the class name plus the ID, not the bundle contents. A response shares
            // its request's ID but has a different class, so the two are not equal.
            return TextUtils.equals(getClass().getName(), otherCommand.getClass().getName())
                    && getId() == otherCommand.getId();
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = 17;
        // hashCode() matches equals(): both use only the ID and the class name.
        result = 29 * result + getId();
        result = 29 * result + getClass().getName().hashCode();
        return result;
    }

    /**
     * @return the class name associated with this instance.
     */
    public final String getClassName() {
        return bundle.getString(BUNDLE_CLASS_NAME);
    }

    /**
     * Initializes a new empty bundle with a unique ID.
     */
    public final void initializeWithNextId() {
        // Any previous bundle contents are discarded.
        initialize(new Bundle(), generateId());
    }

    @Override
    public String toString() {
        return String.format("Command \"%s\" id=%d", getClassName(), getId());
    }

}
