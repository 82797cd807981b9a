/*
 * Wraps ActivityManager, PackageManager and StatFs to report device memory in megabytes, collect
 * per-app memory from running services, kill background processes by package and measure storage.
 * MemoryInfo sizes are bytes divided by 1024 twice, while per-process PSS is kilobytes divided
 * once.
 */
package com.bribetix.applockfingerprint.kolik.process;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MemoryHelper {
    private final ActivityManager activityManager;
    private final PackageManager packageManager;
    private Context context;

    public MemoryHelper(Context context) {
        this.context = context;
        activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = this.context.getPackageManager();
    }

    public int getTotalMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);

        long totalSize = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            totalSize = mi.totalMem;
        } else {
            // Before Jelly Bean MemoryInfo has no totalMem, so the total is read from
            // /proc/meminfo.
            totalSize = readTotalMemoryFromProc();
        }

        // Float division then truncation: 3221225472 bytes / 1024 / 1024 gives 3072 MB.
        return (int) (totalSize / 1024.0f / 1024.0f);
    }

    public int getAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);

        return (int) (mi.availMem / 1024.0f / 1024.0f);
    }

    private long readTotalMemoryFromProc() {
        long size = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line is read; all non-digits are removed and the rest is taken as
            // kilobytes, so "MemTotal: 2048000 kB" gives 2048000 * 1024 bytes. An IOException
            // leaves the size at 0.
            String load = reader.readLine();
            reader.close();

            size = Long.parseLong(load.replaceAll("\\D+", "")) * 1024;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Groups running services by package and sums the PSS of each distinct process hosting them.
     */
    public ArrayList<ProcessInfo> getRunningApps() {
        String ownPackageName = context.getPackageName();
        HashMap<String, ProcessInfo> processes = new HashMap<>();
        HashSet<Integer> pids = new HashSet<>();

        for (ActivityManager.RunningServiceInfo item : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            // UIDs below 10000 belong to the system rather than installed apps. Checking pids
            // keeps a process that hosts several services from being counted more than once.
            if (item.uid < 10000 || pids.contains(item.pid)) {
                continue;
            }

            String servicePackage = item.service.getPackageName();
            // The app's own package and the system UI are never listed.
            if (ownPackageName.equals(servicePackage) || "com.android.systemui".equals(servicePackage)) {
                continue;
            }

            ProcessInfo processInfo = processes.get(servicePackage);
            if (processInfo == null) {
                processInfo = new ProcessInfo();
                processInfo.setPackageName(servicePackage);
                processes.put(servicePackage, processInfo);

                // A failed label lookup is printed and the entry stays with a null app name.
                try {
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(servicePackage, PackageManager.GET_META_DATA);
                    String appName = packageManager.getApplicationLabel(applicationInfo).toString();
                    processInfo.setAppName(appName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Debug.MemoryInfo[] m = activityManager.getProcessMemoryInfo(new int[]{item.pid});
            if (m != null && m.length > 0) {
                int dirty = m[0].getTotalPss();
                // PSS is in KB and is cut to whole MB: 1500 KB adds 1 MB, while 900 KB adds
                // nothing and the pid is not marked, so it is queried again for its next service.
                if ((dirty = dirty / 1024) > 0) {
                    processInfo.setMemory(processInfo.getMemory() + dirty);
                    pids.add(item.pid);
                }
            }
        }

        // Order follows the HashMap and is not sorted.
        ArrayList<ProcessInfo> result = new ArrayList<>();
        result.addAll(processes.values());
        return result;
    }

    /**
     * Null or empty input returns at once; an exception stops the loop at that package, and kills
     * already made stay in effect.
     */
    public void killProcesses(List<ProcessInfo> processInfoList) {
        if (processInfoList == null || processInfoList.size() == 0)
            return;

        try {
            for (ProcessInfo processInfo : processInfoList) {
                activityManager.killBackgroundProcesses(processInfo.getPackageName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers mounted removable external storage; an IllegalArgumentException from StatFs falls
     * through to the data directory. Sizes are blocks times block size, so 1000 blocks of 4096
     * bytes give 4096000 bytes.
     */
    public StorageInfo getStorageInfo() {
        StorageInfo storageInfo = null;
        if (Environment.isExternalStorageRemovable() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                String directory = Environment.getExternalStorageDirectory().getPath();
                Log.i("StorageDirectory", directory);

                StatFs stat = new StatFs(directory);
                long total = stat.getBlockCount();
                long size = stat.getBlockSize();

                long available = stat.getAvailableBlocks();

                storageInfo = new StorageInfo();
                storageInfo.total = total * size;
                storageInfo.available = available * size;
                return storageInfo;
            } catch (IllegalArgumentException e) {

            }
        }

        String directory = Environment.getDataDirectory().getPath();
        Log.i("DataDirectory", directory);
        StatFs stat = new StatFs(directory);
        long size = stat.getBlockSize();

        // Multiplying by the long block size makes the product long.
        long total = stat.getBlockCount() * size;
        long available = size * stat.getAvailableBlocks();

        storageInfo = new StorageInfo();
        storageInfo.total = total;
        storageInfo.available = available;
        return storageInfo;
    }
}
