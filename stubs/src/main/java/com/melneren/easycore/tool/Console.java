package com.melneren.easycore.tool;

/**
 * Console
 * <pre>
 *     Stands in for the maker's easycore library: prints log lines with the class they come from.
 * </pre>
 */
public class Console {

    public static void info(Class<?> clazz, String message) {
        System.out.println("[INFO] " + clazz.getName() + " - " + message);
    }

    public static void log(Class<?> clazz, String message) {
        System.out.println("[LOG] " + clazz.getName() + " - " + message);
    }
}
