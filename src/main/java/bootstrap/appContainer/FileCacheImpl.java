/*
 * Key-value cache backed by a SnappyDB database whose name is a disk-key hash of
 * EnviromentConfig.serviceUrl(), so each API address gets its own store. init opens the database,
 * and the constructor publishes itself in the static singleton, which getInstance then returns and
 * clearInstance drops. Every data method forwards straight to the same SnappyDB handle. Each one
 * rethrows SnappydbException as FileCacheException carrying only the message, so callers see one
 * exception type but lose the original stack trace. close shuts the handle that all other methods
 * share.
 */
package bootstrap.appContainer;

import android.content.Context;

import com.snappydb.DB;
import com.snappydb.DBFactory;
import com.snappydb.SnappydbException;

import foundation.cache.FileCacheInterface;
import foundation.cache.wrapper.FileCacheException;
import foundation.helper.MD5Tools;

import java.io.Serializable;

public class FileCacheImpl implements FileCacheInterface {
    /**
     * volatile so that a singleton published by init on one thread is visible to getInstance on
     * another.
     */
    private volatile static FileCacheImpl singleton = null;
    private DB mSnappydb = null;

    public FileCacheImpl(Context context) throws FileCacheException {
        try {
            // If opening the store fails, singleton is left unchanged and the error is rethrown as
            // FileCacheException.
            mSnappydb = DBFactory.open(context, MD5Tools.hashKeyForDisk(EnviromentConfig.serviceUrl()));
            singleton = this;
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    public static FileCacheInterface getInstance() throws FileCacheException {
        // Never creates an instance: when init has not succeeded or clearInstance has run, both
        // checks find null and a FileCacheException with the message "null instance" is thrown.
        if (singleton == null) {
            synchronized (FileCacheImpl.class) {
                if (singleton == null) {
                    throw new FileCacheException("null instance");
                }
            }
        }
        return singleton;
    }

    @Override
    public void clearInstance() {
        // Only the static reference is cleared; mSnappydb stays open until close is called on this
        // object.
        singleton = null;
    }

    public static void init(Context context) {
        try {
            // The new object registers itself in its constructor, so the result needs no
            // assignment. A failed open is only printed, which leaves getInstance to throw later.
            new FileCacheImpl(context);
        } catch (FileCacheException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void put(String key, byte[] data) throws FileCacheException {
        // Writes data under key. Every wrapper below has the same try/catch shape, converting
        // SnappydbException to FileCacheException with the same message.
        try {
            mSnappydb.put(key, data);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public void put(String key, String value) throws FileCacheException {
        try {
            mSnappydb.put(key, value);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public void put(String key, Serializable value) throws FileCacheException {
        try {
            // Pairs with get(key, Class) below, which reads a Serializable back as the given
            // class.
            mSnappydb.put(key, value);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public void put(String key, Serializable[] value) throws FileCacheException {
        try {
            // Pairs with getArray, which takes the element class.
            mSnappydb.put(key, value);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public void put(String key, Object object) throws FileCacheException {
        try {
            // Pairs with getObject, for values that are not declared Serializable; the array form
            // pairs with getObjectArray.
            mSnappydb.put(key, object);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public void put(String key, Object[] object) throws FileCacheException {
        try {
            mSnappydb.put(key, object);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public void putInt(String key, int val) throws FileCacheException {
        try {
            // Each typed put here has a getter of the same type further down, so putInt goes with
            // getInt and so on.
            mSnappydb.putInt(key, val);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public void putShort(String key, short val) throws FileCacheException {
        try {
            mSnappydb.putShort(key, val);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public void putBoolean(String key, boolean val) throws FileCacheException {
        try {
            mSnappydb.putBoolean(key, val);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public void putDouble(String key, double val) throws FileCacheException {
        try {
            mSnappydb.putDouble(key, val);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public void putFloat(String key, float val) throws FileCacheException {
        try {
            mSnappydb.putFloat(key, val);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public void putLong(String key, long val) throws FileCacheException {
        try {
            mSnappydb.putLong(key, val);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public void del(String key) throws FileCacheException {
        try {
            mSnappydb.del(key);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public String get(String key) throws FileCacheException {
        try {
            // Returns the string stored under key; any SnappyDB read error, including one for a
            // key it cannot return, arrives as FileCacheException.
            return mSnappydb.get(key);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public byte[] getBytes(String key) throws FileCacheException {
        try {
            return mSnappydb.getBytes(key);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public <T extends Serializable> T get(String key, Class<T> className) throws FileCacheException {
        try {
            // Reads a value stored by put(key, Serializable) back as className.
            return mSnappydb.get(key, className);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public <T> T getObject(String key, Class<T> className) throws FileCacheException {
        try {
            return mSnappydb.getObject(key, className);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public <T extends Serializable> T[] getArray(String key, Class<T> className) throws FileCacheException {
        try {
            return mSnappydb.getArray(key, className);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public <T> T[] getObjectArray(String key, Class<T> className) throws FileCacheException {
        try {
            return mSnappydb.getObjectArray(key, className);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public short getShort(String key) throws FileCacheException {
        try {
            return mSnappydb.getShort(key);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public int getInt(String key) throws FileCacheException {
        try {
            // The typed reads mirror the typed puts, and any SnappyDB read error is rethrown with
            // its original message.
            return mSnappydb.getInt(key);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public boolean getBoolean(String key) throws FileCacheException {
        try {
            return mSnappydb.getBoolean(key);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public double getDouble(String key) throws FileCacheException {
        try {
            return mSnappydb.getDouble(key);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public long getLong(String key) throws FileCacheException {
        try {
            return mSnappydb.getLong(key);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public float getFloat(String key) throws FileCacheException {
        try {
            return mSnappydb.getFloat(key);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public boolean exists(String key) throws FileCacheException {
        try {
            // Lets callers test for a key before a typed get instead of relying on the get
            // methods' exception.
            return mSnappydb.exists(key);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public String[] findKeys(String prefix) throws FileCacheException {
        try {
            // Returns the keys that start with prefix; SnappyDB keeps keys sorted, so results come
            // back in key order.
            return mSnappydb.findKeys(prefix);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public String[] findKeys(String prefix, int offset) throws FileCacheException {
        try {
            // offset skips that many leading matches: with keys a1, a2, a3 and prefix "a", offset
            // 1 returns a2 and a3.
            return mSnappydb.findKeys(prefix, offset);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public String[] findKeys(String prefix, int offset, int limit) throws FileCacheException {
        try {
            // limit caps the count after the offset: prefix "a", offset 1 and limit 1 over a1, a2,
            // a3 returns only a2.
            return mSnappydb.findKeys(prefix, offset, limit);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public int countKeys(String prefix) throws FileCacheException {
        try {
            // Counts the prefix matches without returning them, which helps when paging with the
            // offset and limit overloads.
            return mSnappydb.countKeys(prefix);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public String[] findKeysBetween(String startPrefix, String endPrefix) throws FileCacheException {
        try {
            // Range form of findKeys: returns the keys ordered between startPrefix and endPrefix.
            // The offset and limit overloads below page through that range the same way the prefix
            // versions do.
            return mSnappydb.findKeysBetween(startPrefix, endPrefix);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public String[] findKeysBetween(String startPrefix, String endPrefix, int offset) throws FileCacheException {
        try {
            return mSnappydb.findKeysBetween(startPrefix, endPrefix, offset);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public String[] findKeysBetween(String startPrefix, String endPrefix, int offset, int limit) throws FileCacheException {
        try {
            return mSnappydb.findKeysBetween(startPrefix, endPrefix, offset, limit);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public int countKeysBetween(String startPrefix, String endPrefix) throws FileCacheException {
        try {
            // Counts the keys in the same range that findKeysBetween returns.
            return mSnappydb.countKeysBetween(startPrefix, endPrefix);
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }

    @Override
    public void close() throws FileCacheException {
        try {
            // Closes the handle that every method above uses; singleton still points at this
            // object afterwards unless clearInstance is also called.
            mSnappydb.close();
        } catch (SnappydbException e) {
            throw new FileCacheException(e.getMessage());
        }
    }
}
