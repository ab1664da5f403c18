/*
 * Receives scroll notifications; ScrollMonitor passes true when scrolling leaves idle and false
 * when it returns.
 */
package uikit.component.scroll;

public interface OnScrollListener {
    void onScroll(boolean startOrStop);
}
