/*
 * Reads a user-profile JSON response into a map: eleven account fields (session, name, phone,
 * avatar, balances, counters) stored as strings, then six order and content counts. One shared
 * instance is created lazily by getInstance under a class lock.
 */
package com.calderio.lihaoku.response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserProfileParser {
    private static UserProfileParser instance = null;

    private UserProfileParser() {

    }

    public static UserProfileParser getInstance() {
        if (instance == null) {
            synchronized (UserProfileParser.class) {
                if (instance == null) {
                    instance = new UserProfileParser();
                }
            }
        }
        return instance;
    }

    public Map<String, Object> parse(String result) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            map.put("sessionid", jsonObject.getString("sessionid"));
            map.put("username", jsonObject.getString("username"));
            map.put("tel", jsonObject.getString("tel"));
            map.put("touxiang", jsonObject.getString("touxiang"));
            map.put("identify", jsonObject.getString("identify"));
            map.put("orders", jsonObject.getString("orders"));
            map.put("collections", jsonObject.getString("collections"));
            map.put("evaluates", jsonObject.getString("evaluates"));
            map.put("balance", jsonObject.getString("balance"));
            map.put("redpackets", jsonObject.getString("redpackets"));
            map.put("point", jsonObject.getString("point"));

            // pay_count is stored as a String, while the five counts after it are stored as
            // Integer, so callers must cast each key to the matching type.
            map.put("pay_count", jsonObject.getString("pay_count"));
            map.put("originality_count", jsonObject.getInt("originality_count"));
            map.put("card_count", jsonObject.getInt("card_count"));
            map.put("delivery_count", jsonObject.getInt("delivery_count"));
            map.put("receive_count", jsonObject.getInt("receive_count"));
            map.put("evaluate_count", jsonObject.getInt("evaluate_count"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }
}
