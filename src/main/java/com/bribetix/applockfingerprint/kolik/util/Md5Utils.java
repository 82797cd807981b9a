/*
 * Returns the lowercase hex MD5 of a string's bytes in the platform default charset, or "" for
 * null or empty input or a digest failure.
 */
package com.bribetix.applockfingerprint.kolik.util;

import android.text.TextUtils;

import java.security.MessageDigest;

public class Md5Utils {

    public static String md5(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        String result = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
            byte[] bytes = md5.digest();
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff maps a byte to 0–255, and padding keeps two digits: 0x0a gives
            // "a", then "0a"; -1 gives "ff"; so 16 bytes give 32 characters.
            for (byte b : bytes) {
                String hex = Integer.toHexString(b & 0xff);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
