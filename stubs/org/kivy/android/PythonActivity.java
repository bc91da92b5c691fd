package org.kivy.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import org.qtproject.qt.android.QtSurface;

/**
 * Stand-in for python-for-android's main activity, which runs the Python app with its
 * Qt screen. Its screen is the Qt surface with the splash shown over it, until the
 * Python app removes the splash; new intents are handed to the registered listeners.
 */
public class PythonActivity extends Activity {

    public interface NewIntentListener {
        void onNewIntent(Intent intent);
    }

    private final ArrayList<NewIntentListener> newIntentListeners = new ArrayList<>();

    public void registerNewIntentListener(NewIntentListener listener) {
        newIntentListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(new QtSurface(this));
        ImageView splash = new ImageView(this);
        splash.setImageResource(getResources().getIdentifier("splash", "drawable", getPackageName()));
        layout.addView(splash);
        setContentView(layout);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (NewIntentListener listener : newIntentListeners)
            listener.onNewIntent(intent);
    }
}
