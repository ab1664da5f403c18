package com.zenrinex.android.media;

import java.util.HashMap;

/**
 * Key/value metadata of a media source or of one track, as filled by the parsers. A key that was
 * never set reads as 0 (numbers) or null (strings, byte arrays); containsKey tells the two apart.
 */
public class MetaData {
    private final HashMap<String, Object> mValues = new HashMap<String, Object>();

    public void setInteger(String key, int value) {
        mValues.put(key, value);
    }

    public void setLong(String key, long value) {
        mValues.put(key, value);
    }

    public void setFloat(String key, float value) {
        mValues.put(key, value);
    }

    public void setString(String key, String value) {
        mValues.put(key, value);
    }

    public void setByteBuffer(String key, byte[] value) {
        mValues.put(key, value);
    }

    public boolean containsKey(String key) {
        return mValues.containsKey(key);
    }

    public int getInteger(String key) {
        Object value = mValues.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getLong(String key) {
        Object value = mValues.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public float getFloat(String key) {
        Object value = mValues.get(key);
        return value instanceof Number ? ((Number) value).floatValue() : 0f;
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public byte[] getByteBuffer(String key) {
        Object value = mValues.get(key);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    @Override
    public String toString() {
        return mValues.keySet().toString();
    }
}
