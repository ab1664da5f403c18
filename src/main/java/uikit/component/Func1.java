/*
 * One-argument callback that receives a value and returns nothing.
 */
package uikit.component;

public interface Func1<T> {
    public void call(T t);
}
