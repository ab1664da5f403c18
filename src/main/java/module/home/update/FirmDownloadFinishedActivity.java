package module.home.update;

import android.os.Bundle;

import com.zenrinex.madv.R;

import uikit.component.BaseActivity;

/**
 * Shown (as a dialog) when the camera firmware has finished downloading: tells the user to
 * connect the camera, where the update is then offered.
 */
public class FirmDownloadFinishedActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firm_download_finished);
        getViewById(R.id.tv_firm_download_finished_ok, this);
    }

    @Override
    public void onClick(int id) {
        if (id == R.id.tv_firm_download_finished_ok) {
            finish();
        }
    }
}
