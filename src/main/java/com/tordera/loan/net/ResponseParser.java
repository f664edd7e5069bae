/*
 * Turns JSON response bodies from the loan server into model objects and simple values. Most
 * public methods read the object under "data", though parseRecords and parseProducts read an array
 * there, parseCategories reads a caller-chosen top-level key, and findProductById takes a bare
 * array. Every product-shaped entry, whether in a list, banner, radio, category, time slot or
 * detail, goes through the private parseProduct. The private get helpers turn a null object, a
 * missing key or JSON null into null, zero or false. Each public method catches JSONException,
 * prints it and returns whatever it had built, so a list can come back partly filled.
 */
package com.tordera.loan.net;

import android.text.TextUtils;

import com.tordera.loan.MainApplication;
import com.tordera.loan.R;
import com.tordera.loan.model.ApplyRecord;
import com.tordera.loan.model.BannerItem;
import com.tordera.loan.model.Contact;
import com.tordera.loan.model.KeyValueList;
import com.tordera.loan.model.ListItem;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.model.Notification;
import com.tordera.loan.model.Statistics;
import com.tordera.loan.model.TimeSlot;
import com.tordera.loan.model.UserInfo;
import com.tordera.loan.home.HomeLoanFragment;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.Logger;
import com.tordera.loan.util.ServerUrls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    /**
     * Gives false for a missing data object, a missing or null "useful" flag, or unparseable JSON,
     * so false cannot be told apart from a failure.
     */
    public static boolean parseUseful(String strJson) {
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            return getBoolean(jsonData, "useful");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null means the field was absent, JSON null or the body failed to parse; the same holds for
     * the three getters that follow.
     */
    public static String parseRecommend(String strJson) {
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            return getString(jsonData, "recommend");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String parseCodes(String strJson) {
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            return getString(jsonData, "codes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String parsePutCode(String strJson) {
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            return getString(jsonData, "put_code");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the field literally named "json" inside data and returns it as a string, not as parsed
     * JSON.
     */
    public static String parseJsonField(String strJson) {
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            return getString(jsonData, "json");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the value 1 counts as needing an update; 0, 2, a missing field or a parse failure all
     * give false.
     */
    public static boolean parseNeedUpdate(String strJson) {
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            int update = getInt(jsonData, "needUpdate");
            return update == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A Contact is always returned; on a missing data object or a parse failure its fields stay as
     * set by Contact's constructor.
     */
    public static Contact parseContact(String strJson) {
        Contact contact = new Contact();
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            contact.setMail(getString(jsonData, "bdmail"));
            contact.setWechat(getString(jsonData, "bdwechat"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * Unlike parseProduct, these fields are set even when absent or empty, so a missing "and_down"
     * stores null as the APK URL, and no download state is set.
     */
    public static LoanProduct parseDownloadInfo(String strJson) {
        LoanProduct product = new LoanProduct();
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            product.setProductId(getString(jsonData, "id"));
            product.setApkUrl(getString(jsonData, "and_down"));
            product.setApkSize(getString(jsonData, "and_size"));
            // A new product is filled here, so "and_root" sets the package name unless the product
            // already has one.
            if (TextUtils.isEmpty(product.getPackageName())) {
                product.setPackageName(getString(jsonData, "and_root"));
            }
            product.setUrl(getString(jsonData, "finish_url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return product;
    }

    /**
     * The banner image is the raw "img" string with no host prefix or extension filter, while
     * parseProduct on the same entry applies both rules to the product's image URL.
     */
    public static List<BannerItem> parseSlides(String strJson) {
        List<BannerItem> list = new ArrayList<>();
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            JSONArray slide = getJSONArray(jsonData, "slide");
            // A missing or null "slide" array leaves the loop condition false at once, giving an
            // empty list rather than null.
            for (int i = 0; slide != null && i < slide.length(); i++) {
                JSONObject item = slide.getJSONObject(i);
                BannerItem bannerItem = new BannerItem();
                bannerItem.setImageUrl(getString(item, "img"));
                bannerItem.setLoan(parseProduct(item));
                list.add(bannerItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static List<LoanProduct> parseReplaceList(String strJson) {
        List<LoanProduct> list = new ArrayList<>();
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            // The "replace" and "list" parsers differ only in the array key they read under data.
            JSONArray replace = getJSONArray(jsonData, "replace");
            for (int i = 0; replace != null && i < replace.length(); i++) {
                list.add(parseProduct(replace.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static List<LoanProduct> parseProductList(String strJson) {
        List<LoanProduct> list = new ArrayList<>();
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            JSONArray products = getJSONArray(jsonData, "list");
            for (int i = 0; products != null && i < products.length(); i++) {
                list.add(parseProduct(products.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Each tag entry gives an id and a display label taken from "name"; a missing field becomes
     * null.
     */
    public static List<HomeLoanFragment.TypeItem> parseTags(String strJson) {
        List<HomeLoanFragment.TypeItem> list = new ArrayList<>();
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            JSONArray tags = getJSONArray(jsonData, "tags");
            for (int i = 0; tags != null && i < tags.length(); i++) {
                JSONObject item = tags.getJSONObject(i);
                HomeLoanFragment.TypeItem typeItem = new HomeLoanFragment.TypeItem();
                typeItem.setId(getString(item, "id"));
                typeItem.setLabel(getString(item, "name"));
                list.add(typeItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Quota and phone are read from the same JSON entry that parseProduct reads, so one object
     * supplies both the product and its extra fields.
     */
    public static List<ListItem> parseRadios(String strJson) {
        List<ListItem> list = new ArrayList<>();
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            JSONArray radio = getJSONArray(jsonData, "radio");
            for (int i = 0; radio != null && i < radio.length(); i++) {
                JSONObject item = radio.getJSONObject(i);
                ListItem listItem = new ListItem();
                listItem.setLoan(parseProduct(item));
                listItem.setQuota(getInt(item, "quota"));
                listItem.setPhone(getString(item, "phone"));
                list.add(listItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Reads the array under the given key straight from the top-level object, without going
     * through "data".
     */
    public static List<UserInfo> parseCategories(String strJson, String key) {
        Logger.logWarn("strJs" + "1on = " + strJson);
        List<UserInfo> list = new ArrayList<>();
        try {
            JSONObject jsonData = new JSONObject(strJson);
            JSONArray categories = getJSONArray(jsonData, key);
            for (int i = 0; categories != null && i < categories.length(); i++) {
                JSONObject item = categories.getJSONObject(i);
                UserInfo userInfo = new UserInfo();
                userInfo.setName(getString(item, "title"));
                String imgUrl = getString(item, "img");
                Logger.logInfo("n = " + imgUrl);
                // A path without "http" gets the image host prepended, which is read once from the
                // img_head string resource and kept in the shared ServerUrls.cdnBaseUrl field for
                // later calls.
                if (imgUrl != null && !imgUrl.contains("http")) {
                    if (TextUtils.isEmpty(ServerUrls.cdnBaseUrl)) {
                        ServerUrls.cdnBaseUrl = MainApplication.getAppContext().getResources().getString(R.string.img_head);
                    }
                    imgUrl = ServerUrls.cdnBaseUrl + imgUrl;
                }
                // The extension test looks anywhere in the string, so "x.png?v=2" is kept while
                // "x.gif" becomes an empty string; a null path stays null.
                if (imgUrl != null && !imgUrl.contains(".png") && !imgUrl.contains(".jpg")) {
                    imgUrl = "";
                }
                userInfo.setIconUrl(imgUrl);
                userInfo.setDescription(getString(item, "content"));
                // Only isShow equal to 1 marks the category shown; a missing field reads as 0.
                userInfo.setShown(getInt(item, "isShow") == 1);
                userInfo.setWebUrl(getString(item, "webView"));
                // The nested "list" array fills the category's loan list in order; a missing array
                // leaves it as UserInfo's constructor made it.
                JSONArray loans = getJSONArray(item, "list");
                for (int j = 0; loans != null && j < loans.length(); j++) {
                    JSONObject data = loans.getJSONObject(j);
                    userInfo.loanList.add(parseProduct(data));
                }
                list.add(userInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static List<Notification> parseRecords(String strJson) {
        List<Notification> list = new ArrayList<>();
        // A null or empty body skips parsing and returns an empty list.
        if (!TextUtils.isEmpty(strJson)) {
            try {
                // Here "data" must be an array; if it is an object instead, getJSONArray throws
                // and the list comes back empty.
                JSONArray records = getJSONArray(new JSONObject(strJson), "data");
                for (int i = 0; records != null && i < records.length(); i++) {
                    JSONObject item = records.getJSONObject(i);
                    Notification record = new Notification();
                    record.setProductId(getString(item, "id"));
                    // A missing or null register_time stores 0.
                    record.setTime(getLong(item, "register_time"));
                    list.add(record);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static List<LoanProduct> parseProducts(String jsonString) {
        List<LoanProduct> products = new ArrayList<>();
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray jsonArray = getJSONArray(new JSONObject(jsonString), "data");
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    products.add(parseProduct(jsonArray.getJSONObject(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return products;
    }

    /**
     * Expects the whole string to be a JSON array, and returns the first entry whose id equals
     * itemId, or null when none matches or parsing fails.
     */
    public static LoanProduct findProductById(String itemId, String jsonString) {
        try {
            Logger.logInfo("ParseRecInfo = " + jsonString);
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                LoanProduct product = parseProduct(jsonObject);
                if (product.getProductId().equals(itemId)) {
                    return product;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds one product from an entry; every helper tolerates a null entry or missing keys,
     * giving null strings and zero numbers. Any JSONException, for example a non-numeric
     * "min_amount", goes up to the calling public method.
     */
    private static LoanProduct parseProduct(JSONObject item) throws JSONException {
        LoanProduct product = new LoanProduct();
        // On Android's org.json, getString coerces numbers, so an id of 12 is stored as the string
        // "12".
        product.setProductId(getString(item, "id"));
        product.setRecordId(getString(item, "rid"));
        product.setLender(getString(item, "name"));
        product.setUrl(getString(item, "url"));
        product.setMinAmount(getInt(item, "min_amount"));
        product.setMaxAmount(getInt(item, "max_amount"));
        // The rate is read as text and parsed, so both 0.5 and "0.5" give 0.5f, while a
        // non-numeric value gives 0 instead of throwing.
        product.setInterestRate(getFloat(item, "rate"));
        product.setApplyCount(getInt(item, "apply"));
        product.setExamTime(getString(item, "exam_time"));
        product.setSpeed(getInt(item, "speed"));
        product.setCodes(getString(item, "codes"));
        product.setPutCode(getString(item, "put_code"));
        product.setBrowseTime(getLong(item, "browse_time"));
        // "logo" is preferred for the icon; "img" is the fallback.
        String n = getString(item, "logo");
        // Only a null "logo" falls back to "img"; an empty "logo" is kept, gets the host prefix,
        // fails the extension test and ends as an empty icon URL.
        if (n == null) {
            n = getString(item, "img");
        }
        // relative image paths get the image host prepended
        if (n != null && !n.contains("http")) {
            if (TextUtils.isEmpty(ServerUrls.cdnBaseUrl)) {
                ServerUrls.cdnBaseUrl = MainApplication.getAppContext().getResources().getString(R.string.img_head);
            }
            n = ServerUrls.cdnBaseUrl + n;
        }
        // anything that is not a png or jpg image is dropped
        if (n == null || n.contains(".png") || n.contains(".jpg")) {
        } else {
            n = "";
        }
        product.setIconUrl(n);
        // "img" is read again for the image URL, with the same rules, even if it was already
        // used for the icon.
        n = getString(item, "img");
        if (n != null && !n.contains("http")) {
            if (TextUtils.isEmpty(ServerUrls.cdnBaseUrl)) {
                ServerUrls.cdnBaseUrl = MainApplication.getAppContext().getResources().getString(R.string.img_head);
            }
            n = ServerUrls.cdnBaseUrl + n;
        }
        if (n == null || n.contains(".png") || n.contains(".jpg")) {
        } else {
            n = "";
        }
        product.setImageUrl(n);
        // The "describe" fallback runs only when "tags" is absent or null; an empty "tags" array
        // still blocks it and leaves no tags.
        JSONArray tags = getJSONArray(item, "tags");
        for (int j = 0; tags != null && j < tags.length(); j++) {
            product.getTags().add((String) tags.get(j));
        }
        if (tags == null) {
            JSONArray features = getJSONArray(item, "describe");
            for (int j = 0; features != null && j < features.length(); j++) {
                JSONObject feature = features.getJSONObject(j);
                product.getTags().add(getString(feature, "content"));
                // Tags and tag colors are added in pairs, so the same index in both lists refers to
                // the same describe entry.
                product.getTagColors().add(getString(feature, "color"));
            }
        }
        // The optional fields below overwrite only when non-empty. "finish_url" therefore replaces
        // the page URL taken from "url".
        String apkUrl = getString(item, "and_down");
        if (!TextUtils.isEmpty(apkUrl)) {
            product.setApkUrl(apkUrl);
        }
        String apkSize = getString(item, "and_size");
        if (!TextUtils.isEmpty(apkSize)) {
            product.setApkSize(apkSize);
        }
        if (TextUtils.isEmpty(product.getPackageName())) {
            product.setPackageName(getString(item, "and_root"));
        }
        String finishUrl = getString(item, "finish_url");
        if (!TextUtils.isEmpty(finishUrl)) {
            product.setUrl(finishUrl);
        }
        // The download state depends on the APK URL as it stands after "and_down" has been
        // applied above, so this must stay after that step.
        if (TextUtils.isEmpty(product.getApkUrl())) {
            product.setDownloadState(0);
        } else {
            product.setDownloadState(1);
        }
        return product;
    }

    /**
     * A missing "num" object makes both counts 0, since getInt returns 0 for a null object.
     */
    public static Statistics parseProductCount(String strJson) {
        Statistics statistics = new Statistics();
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            JSONObject num = getJSONObject(jsonData, "num");
            statistics.setTotal(getInt(num, "total"));
            statistics.setSurplus(getInt(num, "surplus"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return statistics;
    }

    /**
     * If data is missing, parseProduct runs on null and returns a product with null strings, zero
     * numbers and download state 0; only a parse failure keeps the blank product made above.
     */
    public static LoanProduct parseProductDetail(String strJson) {
        LoanProduct product = new LoanProduct();
        try {
            product = parseProduct(getJSONObject(new JSONObject(strJson), "data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return product;
    }

    /**
     * Only is_force equal to 1 makes the update forced; a missing code reads as version 0.
     */
    public static ApplyRecord parseUpdateInfo(String strJson) {
        ApplyRecord updateInfo = new ApplyRecord();
        try {
            JSONObject jsonData = getJSONObject(new JSONObject(strJson), "data");
            updateInfo.setVersionCode(getInt(jsonData, "code"));
            updateInfo.setVersionName(getString(jsonData, "version"));
            updateInfo.setDownloadUrl(getString(jsonData, "download"));
            updateInfo.setDescription(getString(jsonData, "describe"));
            updateInfo.setForce(getInt(jsonData, "is_force") == 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateInfo;
    }

    /**
     * Groups products by the hour keys of the data object into slots sorted by timestamp; each
     * slot records how many products it holds.
     */
    public static List<KeyValueList<TimeSlot, LoanProduct>> parseEnterList(String json, int type) {
        List<KeyValueList<TimeSlot, LoanProduct>> list = new ArrayList<>();
        try {
            // A missing or null "data" throws here and gives an empty list.
            JSONObject data = new JSONObject(json).getJSONObject("data");
            Iterator<String> times = data.keys();
            List<String> timeList = new ArrayList<>();
            while (times.hasNext()) {
                String key = times.next();
                try {
                    // Keys that parse as an int of 24 or less are kept; a non-numeric key throws
                    // NumberFormatException and is skipped silently.
                    int hour = Integer.valueOf(key);
                    if (hour <= 24) {
                        timeList.add(key);
                        Logger.logInfo("ParseNewEnterList key = " + key);
                    }
                } catch (NumberFormatException e) {
                }
            }
            for (int i = 0; i < timeList.size(); i++) {
                JSONArray array = getJSONArray(data, timeList.get(i));
                List<LoanProduct> itemList = new ArrayList<>();
                for (int k = 0; array != null && k < array.length(); k++) {
                    JSONObject item = array.getJSONObject(k);
                    LoanProduct product = parseProduct(item);
                    itemList.add(product);
                }
                TimeSlot timeSlot = new TimeSlot();
                timeSlot.setProductCount(itemList.size());
                // Type 2 adds 86400 to the value, which is the number of seconds in a day, after
                // dividing the helper's result by 1000.
                if (type == 2) {
                    timeSlot.setTimestamp(AppUtils.parseHourToMillis(timeList.get(i)) / 1000 + 86400);
                } else {
                    timeSlot.setTimestamp(AppUtils.parseHourToMillis(timeList.get(i)) / 1000);
                }
                KeyValueList<TimeSlot, LoanProduct> pair = new KeyValueList<>(timeSlot, itemList);
                // keep the list ordered by timestamp, ascending
                int index = 0;
                // Because the test is greater-or-equal, a slot with an equal timestamp goes after
                // existing ones: with [100, 200], a new 200 goes to index 2 and a new 150 to index
                // 1.
                while (index < list.size() &&
                        timeSlot.getTimestamp() >= list.get(index).getKey().getTimestamp()) {
                    index++;
                }
                list.add(index, pair);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.logInfo("ParseNewEnterList size = " + list.size());
        return list;
    }

    /**
     * isNull is true both for a missing key and for JSON null, so both give null.
     */
    private static String getString(JSONObject item, String name) throws JSONException {
        if (item != null && !item.isNull(name)) {
            return item.getString(name);
        }
        return null;
    }

    /**
     * A present value that cannot be read as an int throws JSONException, which ends the caller's
     * parse rather than giving 0.
     */
    private static int getInt(JSONObject item, String name) throws JSONException {
        int n = 0;
        if (item == null) {
            return 0;
        }
        if (!item.isNull(name)) {
            n = item.getInt(name);
        }
        return n;
    }

    private static long getLong(JSONObject item, String name) throws JSONException {
        long n = 0;
        if (item == null) {
            return 0;
        }
        if (!item.isNull(name)) {
            n = item.getLong(name);
        }
        return n;
    }

    private static boolean getBoolean(JSONObject item, String name) throws JSONException {
        boolean b = false;
        if (item == null) {
            return false;
        }
        if (!item.isNull(name)) {
            b = item.getBoolean(name);
        }
        return b;
    }

    /**
     * Parsing through the string means a bad value such as "abc" gives 0, unlike getInt and
     * getLong, which throw.
     */
    private static float getFloat(JSONObject item, String name) throws JSONException {
        if (item == null) {
            return 0;
        }
        if (!item.isNull(name)) {
            try {
                return Float.valueOf(item.getString(name));
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    /**
     * A present value that is not an object throws JSONException; a missing key or JSON null gives
     * null.
     */
    private static JSONObject getJSONObject(JSONObject item, String name) throws JSONException {
        if (item != null && !item.isNull(name)) {
            return item.getJSONObject(name);
        }
        return null;
    }

    /**
     * A present value that is not an array throws JSONException; a missing key or JSON null gives
     * null, which the callers' loop conditions treat as empty.
     */
    private static JSONArray getJSONArray(JSONObject item, String name) throws JSONException {
        if (item != null && !item.isNull(name)) {
            return item.getJSONArray(name);
        }
        return null;
    }
}
