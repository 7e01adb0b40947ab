/*
 * Static controller for the app's overlay windows: the main layer (mouse image or settings), two
 * gun indicators, an adjust-value popup, a picker list, a color-inverted image, an information
 * strip and two dialogs. createFloatWindow must run first, because every other method reads the
 * context and WindowManager it stores and the information layout it builds. setGame then builds
 * the per-game layers from the code-to-text SparseArray and attaches the information layout. Each
 * overlay is a ViewGroup whose WindowManager.LayoutParams are set once and reused by addView.
 * Attachment is checked with isAttachedToWindow, except mLayout, which mVisiable tracks. The
 * window type follows the SDK level and, below N, the overlay permission.
 */
package kent.game.assistant.service.float_window;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Field;

import kent.game.assistant.R;
import kent.game.assistant.Utility;
import kent.game.assistant.service.float_window.rom.HuaweiUtils;
import kent.game.assistant.service.float_window.rom.RomUtils;

/**
 * All state is static, so a process has one set of overlays, and every call works on the views
 * created by the latest create or setGame call.
 */
public class FloatWindowManager
{
    /**
     * Style codes accepted by setLayout; any other value leaves mLayout unchanged.
     */
    private static final int MOUSE_LAYOUT = 1;
    private static final int SETTING_LAYOUT = 2;

    /**
     * Shared by showSavingDialog and showUp. Non-null means a dialog is up, and hideSavingDialog
     * clears it so the next call builds a new one.
     */
    private static Dialog mSavingDialog;
    /**
     * The layer that show and hide add and remove; setLayout points it at either mMouseLayout or
     * mSettingLayout.
     */
    private static ViewGroup mLayout;
    private static ViewGroup mMouseLayout;
    private static ViewGroup mGun1Layout;
    private static ViewGroup mGun2Layout;
    private static ViewGroup mAFAdjustLayout;
    private static ViewGroup mAuxiliaryFireLayout;
    private static ViewGroup mColorInversionLayout;
    private static ViewGroup mInformationLayout;
    private static SettingLayout mSettingLayout;
    private static WindowManager mWindowManager;
    /**
     * Child of mMouseLayout that show(x, y) and setPosition move. It is replaced each time
     * createMouseLayout inflates a new mouse layout.
     */
    private static View mMouseView;
    /**
     * Stored by createFloatWindow and used for inflating, resources and permission checks
     * everywhere else, so nothing here works before that call.
     */
    private static Context mContext;
    private static ImageView mGun1Image;
    private static ImageView mGun2Image;
    private static Button mAFAdjustValue;
    private static String mGameName;
    /**
     * Picker from the auxiliary fire layout. The set, increase and decrease methods turn its row
     * index into codes through mAuxiliaryFireString.
     */
    private static NumberPicker numberPicker;
    /**
     * Maps codes to picker labels for the current game. SparseArray keeps keys in ascending order,
     * and the row arithmetic further down depends on that order.
     */
    private static SparseArray<String> mAuxiliaryFireString;
    private static ImageView mColorInversionImageView;
    private static TextView mInformationRssi;
    private static TextView mInformationVersion;
    private static TextView mInformationSamplingRate;

    /**
     * True while mLayout has been added through show; the other overlays are tracked with
     * isAttachedToWindow instead.
     */
    private static boolean mVisiable;
    /**
     * Gate for showGunIndicate, read from preferences at creation and changed by
     * setAuxiliaryFireDisplay.
     */
    private static boolean mAuxiliaryFireDisplay;

    /**
     * Order matters: mContext and mWindowManager must be set before createEmptyLayout and
     * createMouseLayout read them. setLayout leaves the mouse layer current but not yet shown.
     */
    public static void createFloatWindow(Context context)
    {
        mContext = context;
        mVisiable = false;
        mWindowManager = getWindowManager(context);
        createEmptyLayout();
        setLayout(MOUSE_LAYOUT);
        setupAuxiliaryFireDisplay();
    }
    public static void removeAttachFloatWindow()
    {
        boolean attached = false;
        // isAttachedToWindow exists from KITKAT; below that, attached stays false and mLayout is
        // not removed here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && null != mLayout)
            attached = mLayout.isAttachedToWindow();

        // Removes the current layer only when show attached it, then resets mVisiable so a later
        // show can add it again.
        if(mVisiable && attached)
        {
            if(null != mWindowManager)
                mWindowManager.removeView(mLayout);
            mVisiable = false;
        }

        // Detaches every auxiliary overlay that is attached now. The information layout stays
        // attached and only has its text views hidden.
        if(null != mWindowManager)
        {
            if(null != mGun1Layout && mGun1Layout.isAttachedToWindow())
                mWindowManager.removeView(mGun1Layout);
            if(null != mGun2Layout && mGun2Layout.isAttachedToWindow())
                mWindowManager.removeView(mGun2Layout);
            if(null != mAFAdjustLayout && mAFAdjustLayout.isAttachedToWindow())
                mWindowManager.removeView(mAFAdjustLayout);
            if(null != mColorInversionLayout && mColorInversionLayout.isAttachedToWindow())
                mWindowManager.removeView(mColorInversionLayout);
            hideInformationLayout();
        }
    }

    public static void hide()
    {
        if(mVisiable)
        {
            // Settings are saved before the settings layer leaves the screen, so edits made in it
            // are kept when it is hidden.
            if(mLayout == mSettingLayout)
                mSettingLayout.save();
            if(null != mLayout)
            {
                try
                {
                    // removeViewImmediate tears the view down at once, so it can be added again
                    // right away. A failure is printed, and mVisiable is still cleared.
                    mWindowManager.removeViewImmediate(mLayout);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            mVisiable = false;
        }
    }
    public static void show()
    {
        if(!mVisiable)
        {
            try
            {
                // Reuses the params set on the layout when it was created, so the window type and
                // flags chosen there apply.
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) mLayout.getLayoutParams();
                mWindowManager.addView(mLayout, params);
                // The settings layer gets its show callback only after addView succeeds.
                if(mLayout == mSettingLayout)
                    mSettingLayout.onSettingLayoutShow();
                mVisiable = true;
            }
            catch (Exception e)
            {
                // Any addView failure, such as lacking overlay permission, leaves mVisiable false,
                // so a later call tries again.
                Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
            }
        }
    }
    /**
     * Places mMouseView before attaching, which only has an effect while mLayout is the mouse
     * layer. Unlike show(), it never calls onSettingLayoutShow.
     */
    public static void show(int x, int y)
    {
        if(!mVisiable)
        {
            try
            {
                mMouseView.setX(x);
                mMouseView.setY(y);
                mWindowManager.addView(mLayout, mLayout.getLayoutParams());
                mVisiable = true;
            }
            catch (Exception e)
            {
                Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
            }
        }
    }
    /**
     * Shows at most one gun indicator: gun 0 uses the first layout and gun 1 the second, with the
     * other detached first. Other gun values change nothing, and an auxiliaryFire of 0 detaches
     * both.
     */
    public static void showGunIndicate(Point point, int gun, int auxiliaryFire)
    {
        if(!mAuxiliaryFireDisplay)
            return;

        // Built lazily on first use and after the display gate, so nothing is inflated while
        // display is off.
        if(null == mGun1Layout || null == mGun2Layout)
            createAuxiliaryFireIndicateLayout();

        if(auxiliaryFire == 0)
        {
            hideGunIndicate();
            return;
        }

        try
        {
            switch(gun)
            {
                case 0:
                    if(null != mGun2Layout && mGun2Layout.isAttachedToWindow())
                        mWindowManager.removeViewImmediate(mGun2Layout);
                    if(null != mGun1Layout && !mGun1Layout.isAttachedToWindow())
                        mWindowManager.addView(mGun1Layout, mGun1Layout.getLayoutParams());
                    if(null != mGun1Image)
                        setGunImageAndPoint(mGun1Image, point.x, point.y, auxiliaryFire);
                    break;
                case 1:
                    if(null != mGun1Layout && mGun1Layout.isAttachedToWindow())
                        mWindowManager.removeViewImmediate(mGun1Layout);
                    if(null != mGun2Layout && !mGun2Layout.isAttachedToWindow())
                        mWindowManager.addView(mGun2Layout, mGun1Layout.getLayoutParams());
                    if(null != mGun2Image)
                        setGunImageAndPoint(mGun2Image, point.x, point.y, auxiliaryFire);
                    break;
            }
        }
        catch (Exception e)
        {
            // WindowManager failures are logged, and the indicators stay as they were.
            Log.e("AccessoryService", e.toString());
        }
    }
    public static void hideGunIndicate()
    {
        if(null != mGun1Layout && mGun1Layout.isAttachedToWindow())
            mWindowManager.removeViewImmediate(mGun1Layout);
        if(null != mGun2Layout && mGun2Layout.isAttachedToWindow())
            mWindowManager.removeViewImmediate(mGun2Layout);
    }
    /**
     * Moves the image to the point inside its full-screen overlay and picks the icon for the code.
     * Any code not listed falls back to the special icon; e.g. 8 picks auxiliary_fire_e and 9
     * picks auxiliary_fire_special.
     */
    public static void setGunImageAndPoint(ImageView imageView, int x, int y, int auxiliaryFire)
    {
        imageView.setX(x);
        imageView.setY(y);
        switch (auxiliaryFire)
        {
            case 8: imageView.setImageResource(R.mipmap.auxiliary_fire_e); break;
            case 20: imageView.setImageResource(R.mipmap.auxiliary_fire_q); break;
            case 21: imageView.setImageResource(R.mipmap.auxiliary_fire_r); break;
            case 26: imageView.setImageResource(R.mipmap.auxiliary_fire_w); break;
            case 30: imageView.setImageResource(R.mipmap.auxiliary_fire_1x); break;
            case 31: imageView.setImageResource(R.mipmap.auxiliary_fire_2x); break;
            case 32: imageView.setImageResource(R.mipmap.auxiliary_fire_3x); break;
            case 33: imageView.setImageResource(R.mipmap.auxiliary_fire_4x); break;
            case 34: imageView.setImageResource(R.mipmap.auxiliary_fire_6x); break;
            case 35: imageView.setImageResource(R.mipmap.auxiliary_fire_8x); break;
            default: imageView.setImageResource(R.mipmap.auxiliary_fire_special); break;
        }
    }
    /**
     * Creates the popup on first use. The text is set before attaching, so the first frame shows
     * the new value. Later calls relayout the attached popup rather than adding it a second time.
     */
    public static void showAFAdjustValue(String value)
    {
        if(null == mAFAdjustLayout)
            createAuxiliaryFireAdjustLayout();

        mAFAdjustValue.setText(value);

        try
        {
            if(mAFAdjustLayout.isAttachedToWindow())
                mWindowManager.updateViewLayout(mAFAdjustLayout, mAFAdjustLayout.getLayoutParams());
            else
                mWindowManager.addView(mAFAdjustLayout, mAFAdjustLayout.getLayoutParams());
        }
        catch (Exception e)
        {
            Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
        }
    }
    public static void hideAFAdjustValue()
    {
        if(null != mAFAdjustLayout && mAFAdjustLayout.isAttachedToWindow())
        {
            try
            {
                mWindowManager.removeViewImmediate(mAFAdjustLayout);
            }
            catch (Exception e)
            {
                Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
            }
        }
    }
    /**
     * Moves only the mouse image inside its full-screen overlay; the window itself stays at 0,0.
     */
    public static void setPosition(int x, int y)
    {
        try
        {
            mMouseView.setX(x);
            mMouseView.setY(y);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * For MOUSE_LAYOUT, the old mouse layout is detached and a fresh one inflated on every call,
     * while the settings layout is built once and reused. mVisiable is left as it is.
     */
    public static void setLayout(int style)
    {
        switch (style)
        {
            case MOUSE_LAYOUT:
                if(null != mMouseLayout && mMouseLayout.isAttachedToWindow())
                {
                    try
                    {
                        // The old mouse overlay must be removed before its reference is replaced,
                        // because nothing could detach it afterwards.
                        mWindowManager.removeViewImmediate(mMouseLayout);
                    }
                    catch (Exception e)
                    {
                        Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
                    }
                }
                createMouseLayout();
                mLayout = mMouseLayout;
                break;
            case SETTING_LAYOUT:
                if(null == mSettingLayout)
                    createSettingLayout();
                mLayout = mSettingLayout;
                break;
        }
    }
    /**
     * Shows one non-cancelable progress dialog as an overlay window. While one exists, further
     * calls do nothing until hideSavingDialog.
     */
    public static void showSavingDialog(Context context)
    {
        if(mSavingDialog == null)
        {
            mSavingDialog = new Dialog(context, R.style.progress_dialog);
            // From O, overlay windows must use TYPE_APPLICATION_OVERLAY. Below N, TYPE_TOAST is
            // used when the app lacks the overlay permission, and TYPE_PHONE when it has it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            else
            {
                // Permission is checked on the stored mContext rather than the argument, so
                // createFloatWindow must have run.
                String pkg = mContext.getPackageName();
                PackageManager pm = mContext.getPackageManager();
                boolean granted = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg));
                if (granted)
                    mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                else
                    mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            }
            mSavingDialog.setContentView(R.layout.saving_layout);
            mSavingDialog.setCancelable(false);
            Window dialogWindow = mSavingDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // From P, lets the window extend into the short-edge display cutout area.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            lp.width = context.getResources().getDimensionPixelOffset(R.dimen.dialog_width);
            lp.height = context.getResources().getDimensionPixelOffset(R.dimen.dialog_height);
            // Replacing the flags with these two means the dialog takes neither focus nor touches,
            // so only hideSavingDialog can close it.
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            dialogWindow.setAttributes(lp);
            mSavingDialog.show();
        }
    }
    /**
     * Builds a blocking tip with one button, labelled button_ok and placed in the negative slot,
     * whose click goes to listener. The window type follows the same SDK rule as the overlays.
     */
    public static void showTipsDialog(Context context, String title, String content, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(content).setNegativeButton(context.getString(R.string.button_ok), listener);
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
        else
        {
            String pkg = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            boolean granted = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg));
            if (granted)
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            else
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        dialogWindow.setAttributes(lp);
        dialog.show();
    }
    /**
     * Builds the same dialog as showSavingDialog and shares mSavingDialog, so each blocks the
     * other until hideSavingDialog. It differs only in not setting the cutout mode.
     */
    public static void showUp(Context context)
    {
        if(mSavingDialog == null)
        {
            mSavingDialog = new Dialog(context, R.style.progress_dialog);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            else
            {
                String pkg = mContext.getPackageName();
                PackageManager pm = mContext.getPackageManager();
                boolean granted = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg));
                if (granted)
                    mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                else
                    mSavingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            }
            mSavingDialog.setContentView(R.layout.saving_layout);
            mSavingDialog.setCancelable(false);
            Window dialogWindow = mSavingDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = context.getResources().getDimensionPixelOffset(R.dimen.dialog_width);
            lp.height = context.getResources().getDimensionPixelOffset(R.dimen.dialog_height);
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            dialogWindow.setAttributes(lp);
            mSavingDialog.show();
        }
    }

    /**
     * Two-step use: a null bitmap attaches the layout, and later non-null bitmaps are shown only
     * once it is attached. A bitmap that arrives before attachment is dropped, and the image stays
     * invisible until the first one is shown.
     */
    public static void showColorInversionImage(Bitmap bitmap)
    {
        if(bitmap == null)
        {
            if(null != mColorInversionLayout && !mColorInversionLayout.isAttachedToWindow())
            {
                try
                {
                    mWindowManager.addView(mColorInversionLayout, mColorInversionLayout.getLayoutParams());
                }
                catch (Exception e)
                {
                    Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
                }
            }
        }
        else
        {
            if(null != mColorInversionLayout && mColorInversionLayout.isAttachedToWindow())
            {
                if (mColorInversionImageView.getVisibility() != View.VISIBLE)
                    mColorInversionImageView.setVisibility(View.VISIBLE);
                mColorInversionImageView.setImageBitmap(bitmap);
            }
        }
    }
    /**
     * Reports attachment only; the image inside may still be invisible.
     */
    public static boolean isColorInversionLayoutShow()
    {
        if(null != mColorInversionLayout && mColorInversionLayout.isAttachedToWindow())
        {
            return true;
        }
        return false;
    }
    /**
     * Dismissing and nulling lets the next showSavingDialog or showUp build a fresh dialog.
     */
    public static void hideSavingDialog()
    {
        if(mSavingDialog != null)
        {
            mSavingDialog.dismiss();
            mSavingDialog = null;
        }
    }
    /**
     * Runs without an attachment check; removing a detached layout throws, and the exception is
     * printed.
     */
    public static void hideColorInversionLayout()
    {
        try
        {
            mWindowManager.removeViewImmediate(mColorInversionLayout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Null until setGame or setLayout(SETTING_LAYOUT) builds the settings layer.
     */
    public static SettingLayout getSettingLayout()
    {
        return mSettingLayout;
    }
    /**
     * Key input reaches the settings layer only while it is the current layer.
     */
    public static void setKey(byte key)
    {
        if(mLayout == mSettingLayout)
            mSettingLayout.setKey(key);
    }
    /**
     * The code-to-text map must be filled before createAuxiliaryFireLayout builds the picker
     * labels, and mGameName must be set before createSettingLayout hands it on. Each call builds
     * new settings, picker and inversion layouts and replaces the old references.
     */
    public static void setGame(String game)
    {
        mGameName = game;
        mAuxiliaryFireString = new SparseArray<>();
        Utility.initializeAuxiliaryFireString(mAuxiliaryFireString, mGameName);
        createSettingLayout();
        createAuxiliaryFireLayout();
        createColorInversionLayout();
        // Attaches the information overlay if it is not attached yet.
        showEmptyLayout();
    }
    /**
     * Like setKey, this is forwarded only while the settings layer is current.
     */
    public static void showControlPanel()
    {
        if(mLayout == mSettingLayout)
            mSettingLayout.showControlPanel();
    }
    public static void hideControlPanel()
    {
        if(mLayout == mSettingLayout)
            mSettingLayout.hideControlPanel();
    }
    private static void createAuxiliaryFireIndicateLayout()
    {
        // Both indicators get full-screen, non-focusable, non-touchable params, so touches pass
        // through to the app below, and the image is placed with setX and setY.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        else
        {
            String pkg = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            boolean granted = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg));
            if(granted)
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            else
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // On Huawei ROMs, the helper also adjusts the params for the display cutout.
        if(RomUtils.checkIsHuaweiRom())
            HuaweiUtils.setFullScreenWindowLayoutInDisplayCutout(params);

        // Two separate inflations of one layout give each gun its own view tree and image.
        mGun1Layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.gun_indicate_layout, null);
        mGun2Layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.gun_indicate_layout, null);

        mGun1Image = mGun1Layout.findViewById(R.id.imageView_gunIndicate);
        mGun2Image = mGun2Layout.findViewById(R.id.imageView_gunIndicate);

        // The same params object is set on both layouts.
        mGun1Layout.setLayoutParams(params);
        mGun2Layout.setLayoutParams(params);
    }
    /**
     * Builds the information overlay for version, RSSI and sampling-rate text. It is created at
     * startup, before any game is set, and gets no Huawei cutout adjustment.
     */
    private static void createEmptyLayout()
    {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        else
        {
            String pkg = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            boolean granted = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg));
            if(granted)
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            else
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        mInformationLayout = new EmptyLayout(mContext);
        mInformationLayout.setLayoutParams(params);
        // The text views are looked up inside EmptyLayout, and each setter checks its own view for
        // null before writing.
        mInformationVersion = mInformationLayout.findViewById(R.id.imformationVersion);
        mInformationRssi = mInformationLayout.findViewById(R.id.imformationRssi);
        mInformationSamplingRate = mInformationLayout.findViewById(R.id.imformationSamplingRate);
    }
    private static void createAuxiliaryFireAdjustLayout()
    {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        else
        {
            String pkg = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            boolean granted = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg));
            if(granted)
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            else
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        if(RomUtils.checkIsHuaweiRom())
            HuaweiUtils.setFullScreenWindowLayoutInDisplayCutout(params);

        mAFAdjustLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.af_adjust_layout, null);

        mAFAdjustValue = mAFAdjustLayout.findViewById(R.id.afAdjustValue);

        mAFAdjustLayout.setLayoutParams(params);
    }
    /**
     * Returns early until createEmptyLayout has built the layout and its views. The fresh params
     * match the ones createEmptyLayout set.
     */
    public static void setInformationLayout()
    {
        if(null == mInformationLayout || null == mInformationVersion || null == mInformationRssi)
            return;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        else
        {
            String pkg = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            boolean granted = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg));
            if(granted)
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            else
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        mInformationLayout.setLayoutParams(params);
    }
    /**
     * Hides the texts but leaves the overlay attached, so showInformation can reveal them again
     * without addView.
     */
    public static void hideInformationLayout()
    {
        if(null != mInformationLayout && null != mInformationVersion && null != mInformationRssi)
        {
            mInformationVersion.setVisibility(View.INVISIBLE);
            mInformationRssi.setVisibility(View.INVISIBLE);
            mInformationSamplingRate.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Appends a separator; e.g. version "1.2" becomes "1.2 - ".
     */
    public static void setInformationVersion(String version)
    {
        if (null != mInformationVersion)
        {
            String string = version + " - ";
            mInformationVersion.setText(string);
        }
    }
    public static void setInformationSamplingRate(int samplingRate)
    {
        if (null != mInformationSamplingRate)
        {
            // Wraps the rate in separators; e.g. 120 becomes " - 120 -".
            String samplingRatetString = " - " + samplingRate + " -";
            mInformationSamplingRate.setText(samplingRatetString);
        }
    }
    public static void setColorInversion(boolean colorInversion)
    {
        if (null != mColorInversionImageView)
        {
            if (colorInversion)
            {
                // Each RGB channel becomes 255 minus its value and alpha is kept; e.g. a pixel
                // (200, 50, 0) is drawn as (55, 205, 255).
                float[] colorMatrix = new float[]{
                        -1, 0, 0, 0, 255,
                        0, -1, 0, 0, 255,
                        0, 0, -1, 0, 255,
                        0, 0, 0, 1, 0
                };
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
                mColorInversionImageView.setColorFilter(filter);
            }
            else
                mColorInversionImageView.clearColorFilter();
        }
    }
    public static void setInformationRssi(int rssi)
    {
        if (null != mInformationRssi)
        {
            // The fraction from parseRssiToPercentage is scaled and truncated; e.g. 0.756 at -60
            // gives "75%(-60dBm)".
            String string = (int)(100 * Utility.parseRssiToPercentage(rssi)) + "%(" + rssi + "dBm)";
            mInformationRssi.setText(string);

            // Three bands, each with its own semi-transparent text color: -65 or lower, above -65
            // up to -55, and above -55. For example, -60 falls in the middle band.
            if (rssi <= -65)
                mInformationRssi.setTextColor(0x9FFF9F9F);
            else if (rssi <= -55)
                mInformationRssi.setTextColor(0x9FFFFF9F);
            else
                mInformationRssi.setTextColor(0x9F9FFF9F);
        }
        // Every RSSI update also makes the information texts visible again if the layout is
        // attached.
        showInformation();
    }
    /**
     * Does nothing while the information layout is detached, so hidden texts stay hidden until it
     * is attached.
     */
    public static void showInformation()
    {
        if(null != mInformationLayout && mInformationLayout.isAttachedToWindow())
        {
            if (null != mInformationRssi && mInformationRssi.getVisibility() != View.VISIBLE)
                mInformationRssi.setVisibility(View.VISIBLE);
            if (null != mInformationSamplingRate && mInformationSamplingRate.getVisibility() != View.VISIBLE)
                mInformationSamplingRate.setVisibility(View.VISIBLE);
            if (null != mInformationVersion && mInformationVersion.getVisibility() != View.VISIBLE)
                mInformationVersion.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The isAttachedToWindow check means repeated calls attach the overlay only once.
     */
    public static void showEmptyLayout()
    {
        if(null != mInformationLayout && !mInformationLayout.isAttachedToWindow())
        {
            try
            {
                mWindowManager.addView(mInformationLayout, mInformationLayout.getLayoutParams());
            }
            catch (Exception e)
            {
                Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
            }
        }
    }
    public static void hideEmptyLayout()
    {
        if(null != mInformationLayout && mInformationLayout.isAttachedToWindow())
        {
            try
            {
                mWindowManager.removeViewImmediate(mInformationLayout);
            }
            catch (Exception e)
            {
                Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
            }
        }
    }
    /**
     * Full-screen pass-through overlay: the mouse image moves inside it, and the window stays
     * fixed.
     */
    private static void createMouseLayout()
    {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        else
        {
            String pkg = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            boolean granted = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg));
            if(granted)
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            else
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        if(RomUtils.checkIsHuaweiRom())
            HuaweiUtils.setFullScreenWindowLayoutInDisplayCutout(params);

        mMouseLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.mouse_layout, null);
        mMouseView = mMouseLayout.findViewById(R.id.imageView_mouse);

        mMouseLayout.setLayoutParams(params);
    }
    /**
     * Unlike the other overlays, it lacks FLAG_NOT_TOUCHABLE, so the settings layer receives
     * touches while still not taking key focus.
     */
    private static void createSettingLayout()
    {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        else
        {
            String pkg = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            boolean granted = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg));
            if(granted)
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            else
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        params.packageName = mContext.getPackageName();
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        if(RomUtils.checkIsHuaweiRom())
            HuaweiUtils.setFullScreenWindowLayoutInDisplayCutout(params);

        mSettingLayout = new SettingLayout(mContext);
        mSettingLayout.setLayoutParams(params);
        // Receives the name stored by setGame; before that call it gets null.
        mSettingLayout.setGame(mGameName);
    }
    private static void createAuxiliaryFireLayout()
    {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        else
        {
            String pkg = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            boolean granted = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg));
            if(granted)
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            else
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        if(RomUtils.checkIsHuaweiRom())
            HuaweiUtils.setFullScreenWindowLayoutInDisplayCutout(params);

        // The picker layout is inflated for each game because its labels come from that game's
        // map.
        mAuxiliaryFireLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.auxiliary_fire_layout, null);
        numberPicker = mAuxiliaryFireLayout.findViewById(R.id.picker);
        setNumberPickerDividerColor(numberPicker);
        // One label slot per code; the same count sets the picker's maximum below.
        String[] displayedValues = new String[mAuxiliaryFireString.size()];

        // Key 39 is shown first, the remaining entries follow in key order
        if(mAuxiliaryFireString.indexOfKey(39) >= 0)
        {
            displayedValues[0] = mAuxiliaryFireString.valueAt(mAuxiliaryFireString.indexOfKey(39));
            // Copies valueAt(0..size-2) into slots 1..size-1. This matches the comment above when
            // 39 is the largest key, since its own entry then sits last; e.g. keys {8, 20, 39}
            // give labels for 39, 8, 20.
            for (int i = 0; i < mAuxiliaryFireString.size() -1; i++)
            {
                displayedValues[i + 1] = mAuxiliaryFireString.valueAt(i);
            }
        }
        else
        {
            for (int i = 0; i < mAuxiliaryFireString.size(); i++)
            {
                displayedValues[i] = mAuxiliaryFireString.valueAt(i);
            }
        }

        numberPicker.setDisplayedValues(displayedValues);
        // FOCUS_BLOCK_DESCENDANTS keeps the picker's inner text field from taking focus, so it
        // cannot be edited by typing.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker.setMaxValue(mAuxiliaryFireString.size() - 1);
        numberPicker.setMinValue(0);
        // Without wrapping, the picker stops at both ends, matching the clamping in
        // increaseAuxiliaryFire and decreaseAuxiliaryFire.
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setValue(0);

        mAuxiliaryFireLayout.setLayoutParams(params);
    }
    private static void createColorInversionLayout()
    {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
        else
        {
            String pkg = mContext.getPackageName();
            PackageManager pm = mContext.getPackageManager();
            boolean granted = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(Manifest.permission.SYSTEM_ALERT_WINDOW, pkg));
            if(granted)
                params.type = WindowManager.LayoutParams.TYPE_PHONE;
            else
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = 0;
        params.y = 0;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        mColorInversionLayout = new ColorInversionLayout(mContext);
        mColorInversionLayout.setLayoutParams(params);
        mColorInversionImageView = mColorInversionLayout.findViewById(R.id.imageViewColorInversion);
        ViewGroup.LayoutParams imageParams = mColorInversionImageView.getLayoutParams();
        // Sizes the image from Utility.getSize(): half of y wide and a third of x high. For
        // example, a size of (2340, 1080) gives 540 by 780.
        imageParams.width = Utility.getSize().y / 2;
        imageParams.height = Utility.getSize().x / 3;
        mColorInversionImageView.setLayoutParams(imageParams);
        // Starts invisible; showColorInversionImage reveals it when the first bitmap arrives.
        mColorInversionImageView.setVisibility(View.INVISIBLE);
    }
    /**
     * The layout is always added; isShow only picks alpha 1 or 0, so a hidden picker is still
     * attached. Adding it while attached throws, and the failure is only logged.
     */
    public static void showAuxiliaryFireLayout(boolean isShow)
    {
        try
        {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mAuxiliaryFireLayout.getLayoutParams();
            if(isShow)
                params.alpha = 1;
            else
                params.alpha = 0;
            mWindowManager.addView(mAuxiliaryFireLayout, params);
        }
        catch (Exception e)
        {
            Log.e("AccessoryService", mContext.getString(R.string.string_tip_float_window_permission));
        }
    }
    /**
     * Runs without an attachment check; removing a detached layout throws, and the exception is
     * printed.
     */
    public static void hideAuxiliaryFireLayout()
    {
        try
        {
            mWindowManager.removeViewImmediate(mAuxiliaryFireLayout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Moves the picker to the row of a known code and returns that code, or returns -1 and leaves
     * the picker as it was. With key 39 present, 39 maps to row 0 and other codes to their key
     * index plus one; e.g. with keys {8, 20, 39}, 20 has index 1 and goes to row 2.
     */
    public static int setAuxiliaryFire(int auxiliaryFire)
    {
        if(mAuxiliaryFireString.get(auxiliaryFire) != null)
        {
            if(mAuxiliaryFireString.indexOfKey(39) >= 0)
            {
                if(auxiliaryFire == 39)
                    numberPicker.setValue(0);
                else
                    numberPicker.setValue(mAuxiliaryFireString.indexOfKey(auxiliaryFire) + 1);
            }
            else
                numberPicker.setValue(mAuxiliaryFireString.indexOfKey(auxiliaryFire));
            return auxiliaryFire;
        }
        else
            return -1;
    }

    /**
     * Steps one row down, staying put on the last row, and returns the code shown there. With key
     * 39 present, row r maps back to keyAt(r - 1); e.g. with keys {8, 20, 39}, moving from row 1
     * to row 2 returns 20.
     */
    public static int increaseAuxiliaryFire()
    {
        int value = 0;
        if (numberPicker.getValue() == numberPicker.getMaxValue())
        {
            value = numberPicker.getMaxValue();
        }
        else
        {
            value = numberPicker.getValue() + 1;
            numberPicker.setValue(value);
        }
        if(mAuxiliaryFireString.indexOfKey(39) >= 0)
            return mAuxiliaryFireString.keyAt(value - 1);
        else
            return mAuxiliaryFireString.keyAt(value);
    }
    /**
     * Steps one row up, staying put on row 0, and returns that row's code. With key 39 present,
     * row 0 is returned as keyAt(size - 1), its place when it is the largest key; e.g. with keys
     * {8, 20, 39}, moving from row 1 to row 0 returns 39.
     */
    public static int decreaseAuxiliaryFire()
    {
        int value = 0;
        if (numberPicker.getValue() == numberPicker.getMinValue())
        {
            value = numberPicker.getMinValue();
        }
        else
        {
            value = numberPicker.getValue() - 1;
            numberPicker.setValue(value);
        }
        if(mAuxiliaryFireString.indexOfKey(39) >= 0)
        {
            if(value == 0)
                return mAuxiliaryFireString.keyAt(mAuxiliaryFireString.size() - 1);
            else
                return mAuxiliaryFireString.keyAt(value - 1);
        }
        return mAuxiliaryFireString.keyAt(value);
    }
    /**
     * Reads the default-named shared preferences file. Display is on only when both switches are
     * on, and a key that has never been written counts as on.
     */
    private static void setupAuxiliaryFireDisplay()
    {
        String prefsName = mContext.getPackageName() + "_preferences";
        SharedPreferences sharePref = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        final boolean aux = sharePref.getBoolean(mContext.getString(R.string.setting_auxiliary_fire), true);
        final boolean disp = sharePref.getBoolean(mContext.getString(R.string.setting_display_auxiliary_fire), true);
        if(aux && disp)
            mAuxiliaryFireDisplay = true;
        else
            mAuxiliaryFireDisplay = false;
    }
    /**
     * Turning display off also detaches any shown indicator; turning it on shows nothing until the
     * next showGunIndicate.
     */
    public static void setAuxiliaryFireDisplay(Boolean auxiliaryFireDisplay)
    {
        mAuxiliaryFireDisplay = auxiliaryFireDisplay;
        if(!mAuxiliaryFireDisplay)
            hideGunIndicate();
    }
    /**
     * Forwards to the settings layer whenever it has been built, whether or not it is the current
     * layer.
     */
    public static void indicateAFChange()
    {
        if(null != mSettingLayout)
            mSettingLayout.indicateAFChange();
    }
    /**
     * Caches the service in mWindowManager, so every overlay is added and removed through the same
     * instance.
     */
    private static WindowManager getWindowManager(Context context)
    {
        if(mWindowManager == null)
        {
            mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);//WINDOW_SERVICE为"window"
        }
        return mWindowManager;
    }
    /**
     * Uses reflection to replace NumberPicker's private mSelectionDivider drawable with a
     * transparent one, hiding the divider lines. If no field has that name, the loop ends without
     * a change and the picker keeps its default.
     */
    private static void setNumberPickerDividerColor(NumberPicker number)
    {
        // NumberPicker的所有内部字段
        final Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields)
        {
            if(pf.getName().equals("mSelectionDivider"))
            {
                // The field is private, so access has to be opened before set can write it.
                pf.setAccessible(true);
                try
                {
                    pf.set(number, new ColorDrawable(Color.TRANSPARENT));// 设置分割线的颜色值
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (Resources.NotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
                // Stops after the one matching field.
                break;
            }
        }
    }
}
