/*
 * Carries a client class name in its bundle so the service can tell which client is registering;
 * ServiceHelper's handler intercepts it and reads getTargetClass instead of calling process.
 */
package com.zenlabex.android.service;

import android.os.Messenger;
import android.text.TextUtils;

public class RegisterRequest extends Request {

    @Override
    public void process(ServiceHelper helper, Messenger requestReplyTo) {
    }

    public void setTargetClass(Class<?> clazz) {
        // Starts a fresh bundle with a new ID, so anything stored before this call is dropped.
        super.initializeWithNextId();
        getBundle().putString("param.className", clazz.getName());
    }

    Class<?> getTargetClass() {
        String classNameAsString = getBundle().getString("param.className");
        if (!TextUtils.isEmpty(classNameAsString)) {
            try {
                // Loads without running static initializers; an empty name or an unknown class
                // yields null.
                return Class.forName(classNameAsString, false, RegisterRequest.class.getClassLoader());
            } catch (ClassNotFoundException cnfe) {
            }
        }
        return null;
    }

}
