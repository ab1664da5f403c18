/*
 * Mutable holder for two values of independent types.
 */
package foundation.fds;

public class ObjWrapper2<T,K> {
    public T obj;
    public K obj2;

    public ObjWrapper2() {
    }

    public ObjWrapper2(T obj, K obj2) {
        this.obj = obj;
        this.obj2 = obj2;
    }
}
