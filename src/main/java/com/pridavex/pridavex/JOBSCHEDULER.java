/*
 * Job run by the system scheduler: it updates the bases, then scans the device on a worker thread
 * and reports the job as finished. MksVirActivityTest checks that the job is periodic, persisted
 * and hourly.
 */
package com.pridavex.pridavex;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

// zadanie co godzine: aktualizacja baz i skanowanie urzadzenia w tle
public class JOBSCHEDULER extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.d("!! JOBSCHEDULER", "onStartJob");
        // tworzone w watku glownym (SERIAL potrzebuje Loopera)
        final UPDATER U = new UPDATER(getApplicationContext());
        final SCANNER S = new SCANNER(getApplicationContext());
        new Thread() {
            @Override
            public void run() {
                try {
                    // Update runs first so the scan uses fresh bases; an exception in update skips
                    // the scan.
                    U.update();
                    S.scan_device();
                } catch (Exception e) {
                    Log.d("!! JOBSCHEDULER error", "" + e.getMessage());
                }
                // Called after both steps, even after an error; false means no retry, and the
                // periodic schedule goes on.
                jobFinished(params, false);
            }
        }.start();
        // true tells the scheduler that work continues on another thread until jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a stopped job is not rescheduled; the worker thread is not interrupted.
        return false;
    }
}
