/*
 * Two shutter modes, sport and auto, with no attached values.
 */
package com.zaltatix.androidInterface.capture.data;

public enum  ShutterMode {
    SPORT,
    AUTO;
}
