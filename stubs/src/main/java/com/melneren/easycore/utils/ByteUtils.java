package com.melneren.easycore.utils;

import java.util.HexFormat;

/**
 * ByteUtils
 * <pre>
 *     Stands in for the maker's easycore library: bytes to lower-case hex text, and hex text of
 *     either letter case back to bytes.
 * </pre>
 */
public class ByteUtils {

    public static String bytesToHexString(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    public static byte[] hexStringToByte(String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
