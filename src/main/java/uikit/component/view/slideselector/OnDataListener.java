/*
 * Callbacks for prepared data, a selected position, and the not-enabled case.
 */
package uikit.component.view.slideselector;

public interface OnDataListener {
    void onDataPrepared();

    void onItemSelected(int position);

    void onNotEnabled();
}
