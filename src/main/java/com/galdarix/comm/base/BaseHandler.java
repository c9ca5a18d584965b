/*
 * Passes messages on to the BaseActivity given at construction: for a message with no callback,
 * super.dispatchMessage calls the overridden handleMessage, so the activity gets handleMessage
 * first and then dispatchMessage; with a null activity nothing is passed on.
 */
package com.galdarix.comm.base;

import android.os.Handler;
import android.os.Message;

public class BaseHandler extends Handler {

    private BaseActivity activity;

    public BaseHandler(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        if (activity != null) {
            activity.dispatchMessage(msg);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (activity != null) {
            activity.handleMessage(msg);
        }
    }
}
