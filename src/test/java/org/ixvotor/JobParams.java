/*
 * Builds a JobParameters object for tests by calling its constructor through Robolectric
 * reflection, so a JobService's onStartJob and onStopJob can be driven with a chosen job id and
 * extras.
 */
package org.ixvotor;

import android.app.job.JobParameters;
import android.content.ClipData;
import android.net.Network;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The parameters the system hands a scheduled job, carrying its extras. */
public final class JobParams {

    /**
     * Only jobId and extras are chosen; the binder is a fresh Binder, and every other argument is
     * null, 0 or false.
     */
    public static JobParameters of(int jobId, PersistableBundle extras) {
        // The argument types must match a JobParameters constructor exactly, or the reflective
        // call fails.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, new Binder()), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, jobId), ClassParameter.from(PersistableBundle.class, extras),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }
}
