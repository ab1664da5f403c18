/*
 * Runs a screen where the user types feedback text and an optional email and sends them once a
 * privacy dialog is accepted. The text box holds at most 400 characters, and a counter below it
 * shows how many are left. A list of attachment entries is saved with the instance state and
 * rebuilt as thumbnail views after layout, where a long press on a thumbnail removes it. The send
 * request goes through the feedback model, and the server reply comes back through OnHttpResponse,
 * which closes the screen on success.
 */
package module.home.activity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.madv.R;

import foundation.network.wrapper.HttpApi;
import foundation.network.wrapper.HttpApiResponse;

import java.util.ArrayList;

import module.imagepicker.utils.ScreenUtils;
import module.model.FeedBackModel;
import module.protocol.FeedbackApi;

import uikit.component.BaseActivity;
import uikit.component.Func1;
import uikit.component.PrivacyManager;
import uikit.component.ToastUtil;
import uikit.component.Util;

public class UserFeedbackActivityFresh extends BaseActivity implements View.OnClickListener, HttpApiResponse {

    private EditText mEtContent;
    private FeedBackModel mFeedBackModel;
    private TextView mTvContentCount;
    private ImageView mivAddAccessory;
    private EditText mEtEmail;
    private LinearLayout mLlAccessoryContainer;
    private LinearLayout.LayoutParams mAccessoryLp;
    private TextView mTvAccessoryHint;
    /**
     * When the list reaches this size, the add button is hidden, both on rebuild and on removal.
     */
    private final int MAX_ACCESSORY_COUNT = 4;
    /**
     * Stays null unless onCreate restores it from the saved state bundle.
     */
    private ArrayList<Accessory> mAccessoryList;
    private final String ACCESSORY_LIST = "accessory_list";
    private View mTvSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.activity_user_feedback);
        if (savedInstanceState != null) {
            // Restored before initViews so that the posted layout refresh can rebuild these
            // entries as views.
            mAccessoryList = savedInstanceState.getParcelableArrayList(ACCESSORY_LIST);
        }
        initViews();
    }

    private void initViews() {
        initBackBtn();
        mFeedBackModel = new FeedBackModel(this);
        mEtContent = (EditText) getViewById(R.id.et_content);
        mTvContentCount = (TextView) getViewById(R.id.tv_content_count);
        mivAddAccessory = (ImageView) getViewById(R.id.iv_add_accessory, this);
        mEtEmail = (EditText) getViewById(R.id.et_email);
        mLlAccessoryContainer = (LinearLayout) getViewById(R.id.ll_accessory_container);
        mTvAccessoryHint = (TextView) getViewById(R.id.tv_add_accessory_hint);
        mTvSend = getViewById(R.id.tv_send, this);
        // LengthFilter returns an empty string only when the box is already full and nothing of
        // the new input fits, so the toast fires then and not when input is merely cut short.
        InputFilter numberFilter = new InputFilter.LengthFilter(400) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence src = super.filter(source, start, end, dest, dstart, dend);
                if ("".equals(src)) {
                    ToastUtil.toastShow(R.string.already_max_length);
                }
                return src;
            }
        };
        mEtContent.setFilters(new InputFilter[]{numberFilter});
        mEtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the characters left, e.g. 150 typed gives "250".
                mTvContentCount.setText(String.valueOf(400 - s.length()));
            }
        });
        // Posted so that it runs after the first layout pass, when the container width used by
        // ensureAccessoryLp has been measured.
        mTvAccessoryHint.post(new Runnable() {
            @Override
            public void run() {
                refreshAccessoryLayout();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the attachment entries across recreation; onCreate reads them back under the same
        // key.
        outState.putParcelableArrayList(ACCESSORY_LIST, mAccessoryList);
    }

    private void refreshAccessoryLayout() {
        ensureAccessoryLp();
        if (Util.isEmpty(mAccessoryList)) {
            mTvAccessoryHint.setVisibility(View.VISIBLE);
            mivAddAccessory.setVisibility(View.VISIBLE);
            mivAddAccessory.setLayoutParams(mAccessoryLp);
            mivAddAccessory.requestLayout();
        } else {
            ensureAccessoryLp();
            mTvAccessoryHint.setVisibility(View.GONE);
            int size = mAccessoryList.size();
            mivAddAccessory.setVisibility(size < MAX_ACCESSORY_COUNT ? View.VISIBLE : View.GONE);
            // Copies the list and clears it, because addAccessory appends each entry back to
            // mAccessoryList as it builds its view.
            ArrayList<Accessory> restored = new ArrayList<>(mAccessoryList);
            mAccessoryList.clear();
            // Runs from the last entry to the first, and each view is inserted at index 0, so
            // [A,B,C] ends up shown as A, B, C.
            for (int i = size - 1; i >= 0; i--) {
                addAccessory(restored.get(i));
            }
        }
    }

    /**
     * Builds the shared size only once, splitting the container width into four square cells. For
     * example, with a width of 1000px and 6dp equal to 18px, each cell is (1000-36)/4 = 241, and
     * the view is 241-36 = 205 square with 18px margins.
     */
    private void ensureAccessoryLp() {
        if (mAccessoryLp == null) {
            int _6dp = ScreenUtils.dp2px(6);
            int w = mLlAccessoryContainer.getWidth();
            w = (w - _6dp * 2) / 4;
            w = w - 2 * _6dp;
            mAccessoryLp = new LinearLayout.LayoutParams(w, w);
            mAccessoryLp.setMargins(_6dp, _6dp, _6dp, _6dp);
        }
    }

    private void addAccessory(Accessory accessory) {
        ensureAccessoryLp();
        mAccessoryList.add(accessory);
        final ImageView iv = new ImageView(this);
        iv.setTag(accessory);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                removeAccessory(iv);
                return true;
            }
        });
        // Index 0 places each new thumbnail at the front of the container.
        mLlAccessoryContainer.addView(iv, 0, mAccessoryLp);
    }

    private void removeAccessory(ImageView iv) {
        mLlAccessoryContainer.removeView(iv);
        // The tag holds the same Accessory object that was added, so remove finds it by equals.
        mAccessoryList.remove(iv.getTag());
        mivAddAccessory.setVisibility(mAccessoryList.size() < MAX_ACCESSORY_COUNT ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send:
                final String email = mEtEmail.getText().toString();
                final String question = mEtContent.getText().toString();
                // Empty feedback text is rejected before any dialog is shown. The email may be
                // empty.
                if (Util.isEmpty(question)) {
                    ToastUtil.toastShow(R.string.pls_input_feedback_content);
                    return;
                }
                PrivacyManager.getInstance().showFeedbackDialog(UserFeedbackActivityFresh.this, new Func1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        // The request is sent only when the dialog reports true, and that true
                        // value is passed on to feedBack.
                        if(aBoolean) {
                            mFeedBackModel.feedBack(UserFeedbackActivityFresh.this, question, email, aBoolean);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    private void colorChangeDefault(boolean isVersion) {

    }

    @Override
    public void OnHttpResponse(HttpApi api) {
        // Only replies from FeedbackApi are handled. An rval of 0 shows the success toast and
        // closes the screen, and any other value does nothing here.
        if (api.getClass().equals(FeedbackApi.class)) {
            switch (mFeedBackModel.rval) {
                case 0:
                    ToastUtil.toastShow(R.string.feedback_success);
                    finish();
                    break;
                default:

            }
        }
    }

    /**
     * Holds a file path and an integer type so that attachments can be stored in a Bundle.
     */
    private static class Accessory implements Parcelable {
        String path;
        int type;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The fields must be written in the same order that the Parcel constructor reads them,
            // path first and then type.
            dest.writeString(this.path);
            dest.writeInt(this.type);
        }

        public Accessory() {
        }

        protected Accessory(Parcel in) {
            this.path = in.readString();
            this.type = in.readInt();
        }

        public static final Parcelable.Creator<Accessory> CREATOR = new Parcelable.Creator<Accessory>() {
            @Override
            public Accessory createFromParcel(Parcel source) {
                return new Accessory(source);
            }

            @Override
            public Accessory[] newArray(int size) {
                return new Accessory[size];
            }
        };
    }
}
