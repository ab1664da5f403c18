/*
 * Shows the share-quality options described by a parcelled Params, greys out the ones marked
 * invalid and lets the user choose one. initViews unpacks Params from the intent, binds each
 * TypeInfo to a pair of text views and attaches a click handler. That handler explains why an
 * option is unavailable, asks for confirmation when mediaType is 1, or otherwise selects at once.
 * setSelected is the single exit path for a choice: it resets every item's flag, refreshes the
 * views, posts the chosen type and finishes. The TypeInfo flags are the shared state that
 * updateStatus renders.
 */
package module.home.publish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zenrinex.madv.R;

import java.util.ArrayList;
import java.util.List;

import module.CustomMessageConstant;
import module.protocol.ENUM_VIDEO_TYPE;

import uikit.component.BaseActivity;
import uikit.component.EventHelper;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

/**
 * Lets the user pick one share quality from the entries in Params. The chosen type is posted as
 * event REFRESH_EXPORT_TYPE and the activity then closes.
 */
public class ChooseShareQualityActivity extends BaseActivity {
    public static final String PARAMS = "params";

    /**
     * Row i holds the name and description view ids for listType entry i, so the first entry uses
     * the HD views and the second the SHD views; the loop indexes these rows by position, so
     * listType has to fit the two rows.
     */
    private int[][] mArrResId = {
            {R.id.tv_hd, R.id.tv_1080_size}
            , {R.id.tv_shd, R.id.tv_4k_size}
       };

    private List<ItemView> mListItem;

    private Params mParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.activity_choose_share_quality);
        initViews();
    }

    /**
     * Clears every flag before setting info, so only one entry is selected when the views refresh;
     * the event carries only the ENUM_VIDEO_TYPE, not the whole TypeInfo.
     */
    private void setSelected(TypeInfo info) {
        for (ItemView ite : mListItem) {
            ite.info.isSelected = false;
        }
        info.isSelected = true;

        updateStatus();
        EventHelper.post(CustomMessageConstant.REFRESH_EXPORT_TYPE, info.type);
        // The activity closes right after the post, so the caller learns the choice from the
        // REFRESH_EXPORT_TYPE event rather than from an activity result.
        finish();
    }

    private void initViews() {
        mListItem = new ArrayList<>(2);
        getViewById(R.id.upload_image_close, this);

        // Params must be present in the intent, because mParams is dereferenced below without a
        // null check.
        mParams = getIntent().getParcelableExtra(PARAMS);

        final int N = Util.getSize(mParams.listType);
        for (int i = 0; i < N; i++) {
            final TypeInfo info = mParams.listType.get(i);

            final ItemView item = new ItemView();
            item.info = info;
            item.tvType = getTextViewById(mArrResId[i][0], info.type.typeName(), this);
            item.tvTypeDesc = getTextViewById(mArrResId[i][1], info.desc);

            item.tvType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the entry that is already selected does nothing.
                    if (!info.isSelected) {
                        if (info.isValid) {
                            // For mediaType 1 a change is confirmed in a dialog first; the current
                            // choice is found from the isSelected flags, and if none is set the
                            // click has no effect.
                            if (mParams.mediaType == 1) {
                                TypeInfo mTiCurrent = null;
                                for (TypeInfo ti : mParams.listType) {
                                    if (ti.isSelected) {
                                        mTiCurrent = ti;
                                        break;
                                    }
                                }

                                if (mTiCurrent != null) {
                                    // The hint depends on direction: if the current type's value()
                                    // were 1 and the clicked one 2, toGreaterQuality is true and
                                    // choose_shd_hint is shown, otherwise choose_hd_hint.
                                    boolean toGreaterQuality = info.type.value() > mTiCurrent.type.value();
                                    BottomTextDialog.obtain(mActivity)
                                            .content(toGreaterQuality ? R.string.choose_shd_hint : R.string.choose_hd_hint)
                                            .contentGravity(Gravity.CENTER)
                                            .title(R.string.reminder)
                                            .positive(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The choice is applied only from the positive
                                                    // button of the dialog.
                                                    setSelected(info);
                                                }
                                            })
                                            .show();
                                }
                            } else {
                                setSelected(info);
                            }
                        } else {
                            // Invalid entries are never selected; the dialog shows
                            // reasonIfNotValid instead.
                            BottomTextDialog.obtain(mActivity)
                                    .content(info.reasonIfNotValid)
                                    .title(R.string.reminder)
                                    .cancelAble(true)
                                    .show();
                        }
                    }
                }
            });
            mListItem.add(item);
        }
        // Renders the caller's initial flags, so an entry passed in with isSelected set appears
        // selected when the screen opens.
        updateStatus();
    }

    /**
     * Valid entries highlight through the views' selected state; invalid ones only get 60 percent
     * black text, which is how they look disabled.
     */
    private void updateStatus() {
        for (ItemView item : mListItem) {
            if (item.info.isValid) {
                item.tvType.setSelected(item.info.isSelected);
                item.tvTypeDesc.setSelected(item.info.isSelected);
            } else {
                item.tvType.setTextColor(ContextCompat.getColor(mActivity, R.color.black_60_percent));
                item.tvTypeDesc.setTextColor(ContextCompat.getColor(mActivity, R.color.black_60_percent));
            }
        }
    }

    @Override
    public void onClick(int id) {
        switch (id) {
            case R.id.upload_image_close:
                finish();
                break;
        }
    }

    public static void startActivity(Activity activity, boolean isVideo, boolean isHd, String _1080Desc, String _4kDesc) {

    }

    public static void startActivity(Activity activity, Params params) {
        Intent intent = new Intent(activity, ChooseShareQualityActivity.class);
        intent.putExtra(PARAMS,params);
        activity.startActivity(intent);
    }

    private static class ItemView {
        TextView tvType;
        TextView tvTypeDesc;

        TypeInfo info;
    }

    public static class TypeInfo implements Parcelable {
        public ENUM_VIDEO_TYPE type;
        public String desc;
        public boolean isValid = true;
        public String reasonIfNotValid; // shown in a dialog when !isValid
        public boolean isSelected;

        public TypeInfo() {

        }

        protected TypeInfo(Parcel in) {
            int tmpType = in.readInt();
            // The type travels as its ordinal with -1 for null, so both sides depend on the same
            // ENUM_VIDEO_TYPE declaration order; fields are read in exactly the order
            // writeToParcel writes them.
            this.type = tmpType == -1 ? null : ENUM_VIDEO_TYPE.values()[tmpType];
            this.desc = in.readString();
            this.isValid = in.readByte() != 0;
            this.reasonIfNotValid = in.readString();
            this.isSelected = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.type == null ? -1 : this.type.ordinal());
            dest.writeString(this.desc);
            // A boolean is written as a single byte, 1 or 0, and the constructor treats any
            // nonzero byte as true.
            dest.writeByte(this.isValid ? (byte) 1 : (byte) 0);
            dest.writeString(this.reasonIfNotValid);
            dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        }

        public static final Parcelable.Creator<TypeInfo> CREATOR = new Parcelable.Creator<TypeInfo>() {
            @Override
            public TypeInfo createFromParcel(Parcel source) {
                return new TypeInfo(source);
            }

            @Override
            public TypeInfo[] newArray(int size) {
                return new TypeInfo[size];
            }
        };
    }

    public static class Params implements Parcelable {
        /**
         * When this is 1, changing the selection asks for confirmation first; any other value
         * selects immediately.
         */
        public int mediaType;
        public ArrayList<TypeInfo> listType;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.mediaType);
            // writeTypedList stores the count before the items, and createTypedArrayList reads
            // them back with TypeInfo.CREATOR; a null list comes back as null.
            dest.writeTypedList(this.listType);
        }

        public Params() {
        }

        protected Params(Parcel in) {
            this.mediaType = in.readInt();
            this.listType = in.createTypedArrayList(TypeInfo.CREATOR);
        }

        public static final Parcelable.Creator<Params> CREATOR = new Parcelable.Creator<Params>() {
            @Override
            public Params createFromParcel(Parcel source) {
                return new Params(source);
            }

            @Override
            public Params[] newArray(int size) {
                return new Params[size];
            }
        };
    }
}
