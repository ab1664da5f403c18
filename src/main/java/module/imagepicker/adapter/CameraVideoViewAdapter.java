/*
 * Shows sectioned camera media rows using the row math, view types and layout handling of
 * LocalVideoViewAdapter, but keyed to CameraSelectedDataCenter. Media that is still processing
 * cannot be selected. It counts as satisfied when checking whether a section is fully selected,
 * select-all never adds it, and a section made only of such media shows no select-all control.
 * Select-all clicks post CHANGE_CAMERA_SELECT_MODE so other views can refresh.
 */
package module.imagepicker.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import java.util.List;

import module.imagepicker.ImagePickerConst;
import module.imagepicker.model.MediaSection;
import module.imagepicker.utils.CameraSelectedDataCenter;
import module.imagepicker.view.CameraVideoItemView;

import uikit.component.EventHelper;
import uikit.component.Util;

public class CameraVideoViewAdapter extends LocalVideoViewAdapter {

    public CameraVideoViewAdapter(Context context) {
        super(context);
    }

    @Override
    protected boolean isSectionAllSelect(MediaSection section) {
        boolean allSelected = true;
        for (MVMedia media : section.getData()) {
            // In-processing items are skipped. For example, a section with two selected items and
            // one processing item counts as all selected.
            if (!CameraSelectedDataCenter.sharedInstance().isMediaSelected(media) && !media.isInProcessing()) {
                allSelected = false;
                break;
            }
        }
        return allSelected;
    }

    public boolean isSectionAllInProcessing(MediaSection section) {
        boolean isAllInProcessing = true;
        List<MVMedia> dataList = section.getData();
        // When Util.isNotEmpty reports no items, the loop is skipped and the method returns true.
        if (Util.isNotEmpty(dataList)) {
            for (MVMedia media : dataList) {
                if (!media.isInProcessing()) {
                    isAllInProcessing = false;
                    break;
                }
            }
        }
        return isAllInProcessing;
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

            boolean isSectionAllInProcessing = isSectionAllInProcessing(section);

            // This hides the control for an all-processing section. Otherwise it is set again
            // below from the select mode.
            tvSelect.setVisibility(isSectionAllInProcessing ? View.GONE : View.VISIBLE);

            View.OnClickListener listener = null;

            if (!isSectionAllInProcessing) {

                boolean isSelectMode = CameraSelectedDataCenter.sharedInstance().getIsSelectingMode();

                tvSelect.setVisibility(isSelectMode ? View.VISIBLE : View.GONE);

                if (isSelectMode) {
                    final boolean allSelected = isSectionAllSelect(section);

                    Log.e("Feng","isSectionAllSelect =-> " + allSelected);

                    refreshSelectAllTextStatus(tvSelect, allSelected);

                    // The listener keeps allSelected as it was at bind time. If it was true, a
                    // click removes every selected item. If not, the click adds each unselected
                    // item that is not processing, and the button's selected state flips to match.
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (MVMedia media : section.getData()) {

                                if (CameraSelectedDataCenter.sharedInstance().isMediaSelected(media)) {
                                    if (allSelected) {
                                        CameraSelectedDataCenter.sharedInstance().removeMedia(media);
                                    }
                                } else if (!media.isInProcessing() && !allSelected) {
                                    CameraSelectedDataCenter.sharedInstance().addMedia(media);
                                }
                            }
                            refreshSelectAllTextStatus(tvSelect, !allSelected);
                            EventHelper.post(ImagePickerConst.CHANGE_CAMERA_SELECT_MODE);
                        }
                    };
                }
            }

            // When the listener is null, any listener left on a recycled title view is cleared.
            tvSelect.setOnClickListener(listener);

            tvTitle.setText(section.getTitle());

        } else if (type == TYPE_DATA) {

            List<MVMedia> allList = section.getData();
            int N = Util.getSize(allList);
            if (N > 0) {
                // Data rows start right after the title row. For example, position 2 in a section
                // starting at row 0 reads items 3 to 5, with the end clamped to the section size.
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
                    CameraVideoItemView itemView = (CameraVideoItemView) ll.getChildAt(i);
                    itemView.setVisibility(View.VISIBLE);
                    MVMedia media = rowList.get(i);
                    // Camera cells are bound without the scrolling flag used by local cells.
                    itemView.binddata(media);
                }
            }
        }

    }

    @Override
    protected int getItemLayoutResId(int position) {
        int type = getItemViewType(position);
        // Any type other than title or data maps to -1.
        return type == TYPE_TITLE ? R.layout.item_media_section_title : (type == TYPE_DATA ? R.layout.item_camera_media_section_row : -1);
    }
}
