package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.api.BaseApi;
import com.ixdelin.mobile.module.common.api.CommonApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.ResponseBody;

/**
 * The signed-in member as the account module stores it: the session token, the member id and the
 * member's record (the JSON the server sends), whose top-level values the screens read and a few
 * of them write back (balance, integral). No token means a guest.
 */
public class LocalStore {
    private static final String PREFS = "local_store";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_MEMBER = "member";
    private static LocalStore instance;

    public static LocalStore getInstance() {
        if (instance == null) {
            instance = new LocalStore();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Kept by sign-in: the token, the member id and the member record. */
    public void saveLogin(Context context, String token, String userId, JSONObject member) {
        prefs(context).edit().putString(KEY_TOKEN, token).putString(KEY_USER_ID, userId)
                .putString(KEY_MEMBER, member.toString()).commit();
    }

    /** Sign-out forgets the member. */
    public void clearLogin(Context context) {
        prefs(context).edit().clear().commit();
    }

    public String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public String getUserId(Context context) {
        return prefs(context).getString(KEY_USER_ID, null);
    }

    public boolean isGuest(Context context) {
        return TextUtils.isEmpty(getToken(context)) || TextUtils.isEmpty(getUserId(context));
    }

    private JSONObject getMember(Context context) {
        try {
            return new JSONObject(prefs(context).getString(KEY_MEMBER, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** A value of the member record: String, Integer, Long, Double, Boolean, JSONObject or JSONArray. */
    public Object getValue(Context context, String key) {
        return getMember(context).opt(key);
    }

    /** A value inside one of the member record's objects, e.g. ("level", "id"). */
    public Object getValue(Context context, String key, String subKey) {
        Object value = getValue(context, key);
        return value instanceof JSONObject ? ((JSONObject) value).opt(subKey) : null;
    }

    public void putValue(Context context, String key, Object value) {
        JSONObject member = getMember(context);
        try {
            member.put(key, value);
        } catch (JSONException e) {
            return;
        }
        prefs(context).edit().putString(KEY_MEMBER, member.toString()).commit();
    }

    private String getString(Context context, String key) {
        Object value = getValue(context, key);
        return value instanceof String ? (String) value : null;
    }

    public String getUserName(Context context) {
        return getString(context, "name");
    }

    public String getNickname(Context context) {
        return getString(context, "nickname");
    }

    public String getAvatar(Context context) {
        return getString(context, "avatar");
    }

    /** The first of the member's saved addresses, or null. */
    public String getDefaultAddressId(Context context) {
        Object ids = getValue(context, "addressIds");
        return ids instanceof JSONArray && ((JSONArray) ids).length() > 0 ? ((JSONArray) ids).optString(0) : null;
    }

    /** True once the member's real name and ID number are on record. */
    public boolean isIdentityVerified(Context context) {
        return !TextUtils.isEmpty(getString(context, "realname")) && !TextUtils.isEmpty(getString(context, "identity"));
    }

    /** Reloads the member record from the server (balance, integral, ... after an order). */
    public void refreshUserInfo(final Context context) {
        String userId = getUserId(context);
        if (userId == null) {
            return;
        }
        BaseApi.enqueue(BaseApi.create(CommonApi.class).getUser(userId), new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                try {
                    prefs(context).edit().putString(KEY_MEMBER, new JSONObject(body.string()).toString()).commit();
                } catch (Exception e) {
                    onFail(e);
                }
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.log("refreshUserInfo " + e);
            }
        });
    }
}
