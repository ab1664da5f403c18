/*
 * Callback telling how many bytes of a file have been sent out of its total size.
 */
package foundation.fds;

public interface OnPutListener {

    public void transferred(String file, long totalSize, long transferredSize);

}
