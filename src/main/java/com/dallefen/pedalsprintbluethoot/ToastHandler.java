package com.dallefen.pedalsprintbluethoot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast on the main thread, whichever thread asks for it.
 */
public class ToastHandler {

    private final Context mContext;

    public ToastHandler(Context context) {
        mContext = context;
    }

    public void showToast(final String text, final int duration) {
        // Posting to the main looper lets threads without a looper ask for a toast. The toast
        // appears later even when called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, text, duration).show();
            }
        });
    }
}
