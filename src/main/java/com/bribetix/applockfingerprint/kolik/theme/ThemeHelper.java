/*
 * report accepts a message and returns without doing anything with it.
 */
package com.bribetix.applockfingerprint.kolik.theme;

public class ThemeHelper {

    public static void report(String msg) {
    }
}
