/*
 * Adds nothing to BasePagerAdapter and only passes the view list on to it.
 */
package uikit.component.base;

import java.util.List;

public class BasePagerAdapterWithListView extends BasePagerAdapter {

    public BasePagerAdapterWithListView(List<Entity> viewList) {
        super(viewList);
    }

}
