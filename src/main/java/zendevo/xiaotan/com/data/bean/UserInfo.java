package zendevo.xiaotan.com.data.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user, as the login and register calls return it and as it is kept in
 * ZendevoPreferences (stored as the JSON text of toJSON()).
 */
public class UserInfo {
    public String uid;
    public String token;
    public String telphone;
    public String nickname;
    public String avatar;

    /**
     * A null obj leaves every field null. Absent keys yield empty strings from optString.
     */
    public UserInfo(JSONObject obj) {
        if (obj != null) {
            uid = obj.optString("uid");
            token = obj.optString("token");
            telphone = obj.optString("telphone");
            nickname = obj.optString("nickname");
            avatar = obj.optString("avatar");
        }
    }

    /**
     * The JSON text that UserInfo(JSONObject) reads back.
     */
    public String toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("uid", uid);
            obj.put("token", token);
            obj.put("telphone", telphone);
            obj.put("nickname", nickname);
            obj.put("avatar", avatar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
