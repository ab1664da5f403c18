/*
 * Runs a callback only after checking the network: on Wi-Fi the ok callback runs straight away, on
 * another connection the user is asked, and with no connection only a toast appears. A caller gets
 * an instance from obtain, sets message, okOptions and cancelOptions through chained calls, then
 * calls check, which reads them at that moment. Unset callbacks are skipped.
 */
package module.utils;

import android.content.Context;
import android.view.View;

import com.zenrinex.madv.R;
import com.zenrinex.madv.connection.WiFiConnectManager;

import foundation.helper.NetUtil;

import uikit.component.ToastUtil;
import uikit.component.Util;
import uikit.component.base.BottomTextDialog;

public class WifiChecker
{

    private Context mContext;

    /**
     * Custom dialog text; when null or empty, check falls back to the current_net_is_not_wifi
     * string.
     */
    private String mMessage;

    private Options mOkOptions, mCancelOptions;

    public interface Options
    {
        void call();
    }


    private WifiChecker()
    {
        
    }

    public static WifiChecker obtain(Context context)
    {
        WifiChecker checker = new WifiChecker();
        checker.mContext = context;

        return checker;
    }

    public WifiChecker message(String message)
    {
        mMessage = message;

        return this;
    }
    
    public WifiChecker message(int res)
    {
        return message(mContext.getString(res));
    }

    public WifiChecker okOptions(Options options)
    {
        mOkOptions = options;

        return this;
    }

    public WifiChecker cancelOptions(Options options)
    {
        mCancelOptions = options;

        return this;
    }

    public void check()
    {
        // With no connection neither callback runs.
        if (NetUtil.checkNet(mContext))
        {
            if (WiFiConnectManager.getInstance().activeNetworkInfoIsWifi())
            {
                if (mOkOptions != null)
                    mOkOptions.call();
            }
            else
            {
                String message = mContext.getString(R.string.current_net_is_not_wifi);

                if (Util.isNotEmpty(mMessage))
                {
                    message = mMessage;
                }

                // cancelAble(false) means the user must pick one of the two buttons; each runs its
                // callback only if one was set.
                BottomTextDialog.obtain(mContext)
                                .content(message)
                                .title(R.string.system_remider_text)
                                .positive(R.string.continue_option_yes)
                                .negative(R.string.continue_option_no)
                                .cancelAble(false)
                                .positive(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        if (mOkOptions != null)
                                            mOkOptions.call();
                                    }
                                })
                                .negative(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        if (mCancelOptions != null)
                                            mCancelOptions.call();
                                    }
                                })
                                .show();
            }
        }
        else
        {
            ToastUtil.toastShow(mContext, R.string.net_not_connect);
        }
    }
}
