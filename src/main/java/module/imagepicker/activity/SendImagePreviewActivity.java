/*
 * Shows a swipeable preview of the image paths passed in the launching intent and lets the user
 * delete the image on screen. It hands the remaining list back as the "paths" extra with
 * RESULT_OK. onCreate reads the IMAGES and POSITION extras, builds the pager and sets up the
 * "n/total" counter. The page listener keeps position in step with swipes. Delete, the top back
 * button and the hardware back key all end by returning the list, even when it is unchanged or
 * empty.
 */
package module.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrinex.madv.R;

import java.util.ArrayList;

import module.imagepicker.adapter.SendImagePreviewAdapter;

import uikit.component.BaseActivity;

public class SendImagePreviewActivity extends BaseActivity implements
        View.OnClickListener {

    private ImageView mBack;

    private TextView mTitle, mRightText, mImagePosition;

    private ViewPager mImagePager;

    private SendImagePreviewAdapter mGalleryImageAdapter;

    public static final String IMAGES = "images";
    public static final String POSITION = "POSITION";

    /**
     * List read from the intent. Deletes change this list in place, and it is the object passed
     * back in the result.
     */
    private ArrayList<String> mImageList;

    /**
     * Zero-based index of the page on screen, which is the index a delete removes.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_image_preview);
        mBack = (ImageView) findViewById(R.id.user_top_view_back);
        mTitle = (TextView) findViewById(R.id.user_top_view_title);
        mRightText = (TextView) findViewById(R.id.user_top_view_right);
        mRightText.setVisibility(View.VISIBLE);
        mRightText.setText(R.string.delete);
        mTitle.setText(R.string.camera_film);

        mBack.setOnClickListener(this);
        mRightText.setOnClickListener(this);

        mImagePager = (ViewPager) findViewById(R.id.send_image_pager);
        mImagePosition = (TextView) findViewById(R.id.send_image_position);

        // The IMAGES extra must hold a list, because size() is called on it straight away.
        // POSITION defaults to 0 when it is absent.
        mImageList = (ArrayList<String>) getIntent().getSerializableExtra(IMAGES);
        position = getIntent().getIntExtra(POSITION, 0);
        mGalleryImageAdapter = new SendImagePreviewAdapter(this, mImageList);
        mImagePager.setAdapter(mGalleryImageAdapter);
        // The counter appears only when there are two or more images. For example, position 1 of 3
        // shows "2/3".
        if (mImageList.size() > 1) {
            mImagePosition.setVisibility(View.VISIBLE);
            mImagePosition.setText((position + 1) + "/" + mImageList.size());
        } else {
            mImagePosition.setVisibility(View.GONE);
        }
        mImagePager.setCurrentItem(position);
        mImagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int index) {
                // Tracking the selected page here is what makes a delete remove the image the user
                // is looking at.
                position = index;
                mImagePosition.setText((index + 1) + "/" + mImageList.size());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.user_top_view_right:
            // Deleting the only image leaves an empty list, which is returned at once instead of
            // showing an empty pager.
            if (mImageList.size() == 1) {
                mImageList.remove(0);
                Intent intent = new Intent();
                intent.putStringArrayListExtra("paths", mImageList);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            // Example: with 3 images on page 1, index 1 is removed and 2 remain. The view returns
            // to the first page and the counter reads "1/2". A new adapter is set so the pager
            // rebuilds from the shorter list.
            mImageList.remove(position);
            position = 0;
            mGalleryImageAdapter = new SendImagePreviewAdapter(this, mImageList);
            mImagePager.setAdapter(mGalleryImageAdapter);
            if (mImageList.size() > 1) {
                mImagePosition.setVisibility(View.VISIBLE);
                mImagePosition.setText((position + 1) + "/" + mImageList.size());
            } else {
                mImagePosition.setVisibility(View.GONE);
            }
            mImagePager.setCurrentItem(position);
            break;
        case R.id.user_top_view_back:
            Intent intent = new Intent();
            intent.putStringArrayListExtra("paths", mImageList);
            setResult(Activity.RESULT_OK, intent);
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed (returns true) after the result is set and the activity
        // finishes. Other keys go to the superclass.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("paths", mImageList);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

}
