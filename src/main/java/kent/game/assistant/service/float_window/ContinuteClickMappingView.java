/*
 * Draws a list of screen positions as bitmap buttons over the screen, lets a caller select one,
 * drag it and hit-test touches against them, and stores the list as JSON in shared preferences.
 * load installs the list and can preselect an entry. findClick maps a touch to an entry, setClick
 * selects it, moveClick moves it with clamping, and stopDragging or clearClick end the
 * interaction. onDraw renders every entry not at (0,0) and adds guide lines for the selected entry
 * while it is dragged. Bitmaps are decoded at native pixel size and kept in an LRU cache, but are
 * drawn at a smaller size derived from the screen height.
 */
package kent.game.assistant.service.float_window;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.View;

import com.google.gson.Gson;

import java.util.List;

import kent.game.assistant.Key;
import kent.game.assistant.R;
import kent.game.assistant.Utility;

public class ContinuteClickMappingView extends View
{
	/**
	 * Parallel tables with seven entries each. drawClick indexes them by an entry's position in
	 * the list, so only list positions 0..6 can be drawn.
	 */
	public static final int[] RESID_CLOTHING_BACKGROUND_NORMAL = {R.drawable.btn_clothing_1_normal, R.drawable.btn_clothing_2_normal,
		R.drawable.btn_clothing_3_normal, R.drawable.btn_clothing_4_normal, R.drawable.btn_clothing_5_normal, R.drawable.btn_clothing_6_normal, R.drawable.btn_clothing_7_normal};
	public static final int[] RESID_CLOTHING_BACKGROUND_SELECT = {R.drawable.btn_clothing_1_press, R.drawable.btn_clothing_2_press,
		R.drawable.btn_clothing_3_press, R.drawable.btn_clothing_4_press, R.drawable.btn_clothing_5_press, R.drawable.btn_clothing_6_press, R.drawable.btn_clothing_7_press};
	public static final int[] RESID_CLOTHING_BACKGROUND_NULL = {R.drawable.btn_clothing_1_null, R.drawable.btn_clothing_2_null,
		R.drawable.btn_clothing_3_null, R.drawable.btn_clothing_4_null, R.drawable.btn_clothing_5_null, R.drawable.btn_clothing_6_null, R.drawable.btn_clothing_7_null};

	private List<WZRYBean.ClothingClick> mClickList;
	private WZRYBean.ClothingClick mClick;
	private byte mKey;
	/**
	 * Replaced in the constructor by the displayed image height.
	 */
	private int touchToleranceRange = 100;

	private Point mSize = new Point();
	private Paint mPaintBorderHover = new Paint();
	private Paint mPaintBackground = new Paint();
	private Resources mResources;
	/**
	 * Keyed by the resource ID as a decimal string; capacity and entry sizes are both in
	 * kilobytes.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Displayed size after scaling, not the bitmap's own size; the half values are the offsets
	 * from an entry's centre to its edges.
	 */
	private int mBimapWidth;
	private int mBimapHeight;
	private int mHalfBimapWidth;
	private int mHalfBimapHeight;

	public ContinuteClickMappingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Utility.getSize(mSize);
		mResources = getResources();

		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// For example, a 256 MB heap gives 262144 KB, so the cache holds up to 32768 KB.
		int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// Measured in KB to match the capacity computed from maxMemory / 1024.
				return bitmap.getByteCount() / 1024;
			}
		};

		mPaintBorderHover.setAntiAlias(true);
		mPaintBorderHover.setColor(Color.argb(127, 50, 255, 228));
		mPaintBorderHover.setStyle(Paint.Style.STROKE);
		mPaintBorderHover.setStrokeWidth(3);
		mPaintBackground.setAntiAlias(true);
		mPaintBackground.setColor(Color.argb(127, 0, 0, 0));

		// Decodes every normal and selected image up front so drawing does not decode them on
		// first use.
		for (int resID : RESID_CLOTHING_BACKGROUND_NORMAL)
			getBitmap(resID);
		for (int resID : RESID_CLOTHING_BACKGROUND_SELECT)
			getBitmap(resID);

		final float HORIZONTAL_BAR_HEIGHT = 1 / 3f;

		// Below 1080 px of height the third is scaled down proportionally. For example, at 720 px
		// the scale is 1/3 × 720/1080 = 2/9, so a 180 px wide image is drawn 40 px wide; at 1080
		// px or more it is drawn 60 px wide.
		float scale = HORIZONTAL_BAR_HEIGHT;
		if (mSize.y < 1080)
		{
			scale = scale * mSize.y / 1080f;
		}
		mBimapWidth = (int) (getBitmap(RESID_CLOTHING_BACKGROUND_NORMAL[0]).getWidth() * scale);
		mBimapHeight = (int) (getBitmap(RESID_CLOTHING_BACKGROUND_NORMAL[0]).getHeight() * scale);
		mHalfBimapWidth = mBimapWidth / 2;
		mHalfBimapHeight = mBimapHeight / 2;
		// findClick therefore accepts touches up to one image height beyond each edge of an image.
		touchToleranceRange = mBimapHeight;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (mClickList != null)
			for (int i = 0; i < mClickList.size(); i++)
			{
				WZRYBean.ClothingClick click = mClickList.get(i);
				if (click.x == 0 && click.y == 0)// 无效
				{
					continue;
				}
				// The selected entry goes through drawMovingClick, which adds guide lines before
				// the image while it is being dragged.
				if (mClick != null && mClick == click)
				{
					drawMovingClick(canvas, i);
				} else
				{
					drawClick(canvas, click, i);
				}
			}
	}

	public void setClick(WZRYBean.ClothingClick click, boolean isMoving)
	{
		// click must be non-null, because its dragging flag is written straight away.
		mClick = click;
		mClick.dragging = isMoving;
		invalidate();
	}

	/**
	 * Requires a selected click. Clamps the centre so that the whole image stays on screen. For
	 * example, with a 1920 px width and a half-width of 60, x stays within 60..1859.
	 */
	public void moveClick(int x, int y)
	{
		mClick.x = x;
		if (mClick.x - mHalfBimapWidth < 0)
		{
			mClick.x = mHalfBimapWidth;
		} else if (mClick. x + mHalfBimapWidth >= mSize.x)
		{
			mClick.x = mSize.x - 1 - mHalfBimapWidth;
		}
		mClick.y = y;
		if (mClick.y - mHalfBimapHeight < 0)
		{
			mClick.y = mHalfBimapHeight;
		} else if (mClick.y + mHalfBimapHeight >= mSize.y)
		{
			mClick.y = mSize.y - 1 - mHalfBimapHeight;
		}
		invalidate();
	}

	/**
	 * Keeps the selection and only turns off the guide lines.
	 */
	public void stopDragging()
	{
		if (mClick != null)
		{
			mClick.dragging = false;
		}
		invalidate();
	}

	public void clearClick()
	{
		mClick = null;
		invalidate();
	}

	/**
	 * Scans from the end of the list, so when areas overlap the entry drawn last, which is on top,
	 * wins. For example, with a centre x of 500, a half-width of 30 and a tolerance of 60, x
	 * matches only strictly between 410 and 590.
	 */
	public WZRYBean.ClothingClick findClick(int x, int y)
	{
		if (mClickList != null)
		{
			for (int i = mClickList.size() - 1; i >= 0; i--)
			{
				WZRYBean.ClothingClick click = mClickList.get(i);
				if (click.x == 0 && click.y == 0)// 无效
				{
					continue;
				}
				if (click.x - mHalfBimapWidth - touchToleranceRange < x && click.y - mHalfBimapHeight - touchToleranceRange < y
						&& click.x + mHalfBimapWidth + touchToleranceRange > x && click.y + mHalfBimapHeight + touchToleranceRange > y)
				{
					return click;
				}
			}
		}
		return null;
	}

	/**
	 * With position true, selectPosition must be a valid index into a non-empty list. With
	 * position false, the selection is cleared. A null list leaves the key and the selection
	 * unchanged and draws nothing.
	 */
	public void load(List<WZRYBean.ClothingClick> list, byte key, boolean position, int selectPosition)
	{
		setVisibility(INVISIBLE);
		invalidate();
		mClickList = list;
		if (mClickList != null)
		{
			mKey = key;
			if (position)
			{
				if (mClickList.size() > 0)
				{
					setClick(mClickList.get(selectPosition), false);
				}
			} else
			{
				clearClick();
			}
		}
		setVisibility(VISIBLE);
	}

	public boolean save(String pkgName)
	{
		final Context context = getContext();
		Gson gson = new Gson();
		SharedPreferences sp = context.getSharedPreferences(context.getString(R.string.shared_preferences_setting), Context.MODE_PRIVATE);
		String result = gson.toJson(mClickList);
		// Writes only when the JSON differs from what is stored under pkgName, with "" as the
		// value when nothing is stored. commit writes synchronously.
		boolean update = !result.equals(sp.getString(pkgName, ""));
		if (update)
		{
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(pkgName, result);
			editor.commit();
		}

		// The selection is dropped without a redraw. The return value tells the caller whether
		// anything was written.
		mClick = null;
		return update;
	}

	/**
	 * background is the entry's list position. The bitmap is stretched into a rectangle of the
	 * displayed size around the centre, and every entry carries the same label, taken from mKey.
	 */
	private void drawClick(Canvas canvas, WZRYBean.ClothingClick click, int background)
	{
		int x = click.x;
		int y = click.y;
		Rect rect = new Rect();
		Bitmap bitmap;
		if (mClick == click)
			bitmap = getBitmap(RESID_CLOTHING_BACKGROUND_SELECT[background]);
		else
			bitmap = getBitmap(RESID_CLOTHING_BACKGROUND_NORMAL[background]);
		rect.left = x - mHalfBimapWidth;
		rect.top = y - mHalfBimapHeight;
		rect.right = x + mHalfBimapWidth;
		rect.bottom = y + mHalfBimapHeight;
		canvas.drawBitmap(bitmap, null, rect, mPaintBackground);

		drawSymbolTitle(canvas, mBimapWidth, Key.getKeyDescription(null, mKey, false), x, y);
	}

	private void drawSymbolTitle(Canvas canvas, int maxWidth, String title, int centerX, int centerY)
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(255, 255, 255));
		paint.setTextAlign(Paint.Align.CENTER);

		// Each '|'-separated part becomes its own line. Every line starts at size 30 and shrinks
		// by 1 until it fits maxWidth.
		String[] contents = title.split("\\|");
		int fontSize = 0;
		for (int i = 0; i < contents.length; i++)
		{
			int fitFontSize = 30;
			while (fitFontSize > 0)
			{
				paint.setTextSize(fitFontSize);
				Rect rect = new Rect();
				paint.getTextBounds(contents[i], 0, contents[i].length(), rect);
				if (rect.right - rect.left > maxWidth)
				{
					fitFontSize--;
				} else
				{
					break;
				}
			}
			// Zero means no size has been chosen yet. Otherwise the smallest fitting size is kept,
			// so all lines share one size.
			if (fontSize == 0 || fontSize > fitFontSize)
			{
				fontSize = fitFontSize;
			}
		}
		paint.setTextSize(fontSize);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		int height = (int) (fontMetrics.bottom - fontMetrics.top);
		int gapY = height / 4;
		int currentY = centerY - (contents.length - 1) * height / 2;
		for (int i = 0; i < contents.length; i++)
		{
			canvas.drawText(contents[i], centerX, height * i + currentY + gapY, paint);
		}
	}

	private void drawMovingClick(Canvas canvas, int background)
	{
		// Four lines run from each side of the image out to the screen edges, through its centre,
		// to show its alignment while dragging.
		if (mClick.dragging)
		{
			canvas.drawLine(0, mClick.y, mClick.x - mHalfBimapWidth, mClick.y, mPaintBorderHover);
			canvas.drawLine(mClick.x + mHalfBimapWidth, mClick.y, mSize.x - 1, mClick.y, mPaintBorderHover);
			canvas.drawLine(mClick.x, 0, mClick.x, mClick.y - mHalfBimapHeight, mPaintBorderHover);
			canvas.drawLine(mClick.x, mClick.y + mHalfBimapHeight, mClick.x, mSize.y - 1, mPaintBorderHover);
		}
		drawClick(canvas, mClick, background);
	}

	private Bitmap getBitmap(String key)
	{
		return mMemoryCache.get(key);
	}

	private void addBitmap(String key, Bitmap bitmap)
	{
		// An existing entry is never replaced.
		if (getBitmap(key) == null)
		{
			mMemoryCache.put(key, bitmap);
		}
	}

	private Bitmap getBitmap(int resID)
	{
		Bitmap bitmap = getBitmap(String.valueOf(resID));
		if (bitmap == null)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Turns off density scaling, so the bitmap keeps the resource's pixel size and the
			// scale factor set in the constructor applies to it alone. A bitmap evicted from the
			// cache is decoded again on its next request.
			opts.inScaled = false;
			bitmap = BitmapFactory.decodeResource(mResources, resID, opts);
			addBitmap(String.valueOf(resID), bitmap);
		}
		return bitmap;
	}
}
