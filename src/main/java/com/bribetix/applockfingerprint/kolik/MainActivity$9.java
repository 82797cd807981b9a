/*
 * Keeps a reference to the MainActivity it was created with, assigned once in the constructor.
 */
package com.bribetix.applockfingerprint.kolik;

class MainActivity$9 {

  final MainActivity activity;

  MainActivity$9(MainActivity mainactivity) {
    activity = mainactivity;
  }
}
