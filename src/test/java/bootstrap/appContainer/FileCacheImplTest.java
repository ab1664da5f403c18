/*
 * Checks that the FileCacheImpl singleton keeps strings, ints, lists and arrays across a close and
 * a fresh init. It also checks that keys are found by prefix and that reading a deleted key
 * throws.
 */
package bootstrap.appContainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import foundation.cache.FileCacheInterface;
import foundation.cache.wrapper.FileCacheException;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileCacheImplTest {

    /** Values put before a restart are read back from the store file; keys are found by prefix. */
    @Test
    public void cacheSurvivesReopen() throws Exception {
        FileCacheImpl.init(RuntimeEnvironment.getApplication());
        FileCacheInterface cache = FileCacheImpl.getInstance();
        cache.put("discovery", "[1,2]");
        cache.putInt("course_cn", 7);
        cache.put("course_en", new ArrayList<>(Arrays.asList("a", "b")));
        cache.put("profile", new String[]{"x", "y"});
        // Closing and clearing the instance before the next init means the second getInstance
        // builds a new cache, so the asserts below exercise the reopened store.
        cache.close();
        cache.clearInstance();

        FileCacheImpl.init(RuntimeEnvironment.getApplication());
        cache = FileCacheImpl.getInstance();
        assertEquals("[1,2]", cache.get("discovery"));
        assertEquals(7, cache.getInt("course_cn"));
        assertEquals(Arrays.asList("a", "b"), cache.get("course_en", ArrayList.class));
        assertArrayEquals(new String[]{"x", "y"}, cache.getArray("profile", String.class));
        // The prefix search is expected to return both course keys in this order and to leave out
        // discovery and profile.
        assertArrayEquals(new String[]{"course_cn", "course_en"}, cache.findKeys("course"));

        cache.del("discovery");
        assertFalse(cache.exists("discovery"));
        // A missing key is an error rather than a null, and the expected exception names the key.
        try {
            cache.get("discovery");
            fail();
        } catch (FileCacheException expected) {
            assertTrue(expected.getMessage().contains("discovery"));
        }
    }
}
