/*
 * A Handler that passes each message to a listener only while a weakly held Context is still
 * reachable, and otherwise tells a ReferenceGoneListener that the context is gone.
 */
package com.bribetix.applockfingerprint.kolik.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class WeakReferenceHandler<A extends Context> extends Handler {
    private static final String TAG = WeakReferenceHandler.class.getSimpleName();

    private MessageListener listener;
    private WeakReference<A> contextRef;

    /**
     * Uses Handler's no-argument constructor, so the handler binds to the looper of the
     * constructing thread.
     */
    public WeakReferenceHandler(A context, MessageListener listener) {
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
    }


    @Override
    public void handleMessage(Message msg) {
        // If the Context was collected the message is dropped; only a listener that also
        // implements ReferenceGoneListener is told, and a plain MessageListener hears nothing.
        if (contextRef.get() != null) {
            super.handleMessage(msg);

            if (listener != null){
                listener.onMessage(msg);
            }
        } else {
            Log.e(TAG, "reference 已不存在 ");
            if (listener != null && listener instanceof ReferenceGoneListener) {
                ReferenceGoneListener referenceGoneListener = (ReferenceGoneListener) listener;
                referenceGoneListener.onReferenceLost();
            }
        }
    }

    public interface MessageListener {
        void onMessage(Message msg);
    }

    public interface ReferenceGoneListener extends MessageListener{
        void onReferenceLost();
    }
}
