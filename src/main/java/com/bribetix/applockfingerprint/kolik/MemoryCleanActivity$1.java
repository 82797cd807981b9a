/*
 * Keeps a reference to the MemoryCleanActivity it was created with, assigned once in the
 * constructor.
 */
package com.bribetix.applockfingerprint.kolik;

class MemoryCleanActivity$1 {

  final MemoryCleanActivity activity;

  MemoryCleanActivity$1(MemoryCleanActivity memorycleanactivity) {
    activity = memorycleanactivity;
  }
}
