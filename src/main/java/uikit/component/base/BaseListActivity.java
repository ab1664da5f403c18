/*
 * Inflates the layout from getLayoutResId, finds the list with id list_view, attaches the adapter
 * from getAdapter, and routes item clicks to onItemClick. Subclasses supply these through
 * overrides; the defaults return 0, return null, and ignore clicks.
 */
package uikit.component.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenrinex.madv.R;

import uikit.component.BaseActivity;

public class BaseListActivity<T> extends BaseActivity implements AdapterView.OnItemClickListener {
    protected BaseListAdapter<T> mAdapter;
    protected ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        mListView = getViewById(R.id.list_view);
        // The adapter is both stored in mAdapter and set on the list, so subclasses can update the
        // displayed data through the field.
        mListView.setAdapter(mAdapter = getAdapter());
        mListView.setOnItemClickListener(this);
    }

    protected BaseListAdapter<T> getAdapter() {
        return null;
    }

    protected int getLayoutResId() {
        return 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}
