/*
 * Stand-in for the Sina Weibo SDK's User model: the fields the app reads from users/show.json.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    public String id;
    public String screen_name;
    public String avatar_hd;

    /** Returns null when the answer is not a user JSON (no id). */
    public static User parse(String jsonString) {
        try {
            JSONObject obj = new JSONObject(jsonString);
            User user = new User();
            user.id = obj.getString("id");
            user.screen_name = obj.optString("screen_name");
            user.avatar_hd = obj.optString("avatar_hd");
            return user;
        } catch (JSONException e) {
            return null;
        }
    }
}
