/*
 * Row view for one music entry: once inflated it holds its icon and two text children, and
 * bindData fills them from an AUDIOS item, showing a check icon and selected title when the item
 * is marked selected. bindData depends on initView having found the children in onFinishInflate.
 */
package module.mediaeditor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;

import module.protocol.AUDIOS;

public class LocalMusicView extends LinearLayout{

    private Context mContext;
    private AUDIOS mAudio;

    private ImageView mMusicCheckIcon;
    private TextView mMusicName;
    private TextView mMusicType;

    public LocalMusicView(Context context) {
        super(context);
        mContext = context;
    }

    public LocalMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    public LocalMusicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    /**
     * Children exist only after inflation, so lookups happen here; edit mode skips them so the
     * layout preview needs no real ids.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            initView();
        }
    }

    private void initView(){
        mMusicCheckIcon = (ImageView) findViewById(R.id.music_check_icon);
        mMusicName = (TextView)findViewById(R.id.title_text);
        mMusicType = (TextView)findViewById(R.id.style_text);
    }

    /**
     * A null item leaves the previous texts and icon as they were.
     */
    public void bindData(AUDIOS audios){
        mAudio = audios;

        if (mAudio != null){
            mMusicName.setText(mAudio.name);
            mMusicType.setText(mAudio.type);
            // The check icon and the selected title state are set together, and both cleared
            // together, so a reused row never shows a stale selection.
            if (mAudio.musicSelected) {
                mMusicName.setSelected(true);
                mMusicCheckIcon.setImageResource(R.drawable.music_check);
            }else {
                mMusicCheckIcon.setImageDrawable(null);
                mMusicName.setSelected(false);
            }

        }
    }
}
