package com.bribetix.applockfingerprint.kolik;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

/**
 * The periodic keep-alive job LockService schedules from API 21, in place of the repeating alarm:
 * it does what SyncAlarmReceiver does and finishes at once.
 */
@TargetApi(21)
public class JobSchedulerService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new SyncAlarmReceiver().onReceive(this, new Intent());
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
