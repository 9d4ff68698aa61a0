/*
 * Reads a login JSON response into a map of seven string values, result, message, userid,
 * username, tel, touxiang and sessionid, from one lazily created shared instance. Unlike the
 * action and avatar parsers, result is read here with getString.
 */
package com.calderio.lihaoku.response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginParser {
    private static LoginParser instance = null;

    private LoginParser() {

    }

    public static LoginParser getInstance() {
        if (instance == null) {
            synchronized (LoginParser.class) {
                if (instance == null) {
                    instance = new LoginParser();
                }
            }
        }
        return instance;
    }

    public Map<String, Object> parse(String result) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            map.put("result", jsonObject.getString("result"));
            map.put("message", jsonObject.getString("message"));
            map.put("userid", jsonObject.getString("userid"));
            map.put("username", jsonObject.getString("username"));
            map.put("tel", jsonObject.getString("tel"));
            map.put("touxiang", jsonObject.getString("touxiang"));
            map.put("sessionid", jsonObject.getString("sessionid"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }
}
