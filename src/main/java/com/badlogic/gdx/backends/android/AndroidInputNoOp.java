/*
 * Builds an AndroidInput from the same arguments as its parent, but overrides processEvents with
 * an empty body, so calls to it have no effect.
 */
package com.badlogic.gdx.backends.android;

import android.content.Context;

import com.badlogic.gdx.Application;

public class AndroidInputNoOp extends AndroidInput {
    public AndroidInputNoOp(Application activity, Context context, Object view, AndroidApplicationConfiguration config) {
        super(activity, context, view, config);
    }

    // Input events are never processed.
    @Override
    void processEvents() {
    }
}
