package org.kivy.android;

import android.app.Service;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for python-for-android's PythonService, which runs a Python interpreter in
 * the service's process. It runs nothing: it logs the entry point, the app's folder and
 * the argument it was asked to run.
 */
public abstract class PythonService extends Service {

    private static final String TAG = "PythonService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "would run " + intent.getStringExtra("serviceEntrypoint")
                + " in " + intent.getStringExtra("androidArgument")
                + " with " + intent.getStringExtra("pythonServiceArgument"));
        return START_NOT_STICKY;
    }
}
