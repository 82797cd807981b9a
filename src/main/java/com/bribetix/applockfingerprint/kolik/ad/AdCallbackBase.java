package com.bribetix.applockfingerprint.kolik.ad;

/**
 * 广告回调基类
 */
public class AdCallbackBase {

}
