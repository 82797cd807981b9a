/*
 * Holds a fixed list of Android package names as one semicolon-separated string, the same format
 * that setLockedApps writes.
 */
package com.bribetix.applockfingerprint.kolik.util;

public class ExcludedApps
{
  /**
   * Contains 32 entries with one name listed twice, so splitting on ";" into a set gives 31
   * distinct names; the field is not final and can be reassigned.
   */
  public static String packageList = "com.facebook.orca;com.android.mms;com.tencent.mm;com.miui.gallery;com.android.gallery3d;com.sec.android.gallery3d;com.whatsapp;com.facebook.katana;jp.naver.line.android;com.instagram.android;com.twitter.android;com.kakao.talk;com.google.android.apps.plus;com.google.android.contacts;com.google.android.dialer;com.google.android.apps.photos;com.google.android.apps.messaging;com.google.android.talk;com.lge.email;com.android.email;com.kakao.talk;com.sec.android.widgetapp.diotek.smemo;com.google.android.apps.inbox;com.paypal.android.p2pmobile;com.skype.raider;com.google.android.apps.fireball;org.telegram.messenger;mobi.drupe.app;com.android.contacts;com.snapchat.android;com.spotify.music;com.android.vending";
}
