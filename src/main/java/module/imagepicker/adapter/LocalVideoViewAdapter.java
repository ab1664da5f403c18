/*
 * Lays out media sections as one flat list of rows. Each non-empty section gives a title row
 * followed by ceil(N/3) rows of up to three video cells, and an empty section gives no rows.
 * getCount, getItemViewType and getSection walk the sections with the same arithmetic, so they
 * must change together. getSection also stores the section's first row in mSectionStartRow, which
 * fillUp reads right after to slice the media list. Title rows carry a select-all toggle tied to
 * LocalVideoSelectedDataCenter's selecting mode, and the scroll state is passed to cells when they
 * bind.
 */
package module.imagepicker.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import foundation.activeandroid.util.Log;

import java.util.List;

import module.imagepicker.ImagePickerConst;
import module.imagepicker.model.MediaSection;
import module.imagepicker.utils.LocalVideoSelectedDataCenter;
import module.imagepicker.view.LocalVideoItemView;

import uikit.component.EventHelper;
import uikit.component.Util;
import uikit.component.base.BaseListAdapter;
import uikit.component.scroll.OnScrollListener;

public class LocalVideoViewAdapter extends BaseListAdapter<MediaSection> implements OnScrollListener {

    /**
     * Cells per row. Row layouts must have at least this many child views.
     */
    protected static final int COLUMN = 3;
    protected static final int TYPE_TITLE = 0;
    protected static final int TYPE_DATA = 1;

    /**
     * Title row of the section found by the latest getSection call. It is valid only for that
     * position.
     */
    protected int mSectionStartRow;
    /**
     * Set by onScroll and passed to each cell on bind.
     */
    private boolean mScrolling = false;

    public LocalVideoViewAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // Example: sections of 4 and 3 items give (1 + 2) + (1 + 1) = 5 rows.
        int row = 0;

        for (MediaSection section : mData) {
            List<MVMedia> list = section.getData();
            int N = Util.getSize(list);
            if (N > 0) {
                row += N / COLUMN;
                if (N % COLUMN > 0) {
                    row++;
                }
                row++;
            }
        }

        return row;
    }

    protected MediaSection getSection(int position) {
        int row = 0;

        for (MediaSection section : mData) {
            List<MVMedia> list = section.getData();
            int N = Util.getSize(list);
            if (N > 0) {
                // startRow is the section's title row. row then moves past the title and the data
                // rows.
                int startRow = row++;
                row += N / COLUMN;
                if (N % COLUMN > 0) {
                    row++;
                }
                // With sections of 4 and 3 items, positions 0 to 2 fall in the first section
                // (startRow 0) and positions 3 to 4 in the second (startRow 3).
                if (position < row) {
                    mSectionStartRow = startRow;
                    return section;
                }
            }
        }

        // A position beyond the last row returns null, and fillUp then draws nothing.
        return null;
    }

    protected void refreshSelectAllTextStatus(View tv, boolean isSelectAll) {
        tv.setSelected(isSelectAll);
    }

    /**
     * A section with no items passes this check and returns true.
     */
    protected boolean isSectionAllSelect(MediaSection section) {
        boolean allSelected = true;
        for (MVMedia media : section.getData()) {
            if (!LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(media)) {
                allSelected = false;
                break;
            }
        }
        return allSelected;
    }

    @Override
    protected void fillUp(View convertView, int position) {
        final int type = getItemViewType(position);
        final MediaSection section = getSection(position);

        if (null == section) {
            return;
        }

        if (type == TYPE_TITLE) {
            TextView tvTitle = getViewById(convertView, R.id.tv_title);
            final View tvSelect = getViewById(convertView, R.id.tv_select_all);
            // The select-all control shows only while the data center is in selecting mode.
            boolean isSelectMode = LocalVideoSelectedDataCenter.sharedInstance().getIsSelectingMode();

            tvSelect.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);

            View.OnClickListener listener = null;

            if (isSelectMode) {
                // The listener keeps allSelected as it was at bind time. If it was true, a click
                // removes every selected item; if not, it adds every unselected item. The button's
                // selected state then flips and LOCAL_VIDEO_SELECTED is posted.
                final boolean allSelected = isSectionAllSelect(section);
                refreshSelectAllTextStatus(tvSelect, allSelected);

                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (MVMedia media : section.getData()) {

                            if (LocalVideoSelectedDataCenter.sharedInstance().isMediaSelected(media)) {
                                if (allSelected) {
                                    LocalVideoSelectedDataCenter.sharedInstance().removeMedia(media);
                                }
                            } else if (!allSelected) {
                                LocalVideoSelectedDataCenter.sharedInstance().addMedia(media);
                            }
                        }
                        refreshSelectAllTextStatus(tvSelect, !allSelected);
                        EventHelper.post(ImagePickerConst.LOCAL_VIDEO_SELECTED);
                    }
                };
            }

            // A null listener clears any listener left on a recycled title view when not in
            // selecting mode.
            tvSelect.setOnClickListener(listener);

            tvTitle.setText(section.getTitle());

        } else if (type == TYPE_DATA) {
            List<MVMedia> allList = section.getData();
            int N = Util.getSize(allList);
            if (N > 0) {
                // Example: position 2 with startRow 0 gives offset 3 and end 6, clamped to 4 for a
                // 4-item section. The row then holds one item.
                int offset = (position - mSectionStartRow - 1) * COLUMN;
                int end = offset + COLUMN;
                if (end > N) {
                    end = N;
                }

                List<MVMedia> rowList = allList.subList(offset, end);
                N = Util.getSize(rowList);

                LinearLayout ll = (LinearLayout) convertView;
                int i;

                // All cells are hidden first so a short last row does not show media left from a
                // recycled, fuller row.
                for (i = 0; i < COLUMN; i++) {
                    ll.getChildAt(i).setVisibility(View.INVISIBLE);
                }

                for (i = 0; i < N; i++) {
                    LocalVideoItemView itemView = (LocalVideoItemView) ll.getChildAt(i);
                    itemView.setVisibility(View.VISIBLE);
                    MVMedia media = rowList.get(i);
                    itemView.bindDate(media, mScrolling);
                }
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int row = 0;

        for (MediaSection section : mData) {
            List<MVMedia> list = section.getData();
            int N = Util.getSize(list);
            if (N > 0) {
                // A position equal to a section's first row is a title. The rows after it, up to
                // the section's end, are data.
                if (position == row) {
                    return TYPE_TITLE;
                }
                row++;
                row += N / COLUMN;
                if (N % COLUMN > 0) {
                    row++;
                }

                if (position < row) {
                    return TYPE_DATA;
                }
            }
        }
        // A position past the last row ends the walk here. getItemLayoutResId and fillUp both call
        // this method.
        throw new RuntimeException("invalid position !!");
    }

    @Override
    protected int getItemLayoutResId(int position) {
        int type = getItemViewType(position);
        return type == TYPE_TITLE ? R.layout.item_media_section_title : (type == TYPE_DATA ? R.layout.item_local_media_section_row : -1);
    }

    @Override
    public void onScroll(boolean isScrolling) {
        // When scrolling stops, notifyDataSetChanged rebinds the visible rows with the flag set to
        // false.
        mScrolling = isScrolling;
        Log.e("Feng","LocalVideoViewAdapter::onScroll =-> " + isScrolling);
        if (!mScrolling) {
            notifyDataSetChanged();
        }
    }
}
