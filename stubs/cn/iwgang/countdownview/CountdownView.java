/*
 * Stand-in for iwgang's CountdownView (cn.iwgang.countdownview, not served by any registry here):
 * shows the time left as HH:mm:ss, counts down each second and calls its end listener at zero.
 */
package cn.iwgang.countdownview;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Extends TextView and sets HH:mm:ss text once a second; the library's CountdownView extends View,
 * draws its time units itself and can show days and milliseconds by its attributes.
 */
public class CountdownView extends TextView {
    private CountDownTimer timer;
    private OnCountdownEndListener onCountdownEndListener;

    public interface OnCountdownEndListener {
        void onEnd(CountdownView cv);
    }

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCountdownEndListener(OnCountdownEndListener listener) {
        onCountdownEndListener = listener;
    }

    public void start(long millisecond) {
        stop();
        if (millisecond <= 0) {
            updateShow(0);
            return;
        }
        updateShow(millisecond);
        timer = new CountDownTimer(millisecond, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateShow(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                updateShow(0);
                if (onCountdownEndListener != null) {
                    onCountdownEndListener.onEnd(CountdownView.this);
                }
            }
        };
        timer.start();
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void updateShow(long ms) {
        long seconds = ms / 1000;
        setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stop();
    }
}
