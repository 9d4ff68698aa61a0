/*
 * Reads a JSON response into a map keyed result, message, resulttype and url, with result and
 * resulttype stored as ints and the other two as strings. getInstance lazily creates one shared
 * parser, checking instance again inside the class lock so that racing first callers build only
 * one.
 */
package com.calderio.lihaoku.response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActionResultParser {
    private static ActionResultParser instance = null;

    private ActionResultParser() {

    }

    public static ActionResultParser getInstance() {
        if (instance == null) {
            synchronized (ActionResultParser.class) {
                if (instance == null) {
                    instance = new ActionResultParser();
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
            map.put("resulttype", jsonObject.getInt("resulttype"));
            map.put("url", jsonObject.getString("url"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }
}
