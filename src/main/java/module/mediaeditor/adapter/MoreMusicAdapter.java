/*
 * List adapter that binds each audio item to a MoreMusicView row and hands every row the shared
 * play listener.
 */
package module.mediaeditor.adapter;

import android.content.Context;
import android.view.View;

import com.zenrinex.madv.R;

import module.mediaeditor.view.MoreMusicView;
import module.protocol.AUDIOS;

import uikit.component.base.BaseListAdapter;

public class MoreMusicAdapter extends BaseListAdapter<AUDIOS> {

    private MoreMusicView.OnMusicPlayListener onMusicPlayListener;

    public MoreMusicAdapter(Context context) {
        super(context);
    }

    public void setOnMusicPlayListener(MoreMusicView.OnMusicPlayListener onMusicPlayListener) {
        this.onMusicPlayListener = onMusicPlayListener;
    }

    @Override
    protected int getItemLayoutResId(int position) {
        return R.layout.layout_more_music;
    }

    @Override
    protected void fillUp(View convertView, int position) {
        AUDIOS audio = getItem(position);
        MoreMusicView moreMusicView = (MoreMusicView)convertView;
        moreMusicView.bindData(audio);
        // Set again on every bind, because recycled rows need the current listener, including one
        // set after rows were created.
        moreMusicView.setOnMusicPlayListener(onMusicPlayListener);
    }
}
