/*
 * Runs the app's first screen. It starts the accessory service through ActionController and checks
 * for updates. It then opens the main screen, opens the instructions screen, or walks the user
 * through three pages that record key bindings from the accessory. Events arrive as messages on
 * AccessoryHandler, whose update state moves from not checked, to checking, to checked before
 * checkConnected decides where to go. A four-page ViewPager shows a welcome page whose progress
 * line is set by the setProgressDecr broadcast, followed by three setup pages whose tip views sit
 * in the shared mTips array. Each binding is saved to SharedPreferences only after the same input
 * arrives twice in a row.
 */
package kent.game.assistant;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.float_window.FloatWindowManager;
import kent.game.assistant.service.float_window.PermissionManager;
import kent.game.assistant.welcome.CustomViewPager;

public class WelcomeActivity extends AppCompatActivity {
    /**
     * Broadcast action sent by setProgressDecr and heard only by the first pager page, which shows
     * the text it carries.
     */
    public static final String ACTION_SET_PROGRESS_DECR = "com.android.KeNT.SET_PROGRESS_DECR";
    /**
     * Number of setup pages, which sizes mTips; slot i belongs to pager position i + 1.
     */
    private static final int TIP_PAGE_COUNT = 3;
    private final int MSG_NEXT_PAGE = 201;
    private final int MSG_START_INSTRUCTION_ACTIVITY = 202;
    /**
     * Pause in milliseconds before a delayed page turn or screen change.
     */
    private final int WELCOME_PAGE_DELAY_TIME = 1000;

    private static ActionController mActionController = ActionController.getInstance();
    private AccessoryHandler mHandler = new AccessoryHandler();
    /**
     * Keys already bound on pages 1 and 2, so page 2 and page 3 can refuse a key that is already
     * taken.
     */
    private List<Byte> listKeys = new ArrayList<>();
    private UpdateManager mUpdateManager = UpdateManager.initNewInstance();

    /**
     * Static so the static PlaceholderFragment can fill it in onCreateView; the handler then
     * rewrites slot position - 1 for the setup page on screen.
     */
    private static TextView[] mTips = new TextView[TIP_PAGE_COUNT];
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private CustomViewPager mViewPager;

    /**
     * Set by message 102 and cleared by message 101; checkConnected uses it to choose between
     * opening the accessory and showing instructions.
     */
    private boolean mAcccessory = false;

    private final int NOT_CHECK_UPDATE = 0;
    private final int CHECKING_UPDATE = 1;
    private final int CHECKED_UPDATE = 2;
    /**
     * Moves to CHECKING_UPDATE on the first 102 message, and to CHECKED_UPDATE on message 122 or
     * in checkConnected.
     */
    private int mCheckUpdateState = NOT_CHECK_UPDATE;

    /**
     * Candidate key for pages 1 and 2, held until it arrives a second time; reset to 0 once saved,
     * so 0 also means no candidate.
     */
    private byte mInputKey;
    /**
     * Candidate for page 3: either a key combined with SPECIAL_KEY_MASK or a mouse value combined
     * with MOUSE_MASK; reset to 0 once saved.
     */
    private byte mMouseModeKey;
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps one welcome screen at a time: the screen recorded in the application is closed
        // before this one replaces it.
        if (GameAssistantApplication.Activity != null)
            GameAssistantApplication.Activity.finish();
        GameAssistantApplication.Activity = this;

        // Must come before setContentView, because Android refuses window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On Android P and later the layout also extends into the display cutout along the short
        // edges.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        setContentView(R.layout.activity_welcome);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // This settings file holds the three key bindings that message 103 reads and that message
        // 104 writes.
        mSharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_setting), Context.MODE_PRIVATE);

        // The handler passed here receives the service messages that AccessoryHandler dispatches.
        mActionController.startService(this, mHandler);
        Log.d("AccessoryService", "'Welcome.onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A delayed move to the next screen must not come after the user has left.
        mHandler.removeCallbacksAndMessages(null);

        mActionController.stopService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Point point = new Point();
        // The real size covers the whole display, including system bars, and is handed to Utility
        // for use elsewhere.
        getWindowManager().getDefaultDisplay().getRealSize(point);
        Utility.setSize(point);

        FloatWindowManager.removeAttachFloatWindow();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked. A granted file permission lets the update manager
        // continue, while a refusal or an empty result for the same request code shows a download
        // failure dialog.
        if (requestCode == PermissionManager.REQUEST_PERMISSION_CODE
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mUpdateManager.onFileRequestPermissionsCallBack();
        } else if (requestCode == PermissionManager.REQUEST_PERMISSION_CODE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.string_tip);
            builder.setMessage(R.string.string_download_fail);
            builder.setPositiveButton(R.string.button_ok, null);
            builder.show();
        }
    }

    /**
     * Any component with a Context can call this; the text shows only while the welcome page has
     * its receiver registered.
     */
    public static void setProgressDecr(Context context, String description) {
        Intent intent = new Intent(ACTION_SET_PROGRESS_DECR);
        intent.putExtra(context.getString(R.string.extra_progress_decr), description);
        context.sendBroadcast(intent);
    }

    /**
     * Finishing after starting the next screen keeps Back from returning here; both transitions
     * fade.
     */
    private void startMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void startInstructionActivity() {
        startActivity(new Intent(this, InstructionsActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    public class AccessoryHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Marks the accessory present and steps the update state: the first arrival starts
                // a check, arrivals during the check are ignored, and arrivals after it go to
                // checkConnected.
                case 102:
                    mAcccessory = true;

                    switch (mCheckUpdateState) {
                        case NOT_CHECK_UPDATE:
                            mCheckUpdateState = CHECKING_UPDATE;

                            mUpdateManager.checkUpdate(WelcomeActivity.this);
                            break;
                        case CHECKING_UPDATE:
                            break;
                        case CHECKED_UPDATE:
                            checkConnected();
                            break;
                    }
                    break;
                // Clears the accessory flag and starts another update check without changing
                // mCheckUpdateState.
                case 101:
                    mAcccessory = false;

                    mUpdateManager.checkUpdate(WelcomeActivity.this);
                    break;
                // When setLocalFirmwareVersion returns true, the firmware update runs; otherwise a
                // 102 message is replayed. During CHECKING_UPDATE that replay does nothing, but
                // after CHECKED_UPDATE it reaches checkConnected.
                case 116:
                    if (mUpdateManager.setLocalFirmwareVersion(msg.arg1, msg.arg2)) {
                        mUpdateManager.updateFirmware();
                    } else {
                        sendEmptyMessage(102);
                    }
                    break;
                // Only records that the check ended; the next 102 message then goes straight to
                // checkConnected.
                case 122:
                    mCheckUpdateState = CHECKED_UPDATE;
                    break;
                case 103: {
                    // Reads the three stored bindings, each falling back to a number parsed from a
                    // string resource, and truncates each to a byte.
                    ActionController.getInstance().removeErrorTips();

                    String manufacturer = UpdateManager.getInstance().getManufacturer();

                    byte showTipKey = (byte) mSharedPreferences.getInt(getString(R.string.key_show_tip), Integer.parseInt(getString(R.string.default_value_tip_key)));
                    byte mappingKey = (byte) mSharedPreferences.getInt(getString(R.string.key_mapping), Integer.parseInt(getString(R.string.default_value_setting_key)));
                    byte mouseModeKey;
                    // The default mouse-mode binding depends on the manufacturer string that
                    // UpdateManager reports.
                    if (manufacturer.equals("BLE_MOUN3")) {
                        mouseModeKey = (byte) mSharedPreferences.getInt(getString(R.string.key_mouse_mode), Integer.parseInt(getString(R.string.default_value_wzry_mouse_key)));
                    } else {
                        mouseModeKey = (byte) mSharedPreferences.getInt(getString(R.string.key_mouse_mode), Integer.parseInt(getString(R.string.default_value_mouse_key)));
                    }

                    // Any unset key sends the user through the setup pages
                    if(showTipKey == 0 || mappingKey == 0 || mouseModeKey == 0) {
                        // A key value of 0 means unset. After a 1000 ms pause the pager moves from
                        // page 0 to the first setup page; a link reopened on a setup page keeps it.
                        if (mViewPager.getCurrentItem() == 0)
                            sendEmptyMessageDelayed(MSG_NEXT_PAGE, WELCOME_PAGE_DELAY_TIME);
                    } else {
                        // Writing the values back also saves any defaults that were used, so later
                        // reads find stored values.
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putInt(getString(R.string.key_show_tip), showTipKey);
                        editor.putInt(getString(R.string.key_mapping), mappingKey);
                        editor.putInt(getString(R.string.key_mouse_mode), mouseModeKey);
                        editor.commit();

                        startMainActivity();
                    }
                    break;
                }
                case MSG_NEXT_PAGE:
                    // Advances one page, both after the delay that starts setup and after each
                    // confirmed key on pages 1 and 2.
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                    break;
                case 104: {
                    // The first data byte selects the branch, 'K' or 'M'; any other value changes
                    // nothing.
                    byte[] data = msg.getData().getByteArray("ACCESSORY_DATA");
                    int currentPagePosition = mViewPager.getCurrentItem();
                    byte mouseKey;
                    byte keyCode1;
                    byte keyCode2;
                    byte specialKey;

                    // Pager positions 1 to 3 map to mTips slots 0 to 2.
                    int tipPosition = currentPagePosition - 1;

                    // A new editor is made for each message but is committed only when an input is
                    // confirmed.
                    SharedPreferences.Editor editor = mSharedPreferences.edit();

                    // A key has to be pressed twice in a row to be accepted
                    switch (data[0]) {
                        case 'K':
                            // Pages 1 and 2 read the byte at index 3; page 3 reads the byte at
                            // index 1.
                            keyCode1 = data[3];
                            keyCode2 = data[1];

                            switch (currentPagePosition) {
                                case 1:
                                    // A zero key byte is ignored. Example: a first 5 sets
                                    // mInputKey to 5 and the tip asks for it again. A second 5
                                    // saves it, adds it to listKeys and turns the page, but a 6
                                    // instead becomes the new candidate.
                                    if(keyCode1 == 0)
                                        break;

                                    if(mInputKey == keyCode1){
                                        editor.putInt(getString(R.string.key_show_tip), mInputKey);
                                        editor.commit();

                                        listKeys.add(mInputKey);

                                        mInputKey = 0;

                                        sendEmptyMessage(MSG_NEXT_PAGE);
                                    } else {
                                        mInputKey = keyCode1;

                                        String description = Key.getKeyDescription(WelcomeActivity.this, mInputKey, true);
                                        mTips[tipPosition].setText(getString(R.string.string_tip_again, description));
                                    }
                                    break;
                                case 2:
                                    // Same as page 1, except that a key already in listKeys gets a
                                    // toast before it can become a candidate.
                                    if(keyCode1 == 0)
                                        break;

                                    if(listKeys.contains(keyCode1)){
                                        Toast.makeText(WelcomeActivity.this, R.string.string_key_exists, Toast.LENGTH_LONG).show();
                                        break;
                                    }

                                    if(mInputKey == keyCode1){
                                        editor.putInt(getString(R.string.key_mapping), mInputKey);
                                        editor.commit();

                                        listKeys.add(mInputKey);

                                        mInputKey = 0;

                                        sendEmptyMessage(MSG_NEXT_PAGE);
                                    } else {
                                        mInputKey = keyCode1;

                                        String description = Key.getKeyDescription(WelcomeActivity.this, mInputKey, true);
                                        mTips[tipPosition].setText(getString(R.string.string_tip_again, description));
                                    }
                                    break;
                                case 3:
                                    // Only a keyCode2 of 1 is taken. It is combined with
                                    // SPECIAL_KEY_MASK, and that combined value is what is
                                    // compared and saved. Confirming it ends setup by opening the
                                    // main screen without adding to listKeys.
                                    if(keyCode2 != 1)
                                        break;

                                    if(listKeys.contains(keyCode2)){
                                        Toast.makeText(WelcomeActivity.this, R.string.string_key_exists, Toast.LENGTH_LONG).show();
                                        break;
                                    }

                                    specialKey =  (byte) (keyCode2 | Key.SPECIAL_KEY_MASK);
                                    if(mMouseModeKey == specialKey) {
                                        editor.putInt(getString(R.string.key_mouse_mode), mMouseModeKey);
                                        editor.commit();

                                        mMouseModeKey = 0;

                                        startMainActivity();
                                    } else {
                                        mMouseModeKey = specialKey;

                                        String description = Key.getKeyDescription(WelcomeActivity.this, mMouseModeKey, true);
                                        mTips[tipPosition].setText(getString(R.string.string_tip_again, description));
                                    }
                            }
                            break;
                        case 'M':
                            // Mouse input counts only on the last setup page, and it shares
                            // mMouseModeKey with the key branch. A special key followed by a mouse
                            // value replaces the candidate, so the mouse value must then come
                            // twice.
                            if (currentPagePosition != 3)
                                break;

                            mouseKey =  (byte) (data[1] | Key.MOUSE_MASK);
                            // Only the combined value -124 is accepted; any other mouse value
                            // leaves the candidate and tip unchanged.
                            if(mouseKey == -124){
                                if(mMouseModeKey == mouseKey) {
                                    editor.putInt(getString(R.string.key_mouse_mode), mMouseModeKey);
                                    editor.commit();

                                    mMouseModeKey = 0;

                                    startMainActivity();
                                } else {
                                    mMouseModeKey = mouseKey;

                                    String description = getString(R.string.string_middle_mouse);
                                    mTips[tipPosition].setText(getString(R.string.string_tip_again, description));
                                }
                            }
                    }
                    break;
                }
                case MSG_START_INSTRUCTION_ACTIVITY:
                    startInstructionActivity();
                    break;
                case 105:
                    // Closes this screen when this message arrives.
                    finish();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    public void checkConnected() {
        // Runs after the update check ends and marks it checked, so later 102 messages come
        // straight here. A connection sends 103 after the delay to read saved keys; otherwise,
        // with the accessory flag set, it opens the accessory; otherwise it opens instructions
        // after the delay.
        mCheckUpdateState = CHECKED_UPDATE;

        if (mActionController.connected()) {
            mHandler.sendEmptyMessageDelayed(103, WELCOME_PAGE_DELAY_TIME);
        } else if (mAcccessory) {
            Log.i("AccessoryService", "checkConnected: openAccessory");
            mActionController.openAccessory();
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_START_INSTRUCTION_ACTIVITY, WELCOME_PAGE_DELAY_TIME);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("AccessoryService", "onNewIntent: openAccessory");
        // A new intent delivered to this running screen opens the accessory again.
        mActionController.openAccessory();
    }

    /**
     * Builds the four pages: position 0 is the welcome page and positions 1 to 3 are setup pages,
     * passed on as section numbers 1 to 4.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // A count above TIP_PAGE_COUNT + 1 would index past the end of mTips in onCreateView.
            return 4;
        }
    }

    /**
     * One pager page, whose layout and content depend on the section number stored in its
     * arguments.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        private final int MSG_SET_PROGRESS_DECR = 1;
        private TextView mProgressDesr;
        private boolean mReceiverRegister;

        /**
         * Takes the text forwarded by the receiver and sets it on the welcome page's progress
         * view.
         */
        public Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SET_PROGRESS_DECR:
                        mProgressDesr.setText((String) msg.obj);
                        break;
                }
            }
        };

        /**
         * Forwards the broadcast text as a message to mHandler rather than setting the view
         * directly.
         */
        public BroadcastReceiver mSetProgressDesrReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case ACTION_SET_PROGRESS_DECR:
                        Message message = Message.obtain();
                        message.obj = intent.getStringExtra(getString(R.string.extra_progress_decr));
                        message.what = MSG_SET_PROGRESS_DECR;
                        mHandler.sendMessage(message);
                        break;
                }
            }
        };

        /**
         * The section number goes into the arguments bundle, which onCreateView reads back.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            int currentPageNumber = getArguments().getInt(ARG_SECTION_NUMBER);

            View rootView;
            // The welcome page registers the progress receiver and sets mReceiverRegister, so
            // onDestroy unregisters only on a page that registered.
            if(currentPageNumber == 1) {
                rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
                mProgressDesr = rootView.findViewById(R.id.progressDecr);

                mReceiverRegister = true;
                getActivity().registerReceiver(mSetProgressDesrReceiver, new IntentFilter(ACTION_SET_PROGRESS_DECR));

                TextView appName = rootView.findViewById(R.id.textView_AppName);
                appName.setClickable(true);
                appName.setLongClickable(true);
                // Tapping the app name sends the bytes of "TOUCH" through the controller.
                appName.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mActionController.write("TOUCH".getBytes());
                    }
                });
            } else {
                rootView = inflater.inflate(R.layout.fragment_welcome_page, container, false);

                ImageView background = rootView.findViewById(R.id.imageView_Background);
                // Section n loads background_(n-1) and tip_(n-1) by resource name and fills
                // mTips[n-2]; for example, section 4 uses background_3, tip_3 and slot 2.
                String backgroundName = "background_" + (currentPageNumber - 1);
                background.setImageResource(getResources().getIdentifier(backgroundName, "drawable", getActivity().getPackageName()));

                mTips[currentPageNumber - 2] = rootView.findViewById(R.id.textView_tip);

                String tipName = "tip_" + (currentPageNumber - 1);
                int resId = getResources().getIdentifier(tipName, "string", getActivity().getPackageName());
                mTips[currentPageNumber - 2].setText(resId);
            }

            return rootView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Setup pages never register, so they skip this; unregistering a receiver that was not
            // registered would throw.
            if(mReceiverRegister)
                getActivity().unregisterReceiver(mSetProgressDesrReceiver);
        }
    }
}
