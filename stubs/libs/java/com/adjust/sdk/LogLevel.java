/*
 * Stand-in for the Adjust SDK's log levels (see Adjust.java). Only the levels the SDK names.
 */
package com.adjust.sdk;

public enum LogLevel {
    WARN,
    SUPRESS
}
