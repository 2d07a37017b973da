/*
 * Carries the single setting that Log.init reads; filePrefix defaults to "log".
 */
package com.lansaren.piano;

/**
 * Settings for Log.init: the log file's name starts with filePrefix.
 */
public class LogConfig {
    public String filePrefix = "log";
}
