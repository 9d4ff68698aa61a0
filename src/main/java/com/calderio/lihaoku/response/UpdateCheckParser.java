/*
 * Reads an update-check JSON response into a map holding the strings isnew and url. getInstance
 * creates the single shared parser on first use, inside a class lock.
 */
package com.calderio.lihaoku.response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateCheckParser {
    private static UpdateCheckParser instance = null;

    private UpdateCheckParser() {

    }

    public static UpdateCheckParser getInstance() {
        if (instance == null) {
            synchronized (UpdateCheckParser.class) {
                if (instance == null) {
                    instance = new UpdateCheckParser();
                }
            }
        }
        return instance;
    }

    public Map<String, Object> parse(String result) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            map.put("isnew", jsonObject.getString("isnew"));
            map.put("url", jsonObject.getString("url"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }
}
