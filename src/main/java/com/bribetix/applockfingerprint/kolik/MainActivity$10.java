/*
 * Keeps the MainActivity given to its constructor and has no behaviour of its own.
 */
package com.bribetix.applockfingerprint.kolik;

class MainActivity$10 {

  final MainActivity activity;

  MainActivity$10(MainActivity mainactivity) {
    activity = mainactivity;
  }
}
