/*
 * Stand-in for the SnappyDB library's key-value store (SnappyDB is not served on Maven Central).
 * Own code, written from what FileCacheImpl calls: a sorted map kept in memory and written whole
 * to one file after every change. Strings, bytes and primitives are stored as they are,
 * Serializable values in Java serialised form, other objects as Gson JSON.
 */
package com.snappydb;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DB {
    private static final Gson GSON = new Gson();

    /** A Serializable value in Java serialised form. */
    private static final class Ser implements Serializable {
        final byte[] data;

        Ser(byte[] data) {
            this.data = data;
        }
    }

    /** Any other object as JSON text. */
    private static final class Json implements Serializable {
        final String text;

        Json(String text) {
            this.text = text;
        }
    }

    private final File mFile;
    private TreeMap<String, Object> mMap;

    @SuppressWarnings("unchecked")
    DB(File file) throws SnappydbException {
        mFile = file;
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                mMap = (TreeMap<String, Object>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new SnappydbException("cannot read " + file, e);
            }
        } else {
            mMap = new TreeMap<>();
        }
    }

    private synchronized void store(String key, Object value) throws SnappydbException {
        checkOpen();
        if (key == null || value == null) {
            throw new SnappydbException("key and value must not be null");
        }
        mMap.put(key, value);
        save();
    }

    private void save() throws SnappydbException {
        File tmp = new File(mFile.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(mMap);
        } catch (IOException e) {
            throw new SnappydbException("cannot write " + mFile, e);
        }
        if (!tmp.renameTo(mFile)) {
            throw new SnappydbException("cannot write " + mFile);
        }
    }

    private synchronized Object load(String key) throws SnappydbException {
        checkOpen();
        Object value = mMap.get(key);
        if (value == null) {
            throw new SnappydbException("Key not found: " + key);
        }
        return value;
    }

    private <T> T load(String key, Class<T> type) throws SnappydbException {
        Object value = load(key);
        if (!type.isInstance(value)) {
            throw new SnappydbException("value of " + key + " is not a " + type.getSimpleName());
        }
        return type.cast(value);
    }

    private void checkOpen() throws SnappydbException {
        if (mMap == null) {
            throw new SnappydbException("database is closed");
        }
    }

    private static byte[] serialize(Object value) throws SnappydbException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new SnappydbException("cannot serialise " + value.getClass().getName(), e);
        }
        return bytes.toByteArray();
    }

    private Object deserialize(String key) throws SnappydbException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(load(key, Ser.class).data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new SnappydbException("cannot read value of " + key, e);
        }
    }

    public void put(String key, byte[] data) throws SnappydbException {
        store(key, data == null ? null : data.clone());
    }

    public void put(String key, String value) throws SnappydbException {
        store(key, value);
    }

    public void put(String key, Serializable value) throws SnappydbException {
        store(key, value == null ? null : new Ser(serialize(value)));
    }

    public void put(String key, Serializable[] value) throws SnappydbException {
        store(key, value == null ? null : new Ser(serialize(value)));
    }

    public void put(String key, Object object) throws SnappydbException {
        store(key, object == null ? null : new Json(GSON.toJson(object)));
    }

    public void put(String key, Object[] object) throws SnappydbException {
        store(key, object == null ? null : new Json(GSON.toJson(object)));
    }

    public void putInt(String key, int val) throws SnappydbException {
        store(key, val);
    }

    public void putShort(String key, short val) throws SnappydbException {
        store(key, val);
    }

    public void putBoolean(String key, boolean val) throws SnappydbException {
        store(key, val);
    }

    public void putDouble(String key, double val) throws SnappydbException {
        store(key, val);
    }

    public void putFloat(String key, float val) throws SnappydbException {
        store(key, val);
    }

    public void putLong(String key, long val) throws SnappydbException {
        store(key, val);
    }

    public synchronized void del(String key) throws SnappydbException {
        checkOpen();
        if (mMap.remove(key) != null) {
            save();
        }
    }

    public String get(String key) throws SnappydbException {
        return load(key, String.class);
    }

    public byte[] getBytes(String key) throws SnappydbException {
        return load(key, byte[].class).clone();
    }

    public <T extends Serializable> T get(String key, Class<T> className) throws SnappydbException {
        Object value = deserialize(key);
        if (!className.isInstance(value)) {
            throw new SnappydbException("value of " + key + " is not a " + className.getSimpleName());
        }
        return className.cast(value);
    }

    public <T> T getObject(String key, Class<T> className) throws SnappydbException {
        return GSON.fromJson(load(key, Json.class).text, className);
    }

    @SuppressWarnings("unchecked")
    public <T extends Serializable> T[] getArray(String key, Class<T> className) throws SnappydbException {
        Object value = deserialize(key);
        if (!(value instanceof Object[])) {
            throw new SnappydbException("value of " + key + " is not an array");
        }
        Object[] items = (Object[]) value;
        T[] result = (T[]) Array.newInstance(className, items.length);
        try {
            System.arraycopy(items, 0, result, 0, items.length);
        } catch (ArrayStoreException e) {
            throw new SnappydbException("value of " + key + " is not a " + className.getSimpleName() + " array", e);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public <T> T[] getObjectArray(String key, Class<T> className) throws SnappydbException {
        Class<?> arrayType = Array.newInstance(className, 0).getClass();
        return (T[]) GSON.fromJson(load(key, Json.class).text, arrayType);
    }

    public short getShort(String key) throws SnappydbException {
        return load(key, Short.class);
    }

    public int getInt(String key) throws SnappydbException {
        return load(key, Integer.class);
    }

    public boolean getBoolean(String key) throws SnappydbException {
        return load(key, Boolean.class);
    }

    public double getDouble(String key) throws SnappydbException {
        return load(key, Double.class);
    }

    public long getLong(String key) throws SnappydbException {
        return load(key, Long.class);
    }

    public float getFloat(String key) throws SnappydbException {
        return load(key, Float.class);
    }

    public synchronized boolean exists(String key) throws SnappydbException {
        checkOpen();
        return mMap.containsKey(key);
    }

    public String[] findKeys(String prefix) throws SnappydbException {
        return findKeys(prefix, 0, Integer.MAX_VALUE);
    }

    public String[] findKeys(String prefix, int offset) throws SnappydbException {
        return findKeys(prefix, offset, Integer.MAX_VALUE);
    }

    public synchronized String[] findKeys(String prefix, int offset, int limit) throws SnappydbException {
        checkOpen();
        List<String> keys = new ArrayList<>();
        for (String key : mMap.tailMap(prefix, true).keySet()) {
            if (!key.startsWith(prefix)) {
                break;
            }
            keys.add(key);
        }
        return page(keys, offset, limit);
    }

    public int countKeys(String prefix) throws SnappydbException {
        return findKeys(prefix).length;
    }

    public String[] findKeysBetween(String startPrefix, String endPrefix) throws SnappydbException {
        return findKeysBetween(startPrefix, endPrefix, 0, Integer.MAX_VALUE);
    }

    public String[] findKeysBetween(String startPrefix, String endPrefix, int offset) throws SnappydbException {
        return findKeysBetween(startPrefix, endPrefix, offset, Integer.MAX_VALUE);
    }

    /**
     * Keys from startPrefix up to endPrefix, both included, in key order.
     */
    public synchronized String[] findKeysBetween(String startPrefix, String endPrefix, int offset, int limit)
            throws SnappydbException {
        checkOpen();
        if (startPrefix.compareTo(endPrefix) > 0) {
            return new String[0];
        }
        Map<String, Object> range = mMap.subMap(startPrefix, true, endPrefix, true);
        return page(new ArrayList<>(range.keySet()), offset, limit);
    }

    public int countKeysBetween(String startPrefix, String endPrefix) throws SnappydbException {
        return findKeysBetween(startPrefix, endPrefix).length;
    }

    private static String[] page(List<String> keys, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), keys.size());
        int to = (int) Math.min((long) from + Math.max(limit, 0), keys.size());
        return keys.subList(from, to).toArray(new String[0]);
    }

    public synchronized void close() throws SnappydbException {
        checkOpen();
        mMap = null;
    }
}
