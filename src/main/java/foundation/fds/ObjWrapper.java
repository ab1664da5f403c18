/*
 * Mutable holder that lets an anonymous class hand back a result, as HttpHelper's retry callback
 * does.
 */
package foundation.fds;

public class ObjWrapper<T> {
    public T obj;

    public ObjWrapper() {
    }

    public ObjWrapper(T obj) {
        this.obj = obj;
    }
}
