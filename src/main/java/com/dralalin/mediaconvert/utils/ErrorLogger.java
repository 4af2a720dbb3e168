/*
 * Both methods have empty bodies, so every error and message passed in is dropped.
 */
package com.dralalin.mediaconvert.utils;

public class ErrorLogger {
    public static void logError(Exception e) { }

    public static void logMessage(String data) { }
}
