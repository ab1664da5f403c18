/*
 * Binds each MVMedia in the download list to a DownloadingCell inflated from the downloading_cell
 * layout, and the cell draws the row itself.
 */
package module.download.adapter;

import android.content.Context;
import android.view.View;

import com.zenrinex.madv.R;
import com.zenrinex.madv.media.MVMedia;

import module.download.component.DownloadingCell;

import uikit.component.base.BaseListAdapter;

public class DownloadingAdapter extends BaseListAdapter<MVMedia> {

    public DownloadingAdapter(Context context) {
        super(context);
    }

    @Override
    protected void fillUp(View convertView, int position) {
        // The cast needs the root view of the downloading_cell layout to be a DownloadingCell.
        MVMedia download = getItem(position);
        DownloadingCell itemCell = (DownloadingCell) convertView;
        itemCell.bindData(download);
    }

    @Override
    protected int getItemLayoutResId(int position) {
        return R.layout.downloading_cell;
    }
}
