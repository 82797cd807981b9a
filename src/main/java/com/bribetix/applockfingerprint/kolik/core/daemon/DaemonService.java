/*
 * Keeps LockService running: on creation this service registers itself with DaemonScheduler,
 * passing 60, and each start command it receives starts LockService again.
 */
package com.bribetix.applockfingerprint.kolik.core.daemon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bribetix.applockfingerprint.kolik.LockService;

public class DaemonService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		DaemonScheduler.schedule(this, DaemonService.class, 60);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("DaemonService", "onStartCommand");
		startService(new Intent(this, LockService.class));
		return super.onStartCommand(intent, flags, startId);
	}
}
