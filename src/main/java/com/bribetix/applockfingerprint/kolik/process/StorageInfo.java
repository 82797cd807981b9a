/*
 * Total and available bytes of one storage volume, as filled by MemoryHelper.getStorageInfo.
 */
package com.bribetix.applockfingerprint.kolik.process;

public class StorageInfo {
    public long available;
    public long total;
}
