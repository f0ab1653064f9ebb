package com.melneren.easycore.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * JSONUtils
 * <pre>
 *     Stands in for the maker's easycore library: UTF-8 JSON text parsed by fastjson.
 * </pre>
 */
public class JSONUtils {

    public static JSONObject parse(byte[] bytes) {
        return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
    }
}
