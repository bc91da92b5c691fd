/*
 * Starts a Python service inside Android whenever a client binds. The Python runtime is launched
 * by handing `onStartCommand` an intent full of path and entrypoint extras, and the client gets
 * back a bare `Binder`.
 */
package org.ixvotor.watch;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.kivy.android.PythonService;

public class ChannelWatchService extends PythonService {
    public static final String PYTHON_ARGUMENT = "channel_watch";
    public static final String PROCESS_NAME_SUFFIX = ":channelwatch";
    /**
     * The `Binder` defines no methods of its own, so a bound client only holds a connection
     * handle.
     */
    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        // This is the app folder under private files, reused as the argument, the home and the
        // base of the path.
        final String arg = getFilesDir().getAbsolutePath() + "/app";
        final Intent service = new Intent(this, ChannelWatchService.class);
        service.putExtra("androidPrivate", getFilesDir().getAbsolutePath());
        service.putExtra("androidArgument", arg);
        service.putExtra("serviceEntrypoint", "main.py");
        service.putExtra("pythonName", "channelwatch");
        service.putExtra("pythonHome", arg);
        // Joins the folder and its lib subfolder with a colon.
        service.putExtra("pythonPath", arg + ":" + arg + "/lib");
        service.putExtra("pythonServiceArgument", PYTHON_ARGUMENT);
        service.putExtra("serviceStartAsForeground", "false");  // start without a notification
        // Called directly, so every bind reruns startup with flags and `startId` of zero.
        onStartCommand(service, 0, 0);  // start the service
        return binder;
    }
}
