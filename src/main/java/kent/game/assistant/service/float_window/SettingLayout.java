/*
 * Edits a game's key mapping on top of the screen through two drawing views. MappingView holds the
 * mapped symbols, and ContinuteClickMappingView holds the continuous-click points, which all share
 * one key. setGame must run first: it sets the game name from which every preference key and save
 * is built, loads both views and resets the selection. The selection is either a mapping symbol
 * (MappingView's cursor) or a click point (mSelectedClick), never both, because every path that
 * selects one clears the other. The compass radius slider shows only while a direction pad is
 * selected.
 */
package kent.game.assistant.service.float_window;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import kent.game.assistant.Key;
import kent.game.assistant.R;
import kent.game.assistant.Utility;

/**
 * The key-mapping editor, the one float layer that takes touches. The control panel adds a symbol
 * of the type on its button, or a continuous-click point, or deletes the selection; a touch selects
 * what lies under it and dragging moves it; a pressed key goes to the selection. Hiding the layer
 * saves the mapping.
 */
public class SettingLayout extends FrameLayout {
    /**
     * Nothing chooses among the saved slots, so the mapping keeps one.
     */
    private static final int SLOT = 0;
    /**
     * ContinuteClickMappingView has images for seven points.
     */
    private static final int CLICK_COUNT = 7;

    private MappingView mMappingView;
    private ContinuteClickMappingView mClickView;
    private View mControlPanel;
    private SeekBarView mCompassRadius;
    private String mGameName;
    private List<WZRYBean.ClothingClick> mClickList;
    /**
     * An element of mClickList, found again by identity in indexOf; null when a mapping symbol or
     * nothing is selected.
     */
    private WZRYBean.ClothingClick mSelectedClick;
    /**
     * One key fires every point, and 0 means none. It is also registered with MappingView, so no
     * symbol can take it.
     */
    private byte mClickKey;

    public SettingLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.setting_layout, this);
        mMappingView = findViewById(R.id.mappingView);
        mClickView = findViewById(R.id.clickView);
        mControlPanel = findViewById(R.id.controlPanel);
        mCompassRadius = findViewById(R.id.compassRadius);
        mCompassRadius.setTitle(context.getString(R.string.setting_compass_radius));
        // A pad's radius can be at most half the screen height.
        mCompassRadius.setMax(Utility.getSize().y / 2);
        mCompassRadius.setOnValueChangeListener(new SeekBarView.OnValueChangeListener() {
            @Override
            public void onValueChange(SeekBarView seekBarView, int value) {
                mMappingView.setCompassRaius(value);
            }
        });

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each control button's tag names the action, or the symbol type it adds.
                onControl((String) v.getTag());
            }
        };
        ViewGroup buttons = findViewById(R.id.controlButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            buttons.getChildAt(i).setOnClickListener(listener);
        }
    }

    public void setGame(String game) {
        mGameName = game;
        mMappingView.load(game, false, SLOT);

        SharedPreferences preferences = getPreferences();
        String json = preferences.getString(getClickName(), "");
        // An empty saved string, or a list that Gson reads as null, falls back to CLICK_COUNT
        // unset points.
        mClickList = json.equals("") ? null
                : new Gson().<List<WZRYBean.ClothingClick>>fromJson(json, new TypeToken<List<WZRYBean.ClothingClick>>() {}.getType());
        if (mClickList == null) {
            mClickList = new ArrayList<>();
            for (int i = 0; i < CLICK_COUNT; i++) {
                mClickList.add(new WZRYBean.ClothingClick());
            }
        }
        // Stored as an int and narrowed back to a byte.
        mClickKey = (byte) preferences.getInt(getClickName() + "_key", 0);
        // Clears any click key left from the previous game before adding this game's key.
        mMappingView.clearWZRYSkillKey();
        if (mClickKey != 0) {
            mMappingView.addWZRYSkillKey(mClickKey);
        }
        mSelectedClick = null;
        mClickView.load(mClickList, mClickKey, false, 0);
        mCompassRadius.setVisibility(GONE);
    }

    public void onSettingLayoutShow() {
        showControlPanel();
    }

    public void showControlPanel() {
        mControlPanel.setVisibility(VISIBLE);
    }

    public void hideControlPanel() {
        mControlPanel.setVisibility(GONE);
    }

    /**
     * Redraws the mapping, whose wheel symbols show the auxiliary fire.
     */
    public void indicateAFChange() {
        mMappingView.postInvalidate();
    }

    /**
     * A selected continuous-click point takes the key for all the points, which the mapping then
     * refuses; otherwise the key goes to the selected symbol. The app's keys are refused as the
     * mapping refuses them.
     */
    public void setKey(byte key) {
        SharedPreferences preferences = getPreferences();
        if (mSelectedClick == null) {
            mMappingView.setKey(key);
        } else if (key == 114 || key == (byte) preferences.getInt(getContext().getString(R.string.key_show_tip), 0)
                || key == (byte) preferences.getInt(getContext().getString(R.string.key_mapping), 0)) {
            Toast.showToast(getContext(), Key.getKeyDescription(null, key, false).replace('|', ' ')
                    + getContext().getString(R.string.string_reserved_key));
        } else if (mMappingView.containsKeyInMappingView(key)) {
            Toast.showToast(getContext(), R.string.string_key_exists);
        } else {
            // Frees the old click key in the mapping before claiming the new one, so the mapping
            // never holds a stale click key.
            mMappingView.removeWZRYSkillKey(mClickKey);
            mClickKey = key;
            mMappingView.addWZRYSkillKey(key);
            // Reloads the points with the new key, passing the selected point's index.
            mClickView.load(mClickList, mClickKey, true, mClickList.indexOf(mSelectedClick));
        }
    }

    public void save() {
        // The mapping, the points and the click key are saved under keys built from the game name,
        // so setGame with the same name loads them back.
        mMappingView.save(mGameName, SLOT);
        mClickView.save(getClickName());
        // commit writes synchronously, so the key is stored by the time save returns.
        getPreferences().edit().putInt(getClickName() + "_key", mClickKey).commit();
        mSelectedClick = null;
        mCompassRadius.setVisibility(GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                select(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag moves whichever kind is selected; with nothing selected, a move does
                // nothing.
                if (mSelectedClick != null) {
                    mClickView.moveClick(x, y);
                } else if (mMappingView.mCursor != null) {
                    mMappingView.moveCursor(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Both views stop dragging on release, whichever one was selected.
                mMappingView.stopDragging();
                mClickView.stopDragging();
                break;
        }
        // Always consumes the touch, so this layer handles the whole gesture, from down to up.
        return true;
    }

    /**
     * Selects the symbol under the touch, and on a direction pad the direction touched; else the
     * continuous-click point there; else nothing.
     */
    private void select(int x, int y) {
        // The slider hides on every new touch and comes back only if the touch lands on a
        // direction pad.
        mCompassRadius.setVisibility(GONE);
        MappingView.Symbol symbol = mMappingView.findSymbol(x, y);
        // A mapping symbol takes priority over a click point at the same spot.
        if (symbol != null) {
            mSelectedClick = null;
            mClickView.clearClick();
            mMappingView.setCursor(symbol, true);
            if (symbol instanceof MappingView.Compass) {
                ((MappingView.Compass) symbol).button = mMappingView.findCompassButton((MappingView.Compass) symbol, x, y);
                mCompassRadius.setProgress(symbol.radius);
                mCompassRadius.setVisibility(VISIBLE);
            }
            return;
        }
        mMappingView.clearCursor();
        mSelectedClick = mClickView.findClick(x, y);
        if (mSelectedClick != null) {
            mClickView.setClick(mSelectedClick, true);
        } else {
            mClickView.clearClick();
        }
    }

    private void onControl(String control) {
        Point size = Utility.getSize();
        switch (control) {
            case "DELETE":
                if (mMappingView.mCursor != null) {
                    mMappingView.deleteSymbol(mMappingView.mCursor);
                }
                mCompassRadius.setVisibility(GONE);
                break;
            case "CLICK":
                for (WZRYBean.ClothingClick click : mClickList) {
                    // The first unset point becomes the new one and is placed at the screen
                    // centre, e.g. at (1170, 540) on a 2340 x 1080 screen.
                    if (click.x == 0 && click.y == 0) {
                        mMappingView.clearCursor();
                        mSelectedClick = click;
                        mClickView.setClick(click, false);
                        mClickView.moveClick(size.x / 2, size.y / 2);
                        return;
                    }
                }
                // All CLICK_COUNT points are in use.
                Toast.showToast(getContext(), R.string.string_out_of_symbol_size);
                break;
            default:
                // Any other tag is a symbol type. It is added at the screen centre only if the
                // symbol count and that type are both allowed.
                if (mMappingView.checkSymbolCount() && mMappingView.checkSymbol(control)) {
                    mSelectedClick = null;
                    mClickView.clearClick();
                    mMappingView.setCursor(control, size.x / 2, size.y / 2);
                    mMappingView.addSymbol();
                }
                break;
        }
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(getContext().getString(R.string.shared_preferences_setting), Context.MODE_PRIVATE);
    }

    private String getClickName() {
        // E.g. a game named X keeps its point list under X_clicks and its click key under
        // X_clicks_key.
        return mGameName + "_clicks";
    }

    /**
     * Shows MappingView's messages.
     */
    public static class Toast {
        public static void showToast(Context context, String text) {
            android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
        }

        public static void showToast(Context context, int resId) {
            showToast(context, context.getString(resId));
        }
    }
}
