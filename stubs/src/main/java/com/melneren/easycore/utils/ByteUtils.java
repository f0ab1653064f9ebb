package com.melneren.easycore.utils;

import java.util.HexFormat;

/**
 * ByteUtils
 * <pre>
 *     Stands in for the maker's easycore library: bytes to hex text and back.
 * </pre>
 */
public class ByteUtils {

    /**
     * @param bytes bytes
     * @return their hex text, in lower case
     */
    public static String bytesToHexString(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * @param hex hex text, in either letter case
     * @return the bytes it stands for
     */
    public static byte[] hexStringToByte(String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
