/*
 * Holds one app's package name, display label and memory total in whole MB, which MemoryHelper
 * builds up per process.
 */
package com.bribetix.applockfingerprint.kolik.process;

public class ProcessInfo {
    private String packageName;
    private String appName;
    /**
     * Starts at 0 and is added to for each counted process.
     */
    private int memory;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getMemory() {
        return memory;
    }

    public void setMemory(int memory) {
        this.memory = memory;
    }
}
