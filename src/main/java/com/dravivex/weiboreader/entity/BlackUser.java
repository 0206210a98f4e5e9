/*
 * Parses blocked-user entries, each with an account id and the blocked target's id, name and
 * avatar, from a response envelope whose "data" is an array. getUsers lets Message split the
 * envelope and then builds one BlackUser per array element.
 */
package com.dravivex.weiboreader.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackUser {
    private String accountId;
    private String targetUserAvatar;
    private String targetUserId;
    private String targetUserName;

    /**
     * Absent or null keys leave the matching field null.
     */
    public BlackUser(JSONObject obj) throws JSONException {
        if (!obj.isNull("account_id")) {
            accountId = obj.getString("account_id");
        }
        if (!obj.isNull("target_user_avatar")) {
            targetUserAvatar = obj.getString("target_user_avatar");
        }
        if (!obj.isNull("target_user_id")) {
            targetUserId = obj.getString("target_user_id");
        }
        if (!obj.isNull("target_user_name")) {
            targetUserName = obj.getString("target_user_name");
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTargetUserAvatar() {
        return targetUserAvatar;
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTargetUserAvatar(String targetUserAvatar) {
        this.targetUserAvatar = targetUserAvatar;
    }

    public void setTargetUserId(String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public void setTargetUserName(String targetUserName) {
        this.targetUserName = targetUserName;
    }

    public static ArrayList<BlackUser> getUsers(String content) throws JSONException {
        ArrayList<BlackUser> list = new ArrayList<BlackUser>();
        // Malformed content throws from here, before the try block, so only that failure reaches
        // the caller.
        JSONObject result = new JSONObject(content);
        Message msg = new Message(result);
        try {
            JSONArray arr = msg.getDataArray();
            // "data" may be missing or not an array
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    BlackUser user = new BlackUser(arr.getJSONObject(i));
                    list.add(user);
                }
            }
        } catch (JSONException e) {
            // Any failure while reading elements is only printed and the users parsed so far are
            // returned; if the third element is not an object, the list holds the first two.
            e.printStackTrace();
        }
        return list;
    }
}
