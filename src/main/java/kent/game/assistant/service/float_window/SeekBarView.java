/*
 * A compound control that inflates a title, a seek bar, a numeric readout and minus and plus
 * buttons. It keeps the readout and the buttons' enabled state in step with the progress, and
 * disables each button at its limit. The listener hears a new value only when a drag ends or a
 * button is tapped, never on each step of a drag.
 */
package kent.game.assistant.service.float_window;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import kent.game.assistant.R;

public class SeekBarView extends ConstraintLayout
{
	private TextView mTitle;
	private SeekBar mSeekBar;
	private TextView mPercentage;
	private Button mSubtract;
	private Button mAdd;
	private OnValueChangeListener mOnValueChangeListener;

	public SeekBarView(Context context)
	{
		this(context, null);
	}

	public SeekBarView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SeekBarView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		// With this view as root, the children are attached to it and inflate returns this view,
		// so the lookups below search it.
		View layout = LayoutInflater.from(context).inflate(R.layout.seekbar_view, this);
		mTitle = layout.findViewById(R.id.Title);
		mSeekBar = layout.findViewById(R.id.SeekBar);
		mPercentage = layout.findViewById(R.id.Percentage);
		mSubtract = layout.findViewById(R.id.Subtract);
		mAdd = layout.findViewById(R.id.Add);

		setupAddAndSubtract();
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// Holds the latest value, so onStopTrackingTouch can report the value where the drag
			// ended.
			int progress;

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				this.progress = progress;

				mPercentage.setText(String.valueOf(progress));

				// Each button is disabled only at its limit, so it is enabled again as soon as the
				// value moves away.
				if (progress == 0)
				{
					mSubtract.setEnabled(false);
				} else
				{
					mSubtract.setEnabled(true);
				}
				if (progress == mSeekBar.getMax())
				{
					mAdd.setEnabled(false);
				} else
				{
					mAdd.setEnabled(true);
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Reports once, at the end of a drag, rather than on every intermediate value.
				if (mOnValueChangeListener != null)
				{
					mOnValueChangeListener.onValueChange(SeekBarView.this, progress);
				}
			}
		});
	}

	public void setupAddAndSubtract()
	{
		OnClickListener listener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
				case R.id.Add:
					// setProgress clamps to 0..max and, when the value changes, calls
					// onProgressChanged, which also updates the readout and both buttons.
					mSeekBar.setProgress(mSeekBar.getProgress() + 1);
					break;

				case R.id.Subtract:
					mSeekBar.setProgress(mSeekBar.getProgress() - 1);
					break;
				}
				mPercentage.setText(String.valueOf(mSeekBar.getProgress()));
				if (mOnValueChangeListener != null)
				{
					mOnValueChangeListener.onValueChange(SeekBarView.this, mSeekBar.getProgress());
				}

				// Only disables. Enabling again is left to onProgressChanged.
				if (mSeekBar.getProgress() == 0)
				{
					mSubtract.setEnabled(false);
				}
				if (mSeekBar.getProgress() == mSeekBar.getMax())
				{
					mAdd.setEnabled(false);
				}
			}
		};
		mSubtract.setOnClickListener(listener);
		mAdd.setOnClickListener(listener);
	}

	public void reduceTheWidth()
	{
		ViewGroup.LayoutParams params = mSeekBar.getLayoutParams();
		// Only the bar is narrowed; the title and buttons keep their layout.
		params.width = getContext().getResources().getDimensionPixelSize(R.dimen.reduce_seekbar_width);
		mSeekBar.setLayoutParams(params);
	}

	public void setMax(int max)
	{
		mSeekBar.setMax(max);
	}

	public void setTitle(String title)
	{
		mTitle.setText(title);
	}

	public void setProgress(int progress)
	{
		// A change here updates the readout and buttons through onProgressChanged but does not
		// call the listener.
		mSeekBar.setProgress(progress);
	}

	public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener)
	{
		mOnValueChangeListener = onValueChangeListener;
	}

	/**
	 * Receives the view that changed, so one listener can serve several bars.
	 */
	interface OnValueChangeListener
	{
		void onValueChange(SeekBarView seekBarView, int value);
	}
}
