/*
 * Keeps a reference to its enclosing MainActivity$10 instance, assigned once in the constructor.
 */
package com.bribetix.applockfingerprint.kolik;

class MainActivity$10$1 {

  final MainActivity$10 outer;

  MainActivity$10$1(MainActivity$10 owner) {
    outer = owner;
  }
}
