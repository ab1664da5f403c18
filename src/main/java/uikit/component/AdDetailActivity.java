/*
 * Opens the web detail page for an ad and reroutes both the top-bar back view and the system Back
 * key to MainActivity. It then finishes this page, so Back never returns to the previous screen.
 */
package uikit.component;

import android.os.Bundle;

import com.zenrinex.madv.R;

import module.home.activity.MainActivity;

public class AdDetailActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getViewById(R.id.user_top_view_back, this);
    }

    @Override
    public void onClick(int id) {
        if(id==R.id.user_top_view_back){
            toHomePage();
        }
    }

    private void toHomePage(){
        Util.startActivity(this, MainActivity.class);
        finish();
    }

    @Override
    public void onBackPressed() {
        toHomePage();
    }
}
