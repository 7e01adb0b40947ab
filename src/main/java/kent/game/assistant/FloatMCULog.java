/*
 * Shows timestamped log lines in a floating overlay window drawn over other apps. newInstance
 * refuses to run off the main thread and otherwise builds the window once, in the constructor.
 * Each Log call appends an entry, rebuilds the whole text and asks LogHandler to scroll to the
 * bottom. setLogCount sets an entry count at which the scroll view's height is fixed to the text
 * height. All view work relies on running on the main thread.
 */
package kent.game.assistant;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.sql.Time;
import java.util.ArrayList;

import kent.game.assistant.service.float_window.rom.HuaweiUtils;
import kent.game.assistant.service.float_window.rom.RomUtils;

public class FloatMCULog {

    /**
     * Identifies the scroll request that showLog sends to LogHandler.
     */
    private static final int MSG_SCROLL_TO_BOTTOM = 1;
    /**
     * Entry count at which showLog fixes the scroll view height; the default 0 never matches
     * because showLog only acts with at least one entry.
     */
    private int mLogCount = 0;
    private Handler mHandler;
    private TextView mLogTextView;
    private WindowManager mWindowManager;
    private Context mContext;
    private ViewGroup mLayout;
    /**
     * Every logged line with its time prefix; entries are only added, never removed, so each call
     * rebuilds the text from all of them.
     */
    private ArrayList<String> mLogStringArray;
    private ScrollView mScrollView;

    private FloatMCULog(final Context context) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mContext = context;
        mLogStringArray = new ArrayList<>();
        // The Handler binds to the calling thread's looper, which newInstance ensures is the main
        // one, so scroll messages run where views may be touched.
        mHandler = new LogHandler(this);
        // Must run last because it reads mContext and mWindowManager.
        createLayout();
    }

    // Only creates an instance on the main thread.
    public static FloatMCULog newInstance(final Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return null;
        } else {
            return new FloatMCULog(context);
        }
    }

    private void createLayout() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Overlay type by API level: 26 and up use the application overlay type, 24–25 the phone
        // type, and older releases the phone type when SYSTEM_ALERT_WINDOW is granted and the
        // toast type otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        } else {
            String packageName = mContext.getPackageName();
            boolean allowed = (mContext.getPackageManager().checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, packageName)
                    == PackageManager.PERMISSION_GRANTED);
            if (allowed) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input keeps going to the window underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // 华为手机支持刘海使用
        if (RomUtils.checkIsHuaweiRom()) {
            HuaweiUtils.setFullScreenWindowLayoutInDisplayCutout(layoutParams);
        }

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        mLayout = (ViewGroup) layoutInflater.inflate(R.layout.float_mcu_log_layout, null);
        mScrollView = mLayout.findViewById(R.id.logScrollView);
        mLogTextView = mLayout.findViewById(R.id.logTextView);
        try {
            // If adding the window fails, the error is only logged; mLayout stays inflated but
            // detached, so Log keeps working with nothing on screen.
            mWindowManager.addView(mLayout, layoutParams);
        } catch (Exception e) {
            Log.e("FloatMCULog", "没有悬浮窗权限");
        }
    }

    public void setLogCount(int count) {
        mLogCount = count;
    }

    /**
     * Ignores null and empty strings; otherwise prefixes java.sql.Time's HH:mm:ss form of the
     * current time, e.g. "14:03:27 link up".
     */
    public void Log(String log) {
        if (log != null && !log.equals("")) {
            mLogStringArray.add(new Time(System.currentTimeMillis()).toString() + " " + log);
            showLog();
        }
    }

    private void showLog() {
        if (mLogStringArray.size() > 0) {
            mLayout.setVisibility(View.VISIBLE);
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < mLogStringArray.size(); i++) {
                stringBuilder.append(mLogStringArray.get(i));
                if (i < mLogStringArray.size() - 1) {
                    stringBuilder.append("\n");
                }
            }
            mLogTextView.setText(stringBuilder);
            mScrollView.invalidate();
            // Fires only when the entry count equals mLogCount exactly, e.g. with setLogCount(5)
            // on the fifth entry; the post runs after layout so getMeasuredHeight reflects the new
            // text.
            if (mLogStringArray.size() == mLogCount) {
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.setLayoutParams(new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, mLogTextView.getMeasuredHeight()));
                    }
                });
            }
            // Queued rather than scrolled directly, so the scroll runs after the current call
            // returns.
            mHandler.sendEmptyMessage(MSG_SCROLL_TO_BOTTOM);
        }
    }

    public static class LogHandler extends Handler {
        /**
         * Soft reference so the handler does not keep FloatMCULog strongly reachable.
         */
        SoftReference<FloatMCULog> mMcuLogSoftReference;

        LogHandler(FloatMCULog log) {
            mMcuLogSoftReference = new SoftReference<>(log);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SCROLL_TO_BOTTOM) {
                // Distance to the bottom is text height minus viewport height, e.g. 900 − 400 =
                // 500 scrolls to y 500; zero or less means the text fits and nothing moves.
                int scrollDistance = mMcuLogSoftReference.get().mLogTextView.getMeasuredHeight()
                        - mMcuLogSoftReference.get().mScrollView.getMeasuredHeight();
                if (scrollDistance > 0) {
                    mMcuLogSoftReference.get().mScrollView.scrollTo(0, scrollDistance);
                }
            }
        }
    }

}
