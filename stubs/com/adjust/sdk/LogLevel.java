// Stand-in for the Adjust SDK (LogLevel); the stand-in logs the same at every level.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPRESS
}
