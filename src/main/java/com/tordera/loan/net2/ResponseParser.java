/*
 * Turns JSON reply text into an ApiResult holding the "code" and "msg" fields. When code is "0",
 * some methods also copy reply data into shared static state: the session in ApiConstants,
 * counters and profile fields in UserInfo, or a caller's list of ContentItem. Each public method
 * first parses the whole text through optJsonObject with a null parent, then reads fields through
 * the opt helpers. These helpers print and swallow JSONException and fall back to null, 0 or an
 * empty array. Empty or unparseable text therefore yields a null code and message, or 0 from
 * parseCode, instead of an exception. Integer and Long parsing of data fields can still throw.
 */
package com.tordera.loan.net2;

import android.text.TextUtils;

import com.tordera.loan.ui.bean.ApiResult;
import com.tordera.loan.ui.bean.ContentItem;
import com.tordera.loan.ui.bean.UserInfo;
import com.tordera.loan.util.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * Orders items by their "id" field as text, so the order is lexicographic:
     * "10" sorts before "9". An item without an id makes the sort throw.
     */
    public static class IdComparator implements Comparator {

        public int compareById(ContentItem o1, ContentItem o2) {
            return o1.id.compareTo(o2.id);
        }


        @Override
        public int compare(Object lhs, Object rhs) {
            // The casts are unchecked, so only ContentItem elements may be sorted with this
            // comparator.
            return compareById((ContentItem) lhs, (ContentItem) rhs);
        }
    }

    /**
     * Reads only code and msg; both are null when the text is empty or is not a JSON object.
     */
    public static ApiResult parseResult(String json) {
        ApiResult result = new ApiResult();

        JSONObject jsonObj = optJsonObject(null, json);

        result.setCode(optString(jsonObj, "code"));
        result.setMessage(optString(jsonObj, "msg"));
        return result;
    }


    /**
     * Appends to the caller's list instead of replacing it, then sorts the whole list, earlier
     * entries included.
     */
    public static ApiResult parseResultList(String json, List<ContentItem> items) {
        ApiResult result = new ApiResult();

        JSONObject jsonObj = optJsonObject(null, json);

        result.setCode(optString(jsonObj, "code"));
        result.setMessage(optString(jsonObj, "msg"));

        // This string match accepts both a JSON string "0" and the number 0, because optString
        // returns a number as its text.
        if (TextUtils.equals(result.getCode(), "0")) {
            // An absent, null or non-array "data" yields an empty array, so the loop does not run.
            JSONArray jsonArray = optJsonArray(jsonObj, "data");

            for (int i = 0; i < jsonArray.length(); i++) {
                // A non-object element comes back as null, so all its fields read as null and
                // parseLong below throws NumberFormatException.
                JSONObject jsonObject = getJsonObject(jsonArray, i);
                ContentItem item = new ContentItem();
                item.id = optString(jsonObject, "id");
                item.name = optString(jsonObject, "name");
                item.brief = optString(jsonObject, "brief");
                item.url = optString(jsonObject, "url");
                item.imageUrl = optString(jsonObject, "img");
                // A missing or non-numeric "times" throws NumberFormatException out of this
                // method, leaving earlier items in the list but unsorted.
                item.timestamp = Long.parseLong(optString(jsonObject, "times"));
                items.add(item);
            }
            Collections.sort(items, new IdComparator());
        }
        return result;
    }


    public static ApiResult parseLogin(String json) {
        ApiResult result = new ApiResult();

        Logger.logInfo("getLoginJson = " + json);

        JSONObject jsonObj = optJsonObject(null, json);

        result.setCode(optString(jsonObj, "code"));
        result.setMessage(optString(jsonObj, "msg"));

        if (TextUtils.equals(result.getCode(), "0")) {
            JSONObject dataObj = optJsonObject(jsonObj, "data");

            // Overwritten on every successful login; a missing data object or session key stores
            // null, which send treats as having no session.
            ApiConstants.session = optString(dataObj, "session");

            String notificationCount = optString(dataObj, "notice");
            // Counts change only when present: an absent key keeps the previous count, and
            // non-numeric text throws NumberFormatException.
            if (!TextUtils.isEmpty(notificationCount)) {
                UserInfo.notificationCount = Integer.parseInt(notificationCount);
            }

            String actionCount = optString(dataObj, "act");
            if (!TextUtils.isEmpty(actionCount)) {
                UserInfo.actionCount = Integer.parseInt(actionCount);
            }

            JSONObject userInfoObj = optJsonObject(dataObj, "userInfo");
            // Profile fields are replaced only when userInfo is present, but then any field whose
            // key is missing becomes null.
            if (userInfoObj != null) {

                UserInfo.nickName = optString(userInfoObj, "name");
                UserInfo.avatarUrl = optString(userInfoObj, "img");
                UserInfo.phone = optString(userInfoObj, "phone");
            }
        }
        return result;
    }


    public static ApiResult parseProfile(String json) {
        ApiResult result = new ApiResult();

        JSONObject jsonObj = optJsonObject(null, json);

        result.setCode(optString(jsonObj, "code"));
        result.setMessage(optString(jsonObj, "msg"));

        if (TextUtils.equals(result.getCode(), "0")) {
            JSONObject dataObj = optJsonObject(jsonObj, "data");

            // The avatar keeps its old value unless a non-empty img arrives, whereas name and
            // phone are overwritten even with null.
            String temp = optString(dataObj, "img");
            if (!TextUtils.isEmpty(temp)) {
                UserInfo.avatarUrl = temp;
            }

            UserInfo.nickName = optString(dataObj, "name");
            UserInfo.phone = optString(dataObj, "phone");
        }
        return result;
    }


    public static ApiResult parseNotice(String json) {
        ApiResult result = new ApiResult();

        JSONObject jsonObj = optJsonObject(null, json);

        result.setCode(optString(jsonObj, "code"));
        result.setMessage(optString(jsonObj, "msg"));

        if (TextUtils.equals(result.getCode(), "0")) {
            JSONObject dataObj = optJsonObject(jsonObj, "data");
            String notificationCount = optString(dataObj, "notice");
            // Same rule as parseLogin: an absent count keeps the old value, and non-numeric text
            // throws.
            if (!TextUtils.isEmpty(notificationCount)) {
                UserInfo.notificationCount = Integer.parseInt(notificationCount);
            }

            String actionCount = optString(dataObj, "act");
            if (!TextUtils.isEmpty(actionCount)) {
                UserInfo.actionCount = Integer.parseInt(actionCount);
            }
        }
        return result;
    }


    /**
     * Returns 0 for a code of 0 and also when the text, object or key is missing or unparseable,
     * so 0 alone does not prove success.
     */
    public static int parseCode(String json) {
        JSONObject jsonObj = optJsonObject(null, json);
        return optInt(jsonObj, "code");
    }


    /**
     * Returns null when the parent is null or the key is absent or JSON null; other values come
     * back as text through getString, for example 5 as "5".
     */
    private static String optString(JSONObject json, String name) {
        String temp = null;
        try {
            if (json != null && !json.isNull(name)) {
                temp = json.getString(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * getInt accepts numbers and numeric strings such as "5"; anything else prints the exception
     * and falls back to 0.
     */
    private static int optInt(JSONObject json, String name) {
        int temp = 0;
        try {
            if (json != null && !json.isNull(name)) {
                temp = json.getInt(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return temp;
    }


    // With a null parent the name is parsed as the JSON text itself
    private static JSONObject optJsonObject(JSONObject json, String name) {
        JSONObject temp = null;
        // An empty name returns null before either branch, so empty reply text never reaches the
        // JSON parser.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        try {
            if (json == null) {
                temp = new JSONObject(name);
            } else {
                // A value that is not an object makes getJSONObject throw; the exception is
                // printed and null is returned.
                if (!json.isNull(name)) {
                    temp = json.getJSONObject(name);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return temp;
    }


    /**
     * Never returns null: absent, JSON null and non-array values, and parse errors, all give an
     * empty array.
     */
    private static JSONArray optJsonArray(JSONObject json, String name) {
        JSONArray temp = new JSONArray();
        try {
            if (json != null && !json.isNull(name)) {
                String array = json.getString(name);
                if ("[]".equals(array)) {
                    temp = new JSONArray();
                } else {
                    temp = json.getJSONArray(name);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return temp;
    }


    /**
     * Returns null when the array is null, the index is out of range or the element is not an
     * object.
     */
    private static JSONObject getJsonObject(JSONArray array, int i) {
        JSONObject temp = null;
        if (array == null) {
            return null;
        }
        try {
            temp = array.getJSONObject(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return temp;
    }

}
