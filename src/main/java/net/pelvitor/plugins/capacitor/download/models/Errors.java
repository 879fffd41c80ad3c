/*
 * Error code strings for download failures; each value equals its field name, so callers can match
 * on the text.
 */
package net.pelvitor.plugins.capacitor.download.models;

public class Errors {
    /**
     * Codes cover bad or missing arguments, missing permissions, destination and space problems,
     * network failures, and URL or file lookup errors.
     */
    public static String INVALID_ID = "INVALID_ID";
    public static String NULL_ARGUMENT = "NULL_ARGUMENT";
    public static String FILE_ALREADY_DOWNLOADED = "FILE_ALREADY_DOWNLOADED";
    public static String NO_INTERNET_PERMISSION = "NO_INTERNET_PERMISSION";
    public static String NO_STORAGE_PERMISSION = "NO_STORAGE_PERMISSION";
    public static String NO_DESTINATION_PATH = "NO_DESTINATION_PATH";
    public static String NO_PARENT_DIR = "NO_PARENT_DIR";
    public static String NOT_ENOUGH_SPACE = "NOT_ENOUGH_SPACE";
    public static String CONNECTION_ERROR = "CONNECTION_ERROR";
    public static String CONNECTION_TIMEOUT = "CONNECTION_TIMEOUT";
    public static String MALFORMED_URL = "MALFORMED_URL";
    public static String FILE_NOT_FOUND = "FILE_NOT_FOUND";
    public static String NO_URL = "NO_URL";
}
