package com.melneren.easycore.tool;

/**
 * Console
 * <pre>
 *     Stands in for the maker's easycore library: prints log lines with the class they come from.
 * </pre>
 */
public class Console {

    /**
     * 打印信息
     *
     * @param clazz   the class the message comes from
     * @param message message
     */
    public static void info(Class<?> clazz, String message) {
        System.out.println("[INFO] " + clazz.getName() + " - " + message);
    }

    /**
     * 打印日志
     *
     * @param clazz   the class the message comes from
     * @param message message
     */
    public static void log(Class<?> clazz, String message) {
        System.out.println("[LOG] " + clazz.getName() + " - " + message);
    }
}
