package com.bribetix.applockfingerprint.kolik.view;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The lock screen's clock: the time in the user's 12/24-hour format above the weekday and date.
 * It updates at each new minute from creation until stop().
 */
public class LockScreenClock extends LinearLayout {
    private final TextView timeText;
    private final TextView dateText;
    private final Handler handler = new Handler();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            timeText.setText(DateFormat.getTimeFormat(getContext()).format(now));
            dateText.setText(DateUtils.formatDateTime(getContext(), now,
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE));
            // Runs again at the start of the next minute.
            handler.postDelayed(this, 60 * 1000 - now % (60 * 1000));
        }
    };

    public LockScreenClock(Context context) {
        this(context, null);
    }

    public LockScreenClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        timeText = new TextView(context);
        timeText.setTextColor(0xffffffff);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 56);
        addView(timeText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        dateText = new TextView(context);
        dateText.setTextColor(0xffffffff);
        dateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(dateText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tick.run();
    }

    /**
     * Stops the updates; the clock keeps the last time shown.
     */
    public void stop() {
        handler.removeCallbacks(tick);
    }
}
