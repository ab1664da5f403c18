/*
 * Runs a 60-second countdown, ticking once a second, on the TextView handed to start. While it
 * runs, that view shows the resend label with the seconds left and takes no clicks; at the end its
 * label, color and clickability come back. The inner timer reads the outer view's context for the
 * string. The timer is cancelled when this view leaves the window.
 */
package module.home.view;

import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenrinex.madv.R;

/**
 * Counts down on a resend button before it can be clicked again.
 */

public class CountdownTextView extends TextView {

    /**
     * total length of counting down
     */
    public final static long TOTAL_DURATION = 60 * 1000;
    /**
     * unit for counting down,default 1 s.
     */
    public final static long INTERVAL = 1000;
    private TimeCount mTime;
    private Context mContext;

    public CountdownTextView(Context context) {
        super(context);
        this.mContext = context;
    }

    public CountdownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public CountdownTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    /**
     * The target can be any TextView, not only this one; each call builds a fresh timer and starts
     * it at once.
     */
    public void start(TextView view) {
        mTime = new TimeCount(view);
        mTime.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach stops later ticks from updating a view that is no longer shown.
        if (mTime != null) {
            mTime.cancel();
            mTime = null;
        }
    }

    class TimeCount extends CountDownTimer {
        private TextView mView;

        public TimeCount(TextView view) {
            super(TOTAL_DURATION, INTERVAL);
            mView = view;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 59,400 ms left shows as (59).
            mView.setText(mContext.getString(R.string.madv_resend) + "(" + millisUntilFinished / 1000 + ")");
            mView.setClickable(false);
            mView.setTextColor(Color.parseColor("#aba4a4"));
        }

        @Override
        public void onFinish() {
            mView.setText(R.string.madv_resend);
            mView.setTextColor(Color.parseColor("#2cade1"));
            mView.setClickable(true);
            mView.requestFocus();
        }
    }

}
