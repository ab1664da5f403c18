/*
 * Checks BackgroundExecutor's per-serial ordering with three tasks, each appending a letter to a
 * shared buffer and counting down one latch. Two of the tasks run on serial "importMedias" and one
 * on "cache".
 */
package com.zenrinex.madv.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackgroundExecutorTest {

    /** A slow task holds back the next task of its serial, but not a task of another serial. */
    @Test
    public void sameSerialRunsInOrder() throws Exception {
        // StringBuffer is synchronized, which matters because the tasks append from worker
        // threads.
        final StringBuffer order = new StringBuffer();
        final CountDownLatch done = new CountDownLatch(3);
        BackgroundExecutor.execute(new BackgroundExecutor.Task("a", 0L, "importMedias") {
            @Override
            public void execute() {
                try {
                    // The 300 ms sleep makes "a" the slowest task, so "c" finishing first shows
                    // the "cache" serial was not held behind it.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    // Rethrowing skips countDown, so an interrupt shows up as the 5-second await
                    // failing.
                    throw new RuntimeException(e);
                }
                order.append('a');
                done.countDown();
            }
        });
        BackgroundExecutor.execute(new BackgroundExecutor.Task("b", 0L, "importMedias") {
            @Override
            public void execute() {
                order.append('b');
                done.countDown();
            }
        });
        BackgroundExecutor.execute(new BackgroundExecutor.Task("c", 0L, "cache") {
            @Override
            public void execute() {
                order.append('c');
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // "c" runs at once, while "b" waits for "a" on their shared serial, giving c, a, b.
        assertEquals("cab", order.toString());
    }
}
