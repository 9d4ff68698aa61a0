/*
 * Reads a JSON response into a map with an int result plus string message and touxiang values. A
 * single instance is created lazily under a class-level lock by getInstance.
 */
package com.calderio.lihaoku.response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AvatarResultParser {
    private static AvatarResultParser instance = null;

    private AvatarResultParser() {

    }

    public static AvatarResultParser getInstance() {
        if (instance == null) {
            synchronized (AvatarResultParser.class) {
                if (instance == null) {
                    instance = new AvatarResultParser();
                }
            }
        }
        return instance;
    }

    public Map<String, Object> parse(String result) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            map.put("result", jsonObject.getInt("result"));
            map.put("message", jsonObject.getString("message"));
            map.put("touxiang", jsonObject.getString("touxiang"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }
}
