package standin.tesla;

/**
 * Stand-in for the UPnP error a device (or the native control point) answers an action with: the
 * code and description reach ActionListener.onError.
 */
final class UpnpError extends Exception {
    final int code;

    UpnpError(int code, String description) {
        super(description);
        this.code = code;
    }

    static UpnpError invalidArgs(String name) {
        return new UpnpError(402, "Invalid Args: " + name);
    }

    static UpnpError noSuchObject(String id) {
        return new UpnpError(701, "No such object: " + id);
    }
}
