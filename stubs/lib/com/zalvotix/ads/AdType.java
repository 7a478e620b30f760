// Stand-in for the ZalvoTix ads SDK (not served): the ad formats.
package com.zalvotix.ads;

public enum AdType {
    BANNER_STANDART,
    VIDEO_SLIM,
    BANNER_CUBE,
    VIDEO_CUBE,
    BANNER_FULLSCREEN,
    VIDEO_FULLSCREEN
}
