/*
 * Keeps a reference to the MainActivity it was created with, assigned once in the constructor.
 */
package com.bribetix.applockfingerprint.kolik;

class MainActivity$11 {

  final MainActivity activity;

  MainActivity$11(MainActivity mainactivity) {
    activity = mainactivity;
  }
}
