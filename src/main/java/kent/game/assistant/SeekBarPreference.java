/*
 * A settings row that shows a seek bar and stores its position as an int in the app's settings
 * SharedPreferences under the soft mouse sensitivity key. The constructor reads the default and
 * maximum from XML attributes. onBindView loads the stored value into the bar. Each move updates
 * mValue and notifies the change listener, and releasing the bar saves the value.
 */
package kent.game.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private static final String androidns="http://schemas.android.com/apk/res/android";

	private SeekBar mSeekBar;
	public  TextView mTitleView;
	private int mDefault;
	private int mMax;
	private int mValue = 0;

	private SharedPreferences mSharedPreferences;
	private Context mContext;

	public SeekBarPreference(Context context, AttributeSet attrs) { 
		super(context,attrs); 
		mContext = context;
		mSharedPreferences = mContext.getSharedPreferences(context.getString(R.string.shared_preferences_setting), Context.MODE_PRIVATE);
		setLayoutResource(R.layout.seekbar_layout);
		// If the XML gives no defaultValue or max, the fallbacks are 10 and 20, so the bar runs
		// from 0 to 20 and starts at 10 until a value has been saved.
		mDefault = attrs.getAttributeIntValue(androidns,"defaultValue",10);
		mMax = attrs.getAttributeIntValue(androidns,"max",20);
	}

	@Override
	protected void onBindView(View view) { 
		super.onBindView(view); 
		
		mSeekBar =  view.findViewById(R.id.seekbar); 
		mSeekBar.setMax(mMax);
		// A saved value takes precedence over mDefault. The listener is attached only on the next
		// line, so restoring the value here does not go through onProgressChanged and does not
		// update mValue.
		mSeekBar.setProgress(mSharedPreferences.getInt(mContext.getString(R.string.setting_soft_mouse_sensitivity), mDefault));
		mSeekBar.setOnSeekBarChangeListener(this);
		mTitleView = view.findViewById(R.id.title_and_value); 
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) { 
		super.onSetInitialValue(restorePersistedValue, defaultValue);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
		mValue = progress;
		// This runs for every step, including programmatic ones. The result of callChangeListener
		// is ignored, so a listener that returns false does not undo the move.
		callChangeListener(Integer.valueOf(progress)); 
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {} 

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) { 
		callChangeListener(Integer.valueOf(mValue));
		// The value is saved only when the finger is lifted, not on every step; commit writes
		// synchronously.
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putInt(mContext.getString(R.string.setting_soft_mouse_sensitivity), mValue);
		editor.commit();
	} 

	public void setMax(int max) { mMax = max;} 

	public int getMax() { return mMax;} 

	/**
	 * Before the view is bound, this only sets mValue. On bind, the bar shows the stored
	 * preference rather than mValue.
	 */
	public void setProgress(int progress) { 
		mValue = progress;
		if (mSeekBar != null) {
			mSeekBar.setProgress(progress);
		}
	} 

	public int getProgress() { return mValue;} 
}
