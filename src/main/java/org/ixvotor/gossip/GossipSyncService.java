/*
 * When bound, starts the Python service entrypoint `main.py` with the argument
 * `"gossip_catch_up"`. The extras point it at an `app` directory under the private files
 * directory, used as argument, home and path together with its `lib` subdirectory. It returns a
 * plain `Binder` whose only role is to hold the binding open.
 */
package org.ixvotor.gossip;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.kivy.android.PythonService;

public class GossipSyncService extends PythonService {

    public static final String PYTHON_ARGUMENT = "gossip_catch_up";
    public static final String PROCESS_NAME_SUFFIX = ":gossipsync";

    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        String app = getFilesDir().getAbsolutePath() + "/app";

        Intent startIntent = new Intent(this, GossipSyncService.class);
        startIntent.putExtra("androidPrivate", getFilesDir().getAbsolutePath());
        startIntent.putExtra("androidArgument", app);
        startIntent.putExtra("serviceEntrypoint", "main.py");
        startIntent.putExtra("pythonName", "gossipsync");
        startIntent.putExtra("pythonHome", app);
        startIntent.putExtra("pythonPath", app + ":" + app + "/lib");
        startIntent.putExtra("pythonServiceArgument", PYTHON_ARGUMENT);
        startIntent.putExtra("serviceStartAsForeground", "false");

        // Feeds the built intent to `PythonService`'s own start handling, so binding alone
        // launches the Python side.
        onStartCommand(startIntent, 0, 0);
        return binder;
    }
}
