// Stands in for the native key-value store of the SnappyDB library (its JNI leveldb library
// "snappydb-native" ships only as Android .so files): a Robolectric shadow of
// com.snappydb.internal.DBImpl, registered in robolectric.properties, doing the natives' work in
// Java (in the instrumented class System.loadLibrary does nothing). Each database folder holds one
// sorted map of key to bytes, written whole to a file in that folder after every change, so that a
// reopened database sees what was written. Only the natives that the app's calls reach are
// implemented.
package standin.natives;

import com.snappydb.SnappydbException;
import com.snappydb.internal.DBImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Handles opened on the same path share one Store from OPEN_STORES, which counts them, and the
 * Store is dropped when the last handle closes, so a later open reads the file again. Each put or
 * delete that removes a key rewrites the whole map, under the Store's lock, to store.dat.tmp and
 * renames that over store.dat. Typed values are kept as big-endian ByteBuffer bytes, and a typed
 * get throws SnappydbException when the stored length differs: a key put with putInt holds 4
 * bytes, so getLong on it fails. Keys are ordered by Java String comparison, and the find and
 * count methods collect matching keys and then cut them to offset and limit, clamped to the list
 * size.
 */
@Implements(DBImpl.class)
public class ShadowDBImpl {

    private static final String STORE_FILE = "store.dat";

    /** One store per database folder, shared by the handles open on it. */
    private static final Map<String, Store> OPEN_STORES = new HashMap<>();

    private static final class Store {
        final File file;
        final TreeMap<String, byte[]> map = new TreeMap<>();
        int handles;

        Store(File file) {
            this.file = file;
        }
    }

    private Store store;

    @Implementation
    protected void __open(String path) throws SnappydbException {
        if (store != null) {
            return;
        }
        synchronized (OPEN_STORES) {
            Store opened = OPEN_STORES.get(path);
            if (opened == null) {
                File dir = new File(path);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new SnappydbException("Failed to open/create database: cannot create " + path);
                }
                opened = new Store(new File(dir, STORE_FILE));
                read(opened);
                OPEN_STORES.put(path, opened);
            }
            opened.handles++;
            store = opened;
        }
    }

    @Implementation
    protected void __close() {
        if (store == null) {
            return;
        }
        synchronized (OPEN_STORES) {
            if (--store.handles == 0) {
                OPEN_STORES.values().remove(store);
            }
        }
        store = null;
    }

    private static void read(Store s) throws SnappydbException {
        if (!s.file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(s.file))) {
            for (int n = in.readInt(); n > 0; n--) {
                String key = new String(readBytes(in), StandardCharsets.UTF_8);
                s.map.put(key, readBytes(in));
            }
        } catch (IOException e) {
            throw new SnappydbException("Failed to open/create database: " + e.getMessage());
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private static void write(Store s) throws SnappydbException {
        File tmp = new File(s.file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(tmp))) {
            out.writeInt(s.map.size());
            for (Map.Entry<String, byte[]> entry : s.map.entrySet()) {
                byte[] key = entry.getKey().getBytes(StandardCharsets.UTF_8);
                out.writeInt(key.length);
                out.write(key);
                out.writeInt(entry.getValue().length);
                out.write(entry.getValue());
            }
        } catch (IOException e) {
            throw new SnappydbException("Failed to write to database: " + e.getMessage());
        }
        if (!tmp.renameTo(s.file)) {
            throw new SnappydbException("Failed to write to database: cannot replace " + s.file);
        }
    }

    private Store openStore() throws SnappydbException {
        if (store == null) {
            throw new SnappydbException("database is not open");
        }
        return store;
    }

    private void put(String key, byte[] value) throws SnappydbException {
        Store s = openStore();
        synchronized (s) {
            s.map.put(key, value.clone());
            write(s);
        }
    }

    private byte[] value(String key, int size, String type) throws SnappydbException {
        Store s = openStore();
        byte[] value;
        synchronized (s) {
            value = s.map.get(key);
        }
        if (value == null) {
            throw new SnappydbException("Failed to get " + type + " for key: " + key + " NotFound");
        }
        if (size >= 0 && value.length != size) {
            throw new SnappydbException("Failed to get " + type + " for key: " + key + " holds no " + type);
        }
        return value.clone();
    }

    @Implementation
    protected void __put(String key, byte[] value) throws SnappydbException {
        put(key, value);
    }

    @Implementation
    protected void __put(String key, String value) throws SnappydbException {
        put(key, value.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected void __putShort(String key, short value) throws SnappydbException {
        put(key, ByteBuffer.allocate(2).putShort(value).array());
    }

    @Implementation
    protected void __putInt(String key, int value) throws SnappydbException {
        put(key, ByteBuffer.allocate(4).putInt(value).array());
    }

    @Implementation
    protected void __putBoolean(String key, boolean value) throws SnappydbException {
        put(key, new byte[]{(byte) (value ? 1 : 0)});
    }

    @Implementation
    protected void __putDouble(String key, double value) throws SnappydbException {
        put(key, ByteBuffer.allocate(8).putDouble(value).array());
    }

    @Implementation
    protected void __putFloat(String key, float value) throws SnappydbException {
        put(key, ByteBuffer.allocate(4).putFloat(value).array());
    }

    @Implementation
    protected void __putLong(String key, long value) throws SnappydbException {
        put(key, ByteBuffer.allocate(8).putLong(value).array());
    }

    @Implementation
    protected void __del(String key) throws SnappydbException {
        Store s = openStore();
        synchronized (s) {
            if (s.map.remove(key) != null) {
                write(s);
            }
        }
    }

    @Implementation
    protected byte[] __getBytes(String key) throws SnappydbException {
        return value(key, -1, "bytes");
    }

    @Implementation
    protected String __get(String key) throws SnappydbException {
        return new String(value(key, -1, "String"), StandardCharsets.UTF_8);
    }

    @Implementation
    protected short __getShort(String key) throws SnappydbException {
        return ByteBuffer.wrap(value(key, 2, "short")).getShort();
    }

    @Implementation
    protected int __getInt(String key) throws SnappydbException {
        return ByteBuffer.wrap(value(key, 4, "int")).getInt();
    }

    @Implementation
    protected boolean __getBoolean(String key) throws SnappydbException {
        return value(key, 1, "boolean")[0] != 0;
    }

    @Implementation
    protected double __getDouble(String key) throws SnappydbException {
        return ByteBuffer.wrap(value(key, 8, "double")).getDouble();
    }

    @Implementation
    protected long __getLong(String key) throws SnappydbException {
        return ByteBuffer.wrap(value(key, 8, "long")).getLong();
    }

    @Implementation
    protected float __getFloat(String key) throws SnappydbException {
        return ByteBuffer.wrap(value(key, 4, "float")).getFloat();
    }

    @Implementation
    protected boolean __exists(String key) throws SnappydbException {
        Store s = openStore();
        synchronized (s) {
            return s.map.containsKey(key);
        }
    }

    /** Keys starting with prefix, in key order, from the offset-th on, at most limit of them. */
    @Implementation
    protected String[] __findKeys(String prefix, int offset, int limit) throws SnappydbException {
        Store s = openStore();
        List<String> keys = new ArrayList<>();
        synchronized (s) {
            for (String key : s.map.tailMap(prefix, true).keySet()) {
                if (!key.startsWith(prefix)) {
                    break;
                }
                keys.add(key);
            }
        }
        return page(keys, offset, limit);
    }

    @Implementation
    protected int __countKeys(String prefix) throws SnappydbException {
        return __findKeys(prefix, 0, Integer.MAX_VALUE).length;
    }

    /** Keys from startPrefix up to endPrefix, both included, in key order, paged as in findKeys. */
    @Implementation
    protected String[] __findKeysBetween(String startPrefix, String endPrefix, int offset, int limit)
            throws SnappydbException {
        Store s = openStore();
        List<String> keys = new ArrayList<>();
        if (startPrefix.compareTo(endPrefix) <= 0) {
            synchronized (s) {
                keys.addAll(s.map.subMap(startPrefix, true, endPrefix, true).keySet());
            }
        }
        return page(keys, offset, limit);
    }

    @Implementation
    protected int __countKeysBetween(String startPrefix, String endPrefix) throws SnappydbException {
        return __findKeysBetween(startPrefix, endPrefix, 0, Integer.MAX_VALUE).length;
    }

    private static String[] page(List<String> keys, int offset, int limit) {
        int from = Math.min(offset, keys.size());
        int to = (int) Math.min((long) from + limit, keys.size());
        return keys.subList(from, to).toArray(new String[0]);
    }
}
