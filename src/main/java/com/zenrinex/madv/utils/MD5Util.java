package com.zenrinex.madv.utils;

import foundation.helper.MD5Tools;

public class MD5Util {

    /**
     * The MD5 of the string as 32 lower-case hex characters.
     */
    public static String getMD5ForString(String str) {
        return MD5Tools.hashKeyForDisk(str);
    }
}
