/*
 * Wraps a SharedPreferences file with typed getters and setters, string sets stored under a given
 * key or a default key, and an optional keep-order mode. In that mode, strings written by
 * setString are not stored as separate preferences. They live in one JSON object plus a JSON array
 * of keys in first-insertion order, both saved as strings and mirrored in memory. The
 * single-argument getString, setString, contains, delete, keyList and valueList go through this
 * JSON pair, while the other typed accessors and the sets always use the preferences directly.
 */
package uikit.component;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SharedPreference的简单封装
 */
public class SPHelper {
    private SharedPreferences mSp;
    /**
     * False unless the instance comes from obtainKeepOrder; it decides whether string calls use
     * the JSON pair.
     */
    private boolean mKeepOrder;
    private final String KEY_WHEN_KEEP_ORDER_NEEDED = "key_with_keep_order";
    private final String KEY_FOR_KEY_ORDER = "key_for_key_order";
    /**
     * In-memory copies of the two JSON strings, built only in keep-order mode; each change writes
     * both back whole.
     */
    private JSONObject mJSONObjectForKeepOrder;
    private JSONArray mJSONArrForKey;
    private final String DEFAULT_SET_KEY = "DEFAULT_SET_KEY";

    /**
     * Package-private, so code outside this package gets instances only through the obtain
     * factories.
     */
    SPHelper() {
    }

    public static SPHelper obtain(Context context) {
        SPHelper sp = new SPHelper();
        sp.mSp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp;
    }

    /**
     * 通过SPName创建SPHelper
     * @param spName 名字
     */
    public static SPHelper obtain(Context context, String spName) {
        SPHelper sp = new SPHelper();
        sp.mSp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        return sp;
    }

    /**
     * Loads the JSON pair at once so string calls can use it from the first call.
     */
    public static SPHelper obtainKeepOrder(Context context, String spName) {
        SPHelper sp = new SPHelper();
        sp.mSp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        sp.mKeepOrder = true;
        sp.initOrderStuff();
        return sp;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mSp.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        mSp.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return mSp.getInt(key, defaultValue);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public void setInt(String key, int value) {
        mSp.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return mSp.getString(key, defaultValue);
    }

    public String getString(String key) {
        // In keep-order mode a missing key gives an empty string, from JSONObject.optString, while
        // the normal path gives null.
        return mKeepOrder ? mJSONObjectForKeepOrder.optString(key) : getString(key, null);
    }

    /**
     * An existing key keeps its place in the order. Example: set a, set b, then set a again leaves
     * the order [a, b] with a's new value.
     */
    public void setString(String key, String value) {
        if (mKeepOrder) {
            if (!mJSONObjectForKeepOrder.has(key)) {
                mJSONArrForKey.put(key);
            }
            Util.put(mJSONObjectForKeepOrder, key, value);
            commitWithKeepOrder();
        } else {
            mSp.edit().putString(key, value).apply();
        }
    }

    // Ordered values and their key order are stored as JSON strings
    private void initOrderStuff() {
        if (!mKeepOrder) {
            return;
        }
        String totalValue = mSp.getString(KEY_WHEN_KEEP_ORDER_NEEDED, null);
        String totalKey = mSp.getString(KEY_FOR_KEY_ORDER, null);
        mJSONObjectForKeepOrder = Util.getJSONObject(totalValue);
        mJSONArrForKey = Util.getJSONArray(totalKey);
        // If either stored string fails to load, both are reset, keeping the object and key array
        // paired, and the empty pair is saved at once.
        if (mJSONObjectForKeepOrder == null || mJSONArrForKey == null) {
            mJSONObjectForKeepOrder = new JSONObject();
            mJSONArrForKey = new JSONArray();
            commitWithKeepOrder();
        }
    }

    public long getLong(String key, long defaultValue) {
        return mSp.getLong(key, defaultValue);
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public void setLong(String key, long value) {
        mSp.edit().putLong(key, value).apply();
    }

    public void addToSet(String key, String item) {
        // Copies the stored set before changing it so the instance from getStringSet is not
        // modified, then stores the copy; adding a duplicate changes nothing.
        Set<String> preSet = new HashSet<String>(mSp.getStringSet(key, new HashSet<String>()));
        preSet.add(item);
        mSp.edit().putStringSet(key, preSet).apply();
    }

    public void addToSet(String item) {
        addToSet(DEFAULT_SET_KEY, item);
    }

    public void removeFromSet(String key, String item) {
        Set<String> preSet = new HashSet<String>(mSp.getStringSet(key, new HashSet<String>()));
        preSet.remove(item);
        mSp.edit().putStringSet(key, preSet).apply();
    }

    public boolean containInSet(String key, String value) {
        // A missing key reads as an empty set, giving false.
        Set<String> preSet = mSp.getStringSet(key, new HashSet<String>());
        return preSet.contains(value);
    }

    public boolean containInSet(String value) {
        return containInSet(DEFAULT_SET_KEY, value);
    }

    public Set<String> getSet(String key) {
        // Returns null, not an empty set, when the key is missing.
        return mSp.getStringSet(key, null);
    }

    public Set<String> getSet() {
        return getSet(DEFAULT_SET_KEY);
    }

    public void delete(String key) {
        // Returns early for an empty key or one that contains reports absent, which in keep-order
        // mode means absent from the JSON object.
        if (Util.isEmpty(key) || !contains(key)) {
            return;
        }
        if (mKeepOrder) {
            int N = mJSONArrForKey.length();
            for (int i = 0; i < N; i++) {
                // Removes only the first matching position in the order array, then drops the
                // value and saves both.
                if (key.equals(mJSONArrForKey.optString(i))) {
                    mJSONArrForKey.remove(i);
                    mJSONObjectForKeepOrder.remove(key);
                    commitWithKeepOrder();
                    break;
                }
            }
        } else if (mSp.contains(key)) {
            mSp.edit().remove(key).apply();
        }
    }

    private void commitWithKeepOrder() {
        SharedPreferences.Editor editor = mSp.edit();
        editor.putString(KEY_WHEN_KEEP_ORDER_NEEDED, mJSONObjectForKeepOrder.toString());
        editor.putString(KEY_FOR_KEY_ORDER, mJSONArrForKey.toString());
        editor.apply();
    }

    public void clear() {
        // Also wipes the stored JSON pair; the in-memory copies are reset to match, so later
        // keep-order calls start from an empty pair.
        mSp.edit().clear().apply();
        mJSONArrForKey = new JSONArray();
        mJSONObjectForKeepOrder = new JSONObject();
    }

    public Map<String, ?> getAll() {
        return mSp.getAll();
    }

    /**
     * Keep-order mode returns keys in first-insertion order; otherwise the key set of getAll comes
     * back in the map's own order, or null if getAll gives null.
     */
    public List<String> keyList() {
        if (mKeepOrder) {
            int N = mJSONArrForKey.length();
            List<String> list = new ArrayList<>(N);
            for (int i = 0; i < N; i++) {
                list.add(mJSONArrForKey.optString(i));
            }
            return list;
        }
        Map<String, ?> json = getAll();
        if (json != null) {
            Set<String> set = json.keySet();
            if (set != null) {
                return new ArrayList<>(set);
            }
        }
        return null;
    }

    public List<String> valueList() {
        List<String> keyList = keyList();
        List<String> list = null;
        // getAll is read once here rather than once per key.
        Map<String, ?> all = mKeepOrder ? null : getAll();
        if (keyList != null) {
            list = new ArrayList<>(keyList.size());
            for (String key : keyList) {
                // Outside keep-order mode, values are read from getAll and non-String values are
                // converted with String.valueOf.
                Object value = mKeepOrder ? getString(key) : (all != null ? all.get(key) : null);
                list.add(value == null ? null : String.valueOf(value));
            }
        }
        return list;
    }

    public boolean contains(String key) {
        return mKeepOrder ? mJSONObjectForKeepOrder.has(key) : mSp.contains(key);
    }
}
