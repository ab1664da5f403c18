/*
 * Thread that runs a given Runnable and adds stopByThrow, which unconditionally throws the checked
 * StopException that callers must declare or catch.
 */
package module.utils;

public class StopableThread extends Thread{
    public StopableThread(Runnable target) {
        super(target);
    }

    public void stopByThrow() throws StopException {
        throw new StopException();
    }


    public static class StopException extends Exception {
    }

}
