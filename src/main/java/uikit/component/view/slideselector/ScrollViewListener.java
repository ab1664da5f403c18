/*
 * Receives new and previous scroll offsets from an ObservableHorizontalScrollView.
 */
package uikit.component.view.slideselector;

public interface ScrollViewListener {
    void onScrollChanged(ObservableHorizontalScrollView scrollView,
                         int x, int y, int oldx, int oldy);

}
