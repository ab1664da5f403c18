/*
 * Runs an operation until it reports success or the attempts run out, calling a strategy between
 * failures. The default strategy sleeps longer after each failed attempt.
 */
package foundation.fds;

import uikit.component.Util;

public class RetryAssistant {
    private int mRetryCount;
    private RetryStrategy mRetryStrategy = new DefaultRetryStrategy();

    public RetryAssistant(int retryCount) {
        // A negative count is clamped to 0, leaving a single attempt.
        mRetryCount = retryCount < 0 ? 0 : retryCount;
    }

    public static void dealWithRetry(Operation ope, int retryTime) {
        if (ope == null) return;
        RetryAssistant assistant = new RetryAssistant(retryTime);
        // Attempts run for i = 0..count, so count 2 allows three calls; the strategy also runs
        // after the last failed attempt.
        for (int i = 0; i <= assistant.mRetryCount; i++) {
            if (ope.call()) {
                break;
            }
            if (assistant.mRetryStrategy != null) {
                assistant.mRetryStrategy.retryTimes(i);
            }
        }
    }

    public interface RetryStrategy {
        void retryTimes(int retryCount);
    }

    public interface Operation {
        boolean call();
    }

    public static class DefaultRetryStrategy implements RetryStrategy {
        @Override
        public void retryTimes(int retryCount) {
            // Waits 100 ms per earlier attempt: 0 ms after the first failure, then 100, then 200.
            Util.sleep(retryCount * 100);
        }
    }
}
