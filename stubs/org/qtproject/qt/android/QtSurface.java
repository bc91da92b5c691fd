package org.qtproject.qt.android;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Stand-in for Qt's renderer surface, which Qt for Android puts on the activity's
 * screen. A plain SurfaceView: the launch code finds it by its class name only.
 */
public class QtSurface extends SurfaceView {

    public QtSurface(Context context) {
        super(context);
    }
}
