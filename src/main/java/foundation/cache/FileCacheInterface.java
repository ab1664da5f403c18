/*
 * Declares a string-keyed cache: writes by value type, typed reads, existence checks, key searches
 * by prefix or by a pair of prefixes with optional offset and limit, key counts, and clearInstance
 * and close. Every member except clearInstance declares FileCacheException, so callers must handle
 * it at each of those calls.
 */
package foundation.cache;

import foundation.cache.wrapper.FileCacheException;

import java.io.Serializable;

/**
 * A persistent key-value cache of strings, bytes, primitives, serialisable values and objects.
 */
public interface FileCacheInterface {

    /**
     * The one member with no checked exception, so calls to it need no handler.
     */
    void clearInstance();

    /**
     * Java picks among the put overloads by the argument's static type: a byte[] comes here
     * although arrays are also Serializable, a String goes to put(String, String), and a String
     * held in an Object variable goes to put(String, Object).
     */
    void put(String key, byte[] data) throws FileCacheException;

    void put(String key, String value) throws FileCacheException;

    void put(String key, Serializable value) throws FileCacheException;

    /**
     * A Serializable[] comes here rather than to put(String, Object[]) or put(String,
     * Serializable), because this is the most specific match.
     */
    void put(String key, Serializable[] value) throws FileCacheException;

    void put(String key, Object object) throws FileCacheException;

    void put(String key, Object[] object) throws FileCacheException;

    /**
     * Primitives have their own method names because put(key, 5) would box 5 to Integer and land
     * in put(String, Serializable).
     */
    void putInt(String key, int val) throws FileCacheException;

    void putShort(String key, short val) throws FileCacheException;

    void putBoolean(String key, boolean val) throws FileCacheException;

    void putDouble(String key, double val) throws FileCacheException;

    void putFloat(String key, float val) throws FileCacheException;

    void putLong(String key, long val) throws FileCacheException;

    void del(String key) throws FileCacheException;

    String get(String key) throws FileCacheException;

    byte[] getBytes(String key) throws FileCacheException;

    <T extends Serializable> T get(String key, Class<T> className) throws FileCacheException;

    <T> T getObject(String key, Class<T> className) throws FileCacheException;

    <T extends Serializable> T[] getArray(String key, Class<T> className) throws FileCacheException;

    <T> T[] getObjectArray(String key, Class<T> className) throws FileCacheException;

    /**
     * Primitive results cannot be null, so these can only answer with a value or the exception.
     */
    short getShort(String key) throws FileCacheException;

    int getInt(String key) throws FileCacheException;

    boolean getBoolean(String key) throws FileCacheException;

    double getDouble(String key) throws FileCacheException;

    long getLong(String key) throws FileCacheException;

    float getFloat(String key) throws FileCacheException;

    boolean exists(String key) throws FileCacheException;

    String[] findKeys(String prefix) throws FileCacheException;

    String[] findKeys(String prefix, int offset) throws FileCacheException;

    String[] findKeys(String prefix, int offset, int limit) throws FileCacheException;

    int countKeys(String prefix) throws FileCacheException;

    /**
     * The range forms take a start and an end prefix; their overloads add an offset and then a
     * limit in the same order as findKeys.
     */
    String[] findKeysBetween(String startPrefix, String endPrefix) throws FileCacheException;

    String[] findKeysBetween(String startPrefix, String endPrefix, int offset) throws FileCacheException;

    String[] findKeysBetween(String startPrefix, String endPrefix, int offset, int limit) throws FileCacheException;

    int countKeysBetween(String startPrefix, String endPrefix) throws FileCacheException;

    void close() throws FileCacheException;
}
