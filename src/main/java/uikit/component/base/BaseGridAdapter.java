/*
 * Shows a flat data list as rows of mColumnCount items each. getCount reports the number of rows,
 * not items. fillUp is left empty, and fillUpGridItem is the hook for filling one item by its
 * index in the data.
 */
package uikit.component.base;

import android.content.Context;
import android.view.View;

import uikit.component.Util;

public abstract class BaseGridAdapter<T> extends BaseListAdapter<T> {
    // 每行item的个数
    protected int mColumnCount;

    public BaseGridAdapter(Context context, int column) {
        super(context);
        this.mColumnCount = column;
    }

    @Override
    public int getCount() {
        // The row count is the item count divided by the column count, rounded up. For example, 7
        // items in 3 columns give 2 + 1 = 3 rows, and 2 items give 1 row. mColumnCount must be
        // positive whenever data is present, or the division throws.
        final int N = Util.getSize(mData);
        int rowCount = 0;
        if (N == 0) {
            rowCount = 0;
        } else if (N < mColumnCount) {
            rowCount = 1;
        } else {
            rowCount = N / mColumnCount;
            if (N % mColumnCount != 0) {
                ++rowCount;
            }
        }
        return rowCount;
    }

    @Override
    protected void fillUp(View convertView, int position) {
    }

    // 填充 realPos 对应的模型
    protected void fillUpGridItem(View convertView, int realPos) {
    }
}
