/*
 * Shows a back button over a list of instruction images, one list row per image. The adapter turns
 * each resource id in its array into a URI, and each row's image view loads that URI.
 */
package module.home.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zenrinex.madv.R;

import uikit.component.BaseActivity;
import uikit.component.Util;
import uikit.component.base.BaseListAdapter;

public class InstructionActivity extends BaseActivity {

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initCustomStatusBar();
        setContentView(R.layout.activity_instruction);

        initViews();
    }

    private void initViews() {
        getViewById(R.id.iv_back, this);

        mListView = getViewById(R.id.lv);
        Adapter adapter = new Adapter(this);
        mListView.setAdapter(adapter);
    }

    @Override
    public void onClick(int vid) {
        switch (vid){
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private static class Adapter extends BaseListAdapter<Uri> {

        public Adapter(Context context) {
            super(context);

            // The list holds one image per id here, in array order.
            int[] resourceIds = {
            };

            for (int resId : resourceIds) {
                mData.add(Util.getUriForRes(resId));
            }
        }

        @Override
        protected int getItemLayoutResId(int position) {
            return R.layout.item_instruction_activity;
        }

        @Override
        protected void fillUp(View convertView, int position) {
            // The row layout's root view is the image view itself, so it is cast directly.
            SimpleDraweeView v = (SimpleDraweeView) convertView;

            v.setImageURI(getItem(position));
        }
    }
}
