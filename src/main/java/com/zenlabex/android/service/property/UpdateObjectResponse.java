/*
 * Response whose completion callback does nothing.
 */
package com.zenlabex.android.service.property;

import com.zenlabex.android.service.Response;

public class UpdateObjectResponse extends Response {

    @Override
    public void onComplete() {
        //do nothing
    }
}
