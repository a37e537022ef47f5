/*
 * Holds a native action handle and the listener that handles it, and exposes the action's
 * arguments to Java. String arguments go through native methods bound to nativeAction. The int
 * helpers convert on top of those string calls.
 */
package us.bridanix.android.adm1;

import com.zenlabex.android.upnp.ActionUtility;

public class AdmActionWrapper implements ActionUtility.ActionWrapper {

    public final ActionUtility.ActionListener actionListener;
    public final long nativeAction;

    public AdmActionWrapper(ActionUtility.ActionListener actionListener, long nativeAction) {
        this.actionListener = actionListener;
        this.nativeAction = nativeAction;
    }

    @Override
    public native String getArgumentValue(String name);

    @Override
    public int getIntArgument(String name) {
        String argumentValue = getArgumentValue(name);
        try {
            // Any value that is not a base-10 int, null included, gives 0, so a missing argument
            // and a real 0 look the same to callers.
            return Integer.parseInt(argumentValue);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public ActionUtility.ActionListener getActionListener() {
        return this.actionListener;
    }

    public long getNativeAction() {
        return this.nativeAction;
    }

    @Override
    public native boolean hasInputParam(String name);

    @Override
    public void setIntArgument(String name, int value) {
        setArgumentValue(name, Integer.toString(value));
    }

    @Override
    public native void setArgumentValue(String name, String value);
}
