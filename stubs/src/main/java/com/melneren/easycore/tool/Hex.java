package com.melneren.easycore.tool;

/**
 * Hex
 * <pre>
 *     Stands in for the maker's easycore library: a message held as hex text.
 * </pre>
 */
public class Hex {

    private final String hex;

    private Hex(String hex) {
        this.hex = hex;
    }

    public static Hex newHex(String hex) {
        return new Hex(hex);
    }

    public String getHex() {
        return hex;
    }
}
