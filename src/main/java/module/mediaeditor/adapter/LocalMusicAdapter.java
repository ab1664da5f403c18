/*
 * List adapter for audio tracks. It shows a section header whenever the row group changes between
 * local and downloaded audio, and it marks the row whose file path matches the chosen track.
 * setCurrentData updates the selection flags on every item and refreshes the list. fillUp then
 * binds each row to its LocalMusicView.
 */
package module.mediaeditor.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zenrinex.madv.R;

import module.mediaeditor.view.LocalMusicView;
import module.protocol.AUDIOS;

import uikit.component.Util;
import uikit.component.base.BaseListAdapter;

public class LocalMusicAdapter extends BaseListAdapter<AUDIOS> {

    public AUDIOS mSelectedAudio;

    public LocalMusicAdapter(Context context) {
        super(context);
    }

    /**
     * Sets musicSelected on every item by comparing local paths, so at most the tracks sharing
     * that path appear selected. A null audio compares against a null path.
     */
    public void setCurrentData(AUDIOS audio) {
        mSelectedAudio = audio;
        String path = audio == null ? null : audio.musicLocalPath;
        for (AUDIOS au : mData) {
            au.musicSelected = Util.isAllNotEmptyAndEquals(path, au.musicLocalPath);
        }
        notifyDataSetChanged();
    }

    @Override
    protected int getItemLayoutResId(int position) {
        return R.layout.layout_my_music;
    }

    @Override
    protected void fillUp(View convertView, int position) {
        AUDIOS audio = getItem(position);
        LocalMusicView cell = (LocalMusicView) convertView;
        TextView tvTitle = (TextView) cell.findViewById(R.id.tv_section_title);
        String title = audio.isNative ? getString(R.string.local_audio) : getString(R.string.downloaded_audio);
        // A header is shown on row 0 and wherever the category differs from the previous row. For
        // native, native, downloaded, headers appear on rows 0 and 2, so items must be grouped by
        // category to get one header per group.
        boolean showIndex = false;
        if(position == 0) {
            showIndex = true;
        } else {
            AUDIOS previous = getItem(position - 1);
            String pretitle = previous.isNative ? getString(R.string.local_audio) : getString(R.string.downloaded_audio);
            if (!title.equals(pretitle)) {
                showIndex = true;
            }
        }

        tvTitle.setText(title);
        tvTitle.setVisibility(showIndex ? View.VISIBLE : View.GONE);
        cell.bindData(audio);
    }
}
