package com.melsatra.insta360.arutils.utils;

import com.melsatra.extradata.Md5Hasher;

/**
 * Names a cache file after a url: the MD5 of the url in base 36.
 */
public class Md5FileNameGenerator {
    public String generate(String url) {
        return new Md5Hasher().hashToBase36(url);
    }
}
