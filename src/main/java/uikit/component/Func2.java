/*
 * Two-argument callback that receives both values and returns nothing.
 */
package uikit.component;

public interface Func2<F, T> {
    public void call(F f, T t);
}
