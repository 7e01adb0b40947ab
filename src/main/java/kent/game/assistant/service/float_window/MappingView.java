/*
 * Draws and edits a layout of on-screen key symbols and keeps their key assignments free of
 * conflicts while the user places them. The symbols are compasses, buttons, switches, cursors and
 * a mouse. They live in mSymbolList: load reads them from JSON, save writes them back to
 * SharedPreferences, and onDraw paints each one with cached bitmaps sized to the screen height. A
 * single edit target, mCursor, is created with setCursor, positioned with moveCursor, committed
 * with addSymbol and given keys with setKey, and it is painted last, on top. Nonzero keys are
 * tracked in mAllKeyList and, for most types, mKeyList so duplicates can be refused; rejections
 * are shown as toasts through a Handler message.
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
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

import kent.game.assistant.Key;
import kent.game.assistant.R;
import kent.game.assistant.Utility;

public class MappingView extends View {
	/**
	 * Base record for every placed element. type picks how it is drawn, hit-tested and keyed; x
	 * and y are its center in view pixels, and radius is the half-size of its square hit area.
	 * Gson writes the public fields to JSON in save and leaves transient fields out.
	 */
	public class Symbol {
		public String type = "";
		public int x;
		public int y;
		public int offsetX;
		public int offsetY;
		public int radius;
		public int align;

		/**
		 * Set by the setCursor methods and cleared by stopDragging; while true, drawCursor adds
		 * guide lines. It is transient, so it is never saved.
		 */
		private transient boolean dragging;
	}

	/**
	 * Single-key symbol used by load and setCursor for FIRE, SKILL, ALT, ALT2 and SWITCH. A key of
	 * 0 means none is assigned, and such a key is never added to the key lists.
	 */
	public class Switch extends Symbol {
		public byte key;
	}

	/**
	 * Four-direction pad with one key per side. A side holding 0 is unassigned, and drawCompass
	 * shows the empty button image for it.
	 */
	public class Compass extends Symbol {
		public byte left;
		public byte top;
		public byte right;
		public byte bottom;
		/**
		 * Which side currently takes key input in setKey: "", LEFT, TOP, RIGHT or BOTTOM, the same
		 * strings findCompassButton returns. setKey ignores keys while it is empty, and
		 * clearCursorButton empties it whenever the cursor changes.
		 */
		public transient String button = "";

		/**
		 * Returns points laid out like a numeric keypad around the center. Index 5 is the center,
		 * 8 is radius pixels above it, 2 below, 4 and 6 to the left and right, and 1, 3, 7 and 9
		 * the diagonal corners; index 0 stays at (0,0). With center (500,600) and radius 160,
		 * point 7 is (340,440) and point 3 is (660,760).
		 */
		public Point[] getDirectionPoints() {
			Point[] point = new Point[10];
			for (int iPoint = 0; iPoint < point.length; iPoint++) {
				point[iPoint] = new Point();
			}
			point[5].x = x;
			point[5].y = y;
			point[1] = new Point(point[5].x - radius, point[5].y + radius);
			point[2] = new Point(point[5].x, point[5].y + radius);
			point[3] = new Point(point[5].x + radius, point[5].y + radius);
			point[4] = new Point(point[5].x - radius, point[5].y);
			point[6] = new Point(point[5].x + radius, point[5].y);
			point[7] = new Point(point[5].x - radius, point[5].y - radius);
			point[8] = new Point(point[5].x, point[5].y - radius);
			point[9] = new Point(point[5].x + radius, point[5].y - radius);
			return point;
		}
	}

	/**
	 * Single-key symbol used for the BUTTON, CAR, MOUSEUP, AFON, SCROLL and SELECT types. BUTTON,
	 * CAR and MOUSEUP register their key with allKey false; AFON registers with true.
	 */
	public class Button extends Symbol {
		public transient long eventTime;
		public byte key;
	}

	/**
	 * Single-key symbol for CURSOR, CURSOR1 and CURSOR2. A CURSOR1 and a CURSOR2 holding the same
	 * key form a pair, and setKey and deleteSymbol keep the two in step.
	 */
	public class Cursor extends Symbol {
		public byte key;
		public transient long eventTime;
	}

	/**
	 * Message codes for MappingViewHandler; each one selects the toast it shows.
	 */
	private final int MSG_KEY_EXISTS = 1;
	private final int MSG_TYPE_EXISTS = 2;
	private final int MSG_RESERVED_KEY = 3;
	private final int MSG_MOUSE_WHEEL_KEY = 4;
	private final int MSG_WZRY_KEY_EXISTS = 5;

	private Resources mResources;
	/**
	 * Half-transparent cyan 3-pixel stroke for the ring of the compass being edited and for the
	 * drag guide lines.
	 */
	private Paint mPaintBorderHover;
	/**
	 * Half-transparent white stroke for compass rings that are not being edited.
	 */
	private Paint mPaintBorderNormal;
	/**
	 * Half-transparent black fill for empty-key circles. The bitmaps are drawn with this paint
	 * too, so its alpha also fades them.
	 */
	private Paint mPaintBackground;
	/**
	 * Every placed symbol in paint order: later entries are drawn over earlier ones, and
	 * findSymbol(x, y) moves a hit symbol to the end.
	 */
	private List<Symbol> mSymbolList;
	/**
	 * Screen size in pixels from Utility.getSize. It bounds cursor movement and scales drawing on
	 * screens under 1080 pixels tall.
	 */
	private Point mSize;

	/**
	 * The symbol being placed or edited, or null. It may be an element of mSymbolList or a new
	 * symbol not yet added; onDraw skips it in the list pass and paints it last.
	 */
	public Symbol mCursor;

	/**
	 * Keys added with allKey true: compass, switch-type, cursor and AFON keys. BUTTON, CAR and
	 * MOUSEUP check only this list, so they can share a key with one another but not with these
	 * types.
	 */
	private List<Byte> mKeyList;
	/**
	 * Every nonzero assigned key, duplicates included. Each addKey adds one entry and each
	 * removeKey drops one, so a key held by a cursor pair appears twice.
	 */
	private List<Byte> mAllKeyList;
	/**
	 * Keys that setKey refuses for every symbol type. They are maintained from outside through the
	 * add, remove and clear methods below, and load leaves this list untouched.
	 */
	private List<Byte> mDisallowedKeyList;
	/**
	 * A Handler built with no looper argument is bound to the looper of the thread that constructs
	 * the view, so toasts requested in setKey and addSymbol are shown later on that thread.
	 */
	private Handler mHandler;
	/**
	 * mTipkey and mSettingkey are read from preferences in load and refused by setKey as reserved
	 * keys.
	 */
	private byte mTipkey;
	private byte mSettingkey;
	/**
	 * Name of the loaded layout. It is part of the preference key and is compared in
	 * MSG_WZRY_KEY_EXISTS to choose the toast text.
	 */
	private String mGameName;

	/**
	 * Decoded drawables keyed by their resource id as text; sizes are counted in kilobytes.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Allocates state, measures the screen and decodes the bitmaps used by the draw methods up
	 * front, so onDraw usually finds them already cached.
	 */
	public MappingView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		mSize = new Point();
		mSymbolList = new ArrayList<MappingView.Symbol>();
		mPaintBorderHover = new Paint();
		mPaintBorderNormal = new Paint();
		mPaintBackground = new Paint();
		mKeyList = new ArrayList<Byte>();
		mAllKeyList = new ArrayList<Byte>();
		mDisallowedKeyList = new ArrayList<Byte>();
		mHandler = new MappingViewHandler();

		Utility.getSize(mSize);

		mResources = this.getResources();

		// Max heap in kilobytes; one eighth of it is the cache budget. A 256 MB heap gives 262144
		// KB and a 32768 KB cache.
		final int aMemoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int aCacheSize = aMemoryClass / 8;

		mMemoryCache = new LruCache<String, Bitmap>(aCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts each bitmap in kilobytes to match the budget unit. For example, a 200 x
				// 200 ARGB_8888 bitmap is 160000 bytes and counts as 156.
				return value.getByteCount() / 1024;
			}
		};

		mPaintBorderHover.setAntiAlias(true); // 設置畫筆的鋸齒效果
		// Alpha 127 of 255 makes all three paints roughly half transparent.
		mPaintBorderHover.setColor(Color.argb(127, 50, 255, 228));
		mPaintBorderHover.setStyle(Paint.Style.STROKE);
		mPaintBorderHover.setStrokeWidth(3);

		mPaintBorderNormal.setAntiAlias(true); // 設置畫筆的鋸齒效果
		mPaintBorderNormal.setColor(Color.argb(127, 255, 255, 255));
		mPaintBorderNormal.setStyle(Paint.Style.STROKE);
		mPaintBorderNormal.setStrokeWidth(3);

		mPaintBackground.setAntiAlias(true); // 設置畫筆的鋸齒效果
		mPaintBackground.setColor(Color.argb(127, 0, 0, 0));
		
		// Preload the commonly used bitmaps into the cache.
		getBitmap(R.drawable.compass_keyboard_bg);
		getBitmap(R.drawable.compass_btn_null_normal);
		getBitmap(R.drawable.compass_btn_normal);
		getBitmap(R.drawable.compass_btn_hover);
		
		getBitmap(R.drawable.btn_key_null);
		getBitmap(R.drawable.btn_key_normal);
		getBitmap(R.drawable.btn_key_press);
		getBitmap(R.drawable.btn_mouse_normal);
		getBitmap(R.drawable.btn_switch_normal);
		getBitmap(R.drawable.btn_cursor_normal);
		getBitmap(R.drawable.btn_cursor_press);
		getBitmap(R.drawable.btn_switch_press);
		getBitmap(R.drawable.btn_drive_normal);
		getBitmap(R.drawable.btn_drive_press);
		getBitmap(R.drawable.btn_mouseup_normal);
		getBitmap(R.drawable.btn_mouseup_press);
		getBitmap(R.drawable.btn_afon_normal);
		getBitmap(R.drawable.btn_afon_press);
		
		getBitmap(R.drawable.btn_skill_normal);
		getBitmap(R.drawable.btn_skill_press);
		getBitmap(R.drawable.btn_sword_normal);
		getBitmap(R.drawable.btn_sword_press);
	}

	/**
	 * Caps the layout at 54 entries. With fewer it returns true; otherwise it shows the
	 * out-of-size toast and returns false. Every list entry counts, including unplaced AFON
	 * buttons and the mouse.
	 */
	public boolean checkSymbolCount() {
		boolean resault = true;
		if (mSymbolList.size() < 54) {
			resault = true;
		} else {
			resault = false;
			SettingLayout.Toast.showToast(getContext(), getContext().getString(R.string.string_out_of_symbol_size));
		}
		return resault;
	}
	
	/**
	 * Allows at most one FIRE symbol. It returns false when a Switch of type FIRE is already
	 * listed, and true for any other type or when none is placed; load and setCursor both create
	 * FIRE as a Switch.
	 */
	public boolean checkSymbol(final String type) {
		if (type.equals("FIRE")) {
			for (int index = 0; index < mSymbolList.size(); index++) {
				final Symbol symbol = mSymbolList.get(index);
				
				if(symbol instanceof Switch && ((Switch)symbol).type.equals("FIRE")) {
					return false;
				}
						
			}
		}
		
		return true;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		for (int symbolIndex = 0; symbolIndex < mSymbolList.size(); symbolIndex++) {
			final Symbol symbol = mSymbolList.get(symbolIndex);

			// Skipping the cursor here keeps it from being drawn twice when it is also a list
			// element.
			if (mCursor == null || mCursor != symbol) {
				switch (symbol.type) {				
					case "COMPASS":
						drawCompass(canvas, symbol, mPaintBorderNormal);
						break;

					case "BUTTON":
						drawButton(canvas, symbol);
						break;
					
					case "FIRE":
						drawFire(canvas, symbol);
						break;
						
					case "SKILL":
						drawSkill(canvas, symbol);
						break;
						
					case "MOUSEUP":
						drawMouseup(canvas, symbol);
						break;
						
					case "ALT":
						drawAlt(canvas, symbol);
						break;
						
					case "ALT2":
						drawAlt2(canvas, symbol);
						break;
						
					case "CAR":
						drawDrive(canvas, symbol);
						break;
						
					case "AFON":
						// AFON buttons with a negative coordinate stay in the list unplaced. load
						// gives them no key and they are not drawn.
						if (((Button)symbol).x >= 0 && ((Button)symbol).y >= 0)
							drawAFOn(canvas, symbol);
						break;
						
					case "MOUSE":
						drawMouse(canvas, symbol);
						break;
						
					case "SWITCH":
						drawSwitch(canvas, symbol);
						break;

					case "CURSOR":
						drawCursor(canvas, symbol);
						break;
						
					case "CURSOR1":
						drawCursor(canvas, symbol);
						break;
						
					case "CURSOR2":
						// A CURSOR2 is drawn only while its partner, a CURSOR1 or CURSOR2 with the
						// same key, is the cursor; otherwise it stays hidden.
						if (mCursor != null && mCursor instanceof Cursor 
								&& ((Cursor)mCursor).key == ((Cursor)symbol).key) {
							if (mCursor.type.equals("CURSOR1")
									|| mCursor.type.equals("CURSOR2"))
								drawCursor(canvas, symbol);
						}
						break;
				}
			}
		}

		if (mCursor != null) {
			drawCursor(canvas);
		}
	}

	/**
	 * Starts placing a new symbol of the given type at (x, y) in drag mode; it is not in
	 * mSymbolList until addSymbol. A compass starts at radius 160, the mouse at 56 and the listed
	 * single-key types at 48.
	 */
	public void setCursor(final String selectSymbol, final int x, final int y) {
		// Clears the previous compass's selected side first so it stops drawing as highlighted.
		clearCursorButton();
		
		switch(selectSymbol) {
			case "COMPASS":
				mCursor = new Compass();
				mCursor.radius = 160;
				break;
				
			case "BUTTON":
				mCursor = new Button();
				mCursor.radius = 48;
				break;
				
			case "FIRE":
				mCursor = new Switch();
				mCursor.radius = 48;
				break;
				
			case "SKILL":
				mCursor = new Switch();
				mCursor.radius = 48;
				break;
				
			case "MOUSEUP":
				mCursor = new Button();
				mCursor.radius = 48;
				break;
				
			case "ALT":
			case "ALT2":
				mCursor = new Switch();
				mCursor.radius = 48;
				break;
				
			case "AFON":
				mCursor = new Button();
				mCursor.radius = 48;
				break;
				
			case "MOUSE":
				mCursor = new Symbol();
				mCursor.radius = 56;
				break;
				
			case "SWITCH":
				mCursor = new Switch();
				mCursor.radius = 48;
				break;
				
			case "CURSOR":
				mCursor = new Cursor();
				mCursor.radius = 48;
				break;
				
			case "CURSOR1":
				mCursor = new Cursor();
				mCursor.radius = 48;
				break;
				
			case "CAR":
				mCursor = new Button();
				mCursor.radius = 48;
				break;
		}

		mCursor.type = selectSymbol;
		mCursor.x = x;
		mCursor.y = y;
		mCursor.dragging = true;
		this.invalidate();
	}

	/**
	 * Makes an existing symbol, typically one returned by findSymbol(x, y), the edit target by
	 * reference. Later moves and key changes therefore act directly on the listed symbol.
	 */
	public void setCursor(final Symbol aCursor, final boolean aDragging) {
		this.clearCursorButton();
		
		mCursor = aCursor;
		mCursor.dragging = aDragging;
		this.invalidate();
	}

	/**
	 * Centers the cursor at (x, y) but clamps it so its square of half-size radius stays on
	 * screen. With width 1920 and radius 48, x 1900 becomes 1871 and x 30 becomes 48.
	 */
	public void moveCursor(final int x, final int y) {
		mCursor.x = x;
		if (mCursor.x - mCursor.radius < 0)
			mCursor.x = mCursor.radius;
		else if (mCursor.x + mCursor.radius >= mSize.x)
			mCursor.x = mSize.x - 1 - mCursor.radius;

		mCursor.y = y;
		if (mCursor.y - mCursor.radius < 0)
			mCursor.y = mCursor.radius;
		else if (mCursor.y + mCursor.radius >= mSize.y)
			mCursor.y = mSize.y - 1 - mCursor.radius;

		this.invalidate();
	}

	/**
	 * Ends drag mode so the guide lines disappear; the symbol stays selected.
	 */
	public void stopDragging() {
		if (mCursor != null)
			mCursor.dragging = false;
		this.invalidate();
	}

	/**
	 * Drops the edit target. An uncommitted new symbol is discarded, while a listed one stays in
	 * mSymbolList.
	 */
	public void clearCursor() {
		this.clearCursorButton();
		
		mCursor = null;
		this.invalidate();
	}

	/**
	 * Commits mCursor to the list and expects it to be set. COMPASS and MOUSE are single-instance:
	 * if one of that type already exists, the cursor is dropped and MSG_TYPE_EXISTS is sent. Other
	 * types are appended, and mCursor stays set.
	 */
	public void addSymbol() {
		if ((!mCursor.type.equals("COMPASS") && !mCursor.type.equals("MOUSE")) || !containType(mCursor)) {
			mSymbolList.add(mCursor);
		} else {
			mCursor = null;
			this.toastTypeExists();
		}
	}

	/**
	 * Removes a symbol and returns its keys using the same allKey flag that setKey and load used
	 * when adding them, so both key lists stay balanced. A compass or the mouse is refused with a
	 * toast before anything changes.
	 */
	public void deleteSymbol(Symbol aDeleteObject) {
		switch (aDeleteObject.type) {
			case "COMPASS":
				SettingLayout.Toast.showToast(this.getContext(), R.string.string_compass_cannot_delete);
				return;

			case "MOUSE":
				SettingLayout.Toast.showToast(this.getContext(), R.string.string_mouse_cannot_delete);
				return;
		}

		// The edit target is released first so onDraw no longer paints a removed symbol.
		if (mCursor == aDeleteObject) {
			this.clearCursor();
		}
		mSymbolList.remove(aDeleteObject);
		switch (aDeleteObject.type) {
			case "COMPASS":
				Compass aCompass = (Compass) aDeleteObject;
				this.removeKey(aCompass.left, true);
				this.removeKey(aCompass.top, true);
				this.removeKey(aCompass.right, true);
				this.removeKey(aCompass.bottom, true);
				break;

			case "BUTTON":
			case "CAR":
			case "MOUSEUP":
				Button aButton = (Button) aDeleteObject;
				this.removeKey(aButton.key, false);
				break;
			
			case "AFON":
				Button aWheelButton = (Button) aDeleteObject;
				this.removeKey(aWheelButton.key, true);
				break;
				
			case "FIRE":
			case "SKILL":
			case "ALT":
			case "ALT2":
			case "SWITCH":
				Switch aSwitch = (Switch) aDeleteObject;
				this.removeKey(aSwitch.key, true);
				break;
				
			case "CURSOR":
				Cursor aCursor = (Cursor) aDeleteObject;
				this.removeKey(aCursor.key, true);
				break;
				
			case "CURSOR1":
				Cursor aLeftCursor = (Cursor) aDeleteObject;
				this.removeKey(aLeftCursor.key, true);
				// A CURSOR1 pair holds its key twice in both lists, once per cursor. The left
				// cursor is already out of the list, so the lookup by key finds the partner, which
				// is removed together with the second copy of the key. Key 0 is skipped because it
				// would match unrelated unkeyed symbols.
				if (aLeftCursor.key != 0) {
					Symbol aRightCursor = findSymbol(aLeftCursor.key);
					mSymbolList.remove(aRightCursor);
					this.removeKey(aLeftCursor.key, true);
				}				
				break;
		}
		this.invalidate();
	}

	/**
	 * Hit-tests from the last-drawn symbol backwards so the topmost one wins. The point must lie
	 * strictly inside the square of half-size radius: center (100,100) with radius 48 accepts x
	 * and y from 53 to 147. A hit is moved to the end of the list, so it is drawn on top and found
	 * first next time. Returns null when nothing is hit.
	 */
	public Symbol findSymbol(final int x, final int y) {
		for (int symbolIndex = mSymbolList.size() - 1; symbolIndex >= 0; symbolIndex--) {
			Symbol symbol = mSymbolList.get(symbolIndex);

			switch (symbol.type) {
				default:
					if (symbol.x - symbol.radius < x && symbol.y - symbol.radius < y && symbol.x + symbol.radius > x
							&& symbol.y + symbol.radius > y) {
						mSymbolList.remove(symbolIndex);
						mSymbolList.add(symbol);
						return symbol;
					}
					break;
			}
		}

		return null;
	}
	
	/**
	 * Returns the first Cursor, Button or Switch, in list order, whose key equals key, or null if
	 * none does. Compasses and plain symbols never match. setKey and deleteSymbol use it to reach
	 * the partner of a cursor pair.
	 */
	public Symbol findSymbol(final byte key) {
		for (int symbolIndex = 0; symbolIndex < mSymbolList.size(); symbolIndex++) {
			Symbol symbol = mSymbolList.get(symbolIndex);
			if (symbol instanceof Cursor) {
				if (((Cursor)symbol).key == key) {
					return symbol;
				}
			} else if (symbol instanceof Button) {
				if (((Button)symbol).key == key) {
					return symbol;
				}
			} else if (symbol instanceof Switch) {
				if (((Switch)symbol).key == key) {
					return symbol;
				}
			}
		}

		return null;
	}

	/**
	 * Only ever enlarges the edited compass. Values of 160 or less are ignored, as is any radius
	 * that would bring the circle to or past a screen edge. At center (400,500) on a 1920x1080
	 * screen, 300 is accepted, but 450 is not because x 400 is not greater than 450.
	 */
	public void setCompassRaius(final int radius) {
		if (radius > 160 && mCursor.x > radius && mCursor.y > radius && mCursor.x + radius < mSize.x
				&& mCursor.y + radius < mSize.y) {
			mCursor.radius = radius;
			this.invalidate();
		}
	}

	/**
	 * Maps a touch point to the compass side under it, using the same rectangles drawCompass uses
	 * for its four side buttons. Sides are tested LEFT, TOP, RIGHT, BOTTOM, the first rectangle
	 * containing the point wins, and points on an edge do not count. Returns an empty string when
	 * no side is hit, after logging the point and the last rectangle tested.
	 */
	public String findCompassButton(final Compass compass, final int x, final int y) {
		// Inward shift that grows with the radius: 100 at radius 160, 200 at radius 320.
		int aOffset = 100 * compass.radius / 160;
		Rect rect = new Rect();

		// Hit areas follow the button layout of drawCompass
		final Bitmap buttonBitmap = getBitmap(R.drawable.compass_btn_null_normal);
		int buttonWidth = (int) (buttonBitmap.getWidth() * 0.5f);
		int buttonHeight = (int) (buttonBitmap.getHeight() * 0.5f);
		// Length of a button along the compass edge it sits on. At radius 160 this is (bw - 100) +
		// bw + 100 = 2 * bw, so hitSize equals bw.
		int heightWidth = (buttonWidth - 100) * compass.radius / 160 + buttonWidth + compass.radius - 60;
		int hitSize = heightWidth / 2;

		// At radius 160 the left box spans x - bw - 100 to x + bw - 100, so it is 2 * bw wide and
		// centered 100 pixels left of the compass center. Larger radii push its outer edge further
		// out by radius - 160.
		rect.left = compass.x - buttonWidth - (compass.radius + 100 - 160);
		rect.top = compass.y - hitSize;
		rect.right = compass.x + buttonWidth * compass.radius / 160 - aOffset;
		rect.bottom = compass.y + hitSize;
		if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom) {
			return "LEFT";
		}

		rect.left = compass.x - hitSize;
		rect.top = compass.y - buttonHeight - (compass.radius + 100 - 160);
		rect.right = compass.x + hitSize;
		rect.bottom = compass.y + buttonHeight * compass.radius / 160 - aOffset;
		if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom) {
			return "TOP";
		}

		rect.left = compass.x - buttonWidth * compass.radius / 160 + aOffset;
		rect.top = compass.y - hitSize;
		rect.right = compass.x + buttonWidth + (compass.radius + 100 - 160);
		rect.bottom = compass.y + hitSize;
		if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom) {
			return "RIGHT";
		}

		rect.left = compass.x - hitSize;
		rect.top = compass.y - buttonHeight * compass.radius / 160 + aOffset;
		rect.right = compass.x + hitSize;
		rect.bottom = compass.y + buttonHeight + (compass.radius + 100 - 160);
		if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom) {
			return "BOTTOM";
		}

		Log.i("AccessoryService", "[" + x + "," + y + "] - " + rect.toShortString());

		return "";
	}

	/**
	 * Assigns a key to mCursor, or to the selected side of a compass cursor. Checks run in order:
	 * reserved keys, the 75 and 78 restriction, the disallowed list, then a per-type duplicate
	 * check, and a rejection sends a toast message without assigning anything. The old key is
	 * removed before the new one is added.
	 */
	public void setKey(final byte aKey) {
		// 114, the stored setting key and the stored tip key are refused for every type, even when
		// no cursor is set.
		if (aKey == 114 || aKey == mSettingkey || aKey == mTipkey) {
			this.toastReservedKey(aKey);
			return;
		}
		
		// Keys 75 and 78 are accepted only for a BUTTON cursor; any other cursor type raises
		// MSG_MOUSE_WHEEL_KEY. With no cursor set, these keys fall through to the later checks.
		if (aKey == 75 || aKey == 78) {
			if (mCursor != null && !mCursor.type.equals("BUTTON")) {
				this.toastMouseWheelKey();
				return;
			}
		}
		
		// Keys in the disallowed (WZRY skill) key set
		if (mDisallowedKeyList.contains(aKey)) {
			this.toastWZRYKeyExists(aKey);
			return;
		}

		if (mCursor != null) {
			switch (mCursor.type) {
				case "COMPASS": {
					Compass aCompass = (Compass) mCursor;
					// With no side selected there is nothing to assign, so the key is ignored
					// without a toast.
					if (aCompass.button.equals("")) {
						break;
					}
					// Checked against every assigned key, including button keys and this compass's
					// other sides, so two compass sides never share a key.
					if (mAllKeyList.contains(aKey)) {
						this.toastKeyExists(aKey);
						break;
					}

					switch (aCompass.button) {
						case "LEFT":
							this.removeKey(aCompass.left, true);
							aCompass.left = aKey;
							break;
						case "TOP":
							this.removeKey(aCompass.top, true);
							aCompass.top = aKey;
							break;
						case "RIGHT":
							this.removeKey(aCompass.right, true);
							aCompass.right = aKey;
							break;
						case "BOTTOM":
							this.removeKey(aCompass.bottom, true);
							aCompass.bottom = aKey;
							break;
					}
					this.addKey(aKey, true);
					break;
				}

				case "BUTTON": {
					Button aButton = (Button) mCursor;
					// Button-like types check only mKeyList. A key already held by another BUTTON,
					// CAR or MOUSEUP is accepted, while one held by a compass, switch, cursor or
					// AFON is refused. Pressing the button's own current key is a net no-op.
					if (mKeyList.contains(aKey)) {
						this.toastKeyExists(aKey);
						break;
					}
					this.removeKey(aButton.key, false);
					aButton.key = aKey;
					
					this.addKey(aKey, false);
					break;
				}
				
				case "MOUSEUP": {
					Button aMouseupButton = (Button) mCursor;
					if (mKeyList.contains(aKey)) {
						this.toastKeyExists(aKey);
						break;
					}
					this.removeKey(aMouseupButton.key, false);
					aMouseupButton.key = aKey;
					this.addKey(aKey, false);
					break;
				}
				
				case "CAR": {
					Button aCarButton = (Button) mCursor;
					if (mKeyList.contains(aKey)) {
						this.toastKeyExists(aKey);
						break;
					}
					this.removeKey(aCarButton.key, false);
					aCarButton.key = aKey;
					this.addKey(aKey, false);
					break;
				}
				
				case "FIRE":
				case "SKILL":
				case "ALT":
				case "ALT2":
				case "SWITCH": {
					Switch aSwitch = (Switch) mCursor;
					// Checked against all assigned keys, so re-giving a switch its own current key
					// is refused as a duplicate.
					if (mAllKeyList.contains(aKey)) {
						this.toastKeyExists(aKey);
						break;
					}
					
					// Removing before adding keeps one list entry per holder. An old key of 0 was
					// never tracked, so nothing is removed for it.
					this.removeKey(aSwitch.key, true);
					aSwitch.key = aKey;
					this.addKey(aKey, true);
					break;
				}
				
				case "AFON": {
					Button aWheelButton = (Button) mCursor;
					if (mAllKeyList.contains(aKey)) {
						this.toastKeyExists(aKey);
						break;
					}
					
					this.removeKey(aWheelButton.key, true);
					aWheelButton.key = aKey;
					this.addKey(aKey, true);
					break;
				}
				
				case "CURSOR": {
					Cursor aCursor = (Cursor) mCursor;
					if (mAllKeyList.contains(aKey)) {
						this.toastKeyExists(aKey);
						break;
					}
					
					this.removeKey(aCursor.key, true);
					aCursor.key = aKey;
					this.addKey(aKey, true);
					break;
				}
				
				case "CURSOR1": {
					if (mAllKeyList.contains(aKey)) {
						this.toastKeyExists(aKey);
						break;
					}
					
					// The old key is read before the change because the paired CURSOR2 is found by
					// it. Giving the left cursor its new key first keeps findSymbol(aOldKey) from
					// matching the left cursor itself. Key 0 is not looked up: it would match any
					// symbol that has no key, not the partner.
					final byte aOldKey = ((Cursor)mCursor).key;
					// Left Cursor
					this.removeKey(((Cursor)mCursor).key, true);
					((Cursor)mCursor).key = aKey;
					this.addKey(aKey, true);
					
					// Right Cursor (Find or Create)
					Cursor aRightCursor = aOldKey != 0 ? (Cursor) findSymbol(aOldKey) : null;
					if (aRightCursor == null) {
						aRightCursor = new Cursor();
						aRightCursor.type = "CURSOR2";
						aRightCursor.x = mSize.x / 2;
						aRightCursor.y = mSize.y / 2;
						aRightCursor.radius = 48;
						mSymbolList.add(aRightCursor);
					}
					
					// Drops the second copy of the old key, the one the partner held. For a newly
					// created partner aOldKey is 0 and this does nothing.
					this.removeKey(aOldKey, true);
					aRightCursor.key = aKey;
					this.addKey(aKey, true);
					break;
				}
				
				case "CURSOR2": {
					if (mAllKeyList.contains(aKey)) {
						this.toastKeyExists(aKey);
						break;
					}
					
					final byte aOldKey = ((Cursor)mCursor).key;
					this.removeKey(((Cursor)mCursor).key, true);
					((Cursor)mCursor).key = aKey;
					
					this.addKey(aKey, true);
					
					// Paired cursor that still holds the old key
					Cursor aLeftCursor = (Cursor) findSymbol(aOldKey);
					
					this.removeKey(aOldKey, true);
					aLeftCursor.key = aKey;
					this.addKey(aKey, true);
					break;
				}
			}

			// Queues a redraw so the new key label appears; postInvalidate can be called from any
			// thread.
			this.postInvalidate();
		}
	}

	/**
	 * Adds a key that setKey will refuse for every type. Duplicates are kept, and each removal
	 * drops one copy.
	 */
	public void addWZRYSkillKey(final byte aKey) {
		mDisallowedKeyList.add(aKey);
	}
	
	public void removeWZRYSkillKey(final byte aKey) {
		// The cast to Byte makes List.remove(Object) remove the value rather than the entry at
		// that index.
		mDisallowedKeyList.remove((Byte) aKey);
	}
	
	public void clearWZRYSkillKey() {
		mDisallowedKeyList.clear();
	}
	
	public boolean containsKeyInWZRYSkillKeySet(final byte aKey) {
		return mDisallowedKeyList.contains(aKey);
	}
	
	/**
	 * True if any placed symbol currently holds aKey, button keys included.
	 */
	public boolean containsKeyInMappingView(final byte aKey) {
		return mAllKeyList.contains(aKey);
	}
	
	// Message
	private void toastKeyExists(final byte aKey) {
		// arg1 carries the byte key widened to int; the handler narrows it back with a byte cast.
		Message toastMessage = new Message();
		toastMessage.what = MSG_KEY_EXISTS;
		toastMessage.arg1 = aKey;

		mHandler.sendMessage(toastMessage);
	}

	private void toastTypeExists() {
		Message toastMessage = new Message();
		toastMessage.what = MSG_TYPE_EXISTS;

		mHandler.sendMessage(toastMessage);
	}

	private void toastReservedKey(final byte aKey) {
		Message toastMessage = new Message();
		toastMessage.what = MSG_RESERVED_KEY;
		toastMessage.arg1 = aKey;

		mHandler.sendMessage(toastMessage);
	}

	private void toastWZRYKeyExists(final byte aKey) {
		Message toastMessage = new Message();
		toastMessage.what = MSG_WZRY_KEY_EXISTS;
		toastMessage.arg1 = aKey;

		mHandler.sendMessage(toastMessage);
	}
	
	private void toastMouseWheelKey() {
		// No key is needed for this toast, so an empty message is enough.
		mHandler.sendEmptyMessage(MSG_MOUSE_WHEEL_KEY);
	}

	/**
	 * Serializes the whole symbol list with Gson under aFileName followed by the slot number, so
	 * "game" with slot 2 is stored as "game2". It writes and returns true only when the JSON
	 * differs from what is stored. Either way mCursor is cleared without a redraw. Transient
	 * fields such as dragging and the compass side are left out.
	 */
	public boolean save(final String aFileName, final int aSlot) {
		Context context = this.getContext();
		Gson gson = new Gson();
		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_setting), Context.MODE_PRIVATE);

		String json = gson.toJson(mSymbolList);
		if (!json.equals(preferences.getString(aFileName + aSlot, ""))) {
			SharedPreferences.Editor editPrefs = preferences.edit();
			editPrefs.putString(aFileName + aSlot, json);
			// commit writes synchronously, so the stored value is in place when save returns.
			editPrefs.commit();
			
			mCursor = null;
			
			return true;
		} else {
			mCursor = null;
			
			return false;
		}
	}

	/**
	 * Rebuilds the layout from JSON. It reads the stored preference for aFileName + aSlot unless
	 * aPreset is set, and falls back to Utility.getJsonForGame when nothing is stored. Existing
	 * symbols, both key lists and the cursor are cleared first, but the disallowed key list is
	 * kept. Each entry is added to the list, and its keys are registered with the same flag setKey
	 * uses for that type. Unknown types are skipped.
	 */
	public void load(final String aFileName, final boolean aPreset, final int aSlot) {
		mGameName = aFileName;
		boolean aPresetValue = aPreset;

		this.clearCursor();
		mSymbolList.clear();
		mAllKeyList.clear();
		mKeyList.clear();
		
		// Get mouse mode
		final Context context = this.getContext();
		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_setting), Context.MODE_PRIVATE);
		// Mouse mode defaults to 0 and is passed to the Utility change*Key helpers, whose return
		// value replaces the parsed symbol.
		final byte aMouseMode = (byte)preferences.getInt(context.getString(R.string.key_mouse_mode), 0);
		mTipkey = (byte)preferences.getInt(context.getString(R.string.key_show_tip), 0);
		mSettingkey = (byte)preferences.getInt(context.getString(R.string.key_mapping), 0);

		Gson gson = new Gson();
		String json = "";
		if (aPreset) {
			json = Utility.getJsonForGame(this.getContext(), mGameName, aSlot);
		} else {
			json = preferences.getString(mGameName + aSlot, "");
			if (json.equals("")) {
				json = Utility.getJsonForGame(this.getContext(), mGameName, aSlot);
				// Marks the fallback as preset so compass radii get the screen-height scaling
				// below.
				aPresetValue = true;
			}
		}
		
		if (json == "") {
			return;
		}

		// Parsed first as untyped maps only to read each entry's type. Each entry is then parsed
		// again from its string form into the matching class.
		List<Object> list = gson.fromJson(json, List.class);
		for (int index = 0; index < list.size(); index++) {
			Object type = ((LinkedTreeMap) list.get(index)).get("type");

			switch (type.toString()) {
				case "COMPASS": {
					Compass compass = gson.fromJson(list.get(index).toString(), Compass.class);
					Utility.initializeSymbol(compass, mGameName);

					// Scale a preset compass to the screen height
					if (aPresetValue) {
						// Preset radii assume a screen 1080 pixels tall: 160 becomes 106 on a
						// 720-pixel screen and stays 160 at 1080.
						compass.radius = compass.radius * mSize.y / 1080;
					}
					mSymbolList.add(compass);
					
					this.addKey(compass.left, true);
					this.addKey(compass.top, true);
					this.addKey(compass.right, true);
					this.addKey(compass.bottom, true);
					break;
				}
				
				case "BUTTON": {
					Button button = gson.fromJson(list.get(index).toString(), Button.class);
					Utility.initializeSymbol(button, mGameName);

					button = Utility.changeButtonKey(aMouseMode, button);
					mSymbolList.add(button);
					
					// Button-type keys go in with allKey false, matching setKey and deleteSymbol
					// for BUTTON, CAR and MOUSEUP.
					this.addKey(button.key, false);
					break;
				}
				
				case "CAR": {
					Button car = gson.fromJson(list.get(index).toString(), Button.class);
					Utility.initializeSymbol(car, mGameName);

					Button changedCar = Utility.changeButtonKey(aMouseMode, car);
					mSymbolList.add(changedCar);
					
					this.addKey(car.key, false);
					break;
				}
				
				case "MOUSEUP": {
					Button mouseup = gson.fromJson(list.get(index).toString(), Button.class);
					Utility.initializeSymbol(mouseup, mGameName);
					
					mouseup = Utility.changeButtonKey(aMouseMode, mouseup);
					mSymbolList.add(mouseup);
					
					this.addKey(mouseup.key, false);
					break;
				}
				
				case "AFON": {
					Button wheel = gson.fromJson(list.get(index).toString(), Button.class);
					// Only placed buttons get initialized and a key
					if (wheel.x >= 0 && wheel.y >= 0) {
						Utility.initializeSymbol(wheel, mGameName);
						
						wheel = Utility.changeButtonKey(aMouseMode, wheel);
						this.addKey(wheel.key, true);
					}
					// Added even when unplaced so the entry is written back by save; onDraw skips
					// drawing it.
					mSymbolList.add(wheel);
					break;
				}
				
				case "MOUSE": {
					Symbol mouse = gson.fromJson(list.get(index).toString(), Symbol.class);
					Utility.initializeSymbol(mouse, mGameName);
					
					mSymbolList.add(mouse);
					break;
				}
				
				case "FIRE":
				case "SKILL":
				case "SWITCH":
				case "ALT":
				case "ALT2": {
					Switch switchobj = gson.fromJson(list.get(index).toString(), Switch.class);
					Utility.initializeSymbol(switchobj, mGameName);
					
					switchobj = Utility.changeSwitchKey(aMouseMode, switchobj);
					mSymbolList.add(switchobj);
					
					this.addKey(switchobj.key, true);
					break;
				}
				
				case "CURSOR":
				case "CURSOR1":
				case "CURSOR2": {
					Cursor cursor = gson.fromJson(list.get(index).toString(), Cursor.class);
					Utility.initializeSymbol(cursor, mGameName);
					
					cursor = Utility.changeCursorKey(aMouseMode, cursor);
					mSymbolList.add(cursor);
					
					this.addKey(cursor.key, true);
					break;
				}
				
				// SCROLL and SELECT are kept so save writes them back, but no key is registered
				// and onDraw does not draw them. SELECT also skips Utility.initializeSymbol.
				case "SCROLL": {
					Button scroll = gson.fromJson(list.get(index).toString(), Button.class);
					Utility.initializeSymbol(scroll, mGameName);
					
					mSymbolList.add(scroll);
					break;
				}
				
				case "SELECT": {
					Button select = gson.fromJson(list.get(index).toString(), Button.class);
					mSymbolList.add(select);
					
					break;
				}
			}
		}
	}
	
	/**
	 * Key 0 means unassigned and is never tracked. Every other key goes into mAllKeyList, and
	 * allKey also puts it in mKeyList; each call must be paired with a removeKey using the same
	 * flag.
	 */
	private void addKey(final byte key, final boolean allKey) {
		if (key != 0) {
			mAllKeyList.add(key);
			if (allKey) {
				mKeyList.add(key);
			}
		}
	}
	
	/**
	 * Removes one occurrence from each list, so a key held twice, as by a cursor pair, needs two
	 * calls.
	 */
	private void removeKey(final byte key, final boolean allKey) {
		if (key != 0) {
			mAllKeyList.remove((Byte)key);
			if (allKey) {
				mKeyList.remove((Byte)key);
			}
		}
	}

	/**
	 * Draws the ring, a background image scaled with the radius, and four side buttons whose
	 * rectangles match findCompassButton. The selected side of the cursor compass uses the hover
	 * image. An unassigned side shows "?" only when selected and is otherwise an empty button
	 * without a label; assigned sides show their key description.
	 */
	private void drawCompass(final Canvas canvas, final Symbol symbol, final Paint paint) {
		int aCursorX = symbol.x;
		int aCursorY = symbol.y;
		int aCursorRadius = symbol.radius;
		int aOffset = 100 * aCursorRadius / 160;

		canvas.drawCircle(aCursorX, aCursorY, aCursorRadius, paint);

		Bitmap bitmap = getBitmap(R.drawable.compass_keyboard_bg);
		
		// Draw bg image
		int aOffsetX = (int) (aCursorRadius + bitmap.getWidth() * 0.5f - 160);
		int aOffsetY = (int) (aCursorRadius + bitmap.getHeight() * 0.5f - 160);
		Rect aBounds = new Rect();
		aBounds.left = aCursorX - aOffsetX;
		aBounds.top = aCursorY - aOffsetY;
		aBounds.right = aCursorX + aOffsetX;
		aBounds.bottom = aCursorY + aOffsetY;

		canvas.drawBitmap(bitmap, null, aBounds, paint);
		
		final Compass compass = (Compass) symbol;
		
		bitmap = getBitmap(R.drawable.compass_btn_null_normal);
		
		int buttonWidth = (int) (bitmap.getWidth() * 0.5f);
		int buttonHeight = (int) (bitmap.getHeight() * 0.5f);
		int heightWidth = (buttonWidth - 100) * aCursorRadius / 160 + buttonWidth + aCursorRadius - 60;
		int hitSize = heightWidth / 2;

		// [Left]
		aBounds.left = aCursorX - buttonWidth - (aCursorRadius + 100 - 160);
		aBounds.top = aCursorY - hitSize;
		aBounds.right = aCursorX + buttonWidth * aCursorRadius / 160 - aOffset;
		aBounds.bottom = aCursorY + hitSize;

		if (compass.left == 0) {
			// Side highlighting is shown only on the compass that is mCursor.
			if (mCursor != null && mCursor == symbol && ((Compass) symbol).button == "LEFT") {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_hover), null, aBounds, paint);
				drawSymbolTitle(canvas, hitSize, "?", aBounds.left + ((aBounds.right - aBounds.left) / 2),
						aBounds.top + ((aBounds.bottom - aBounds.top) / 2));
			} else {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_null_normal), null, aBounds, paint);
			}
		} else {
			if (mCursor != null && mCursor == symbol && ((Compass) symbol).button == "LEFT") {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_hover), null, aBounds, paint);

				drawSymbolTitle(canvas, hitSize, Key.getKeyDescription(null,  ((Compass) symbol).left, false),
						aBounds.left + ((aBounds.right - aBounds.left) / 2),
						aBounds.top + ((aBounds.bottom - aBounds.top) / 2));
			} else {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_normal), null, aBounds, paint);
				
				drawSymbolTitle(canvas, hitSize, Key.getKeyDescription(null,  ((Compass) symbol).left, false),
						aBounds.left + ((aBounds.right - aBounds.left) / 2),
						aBounds.top + ((aBounds.bottom - aBounds.top) / 2));
			}
		}

		// [TOP]
		aBounds.left = aCursorX - hitSize;
		aBounds.top = aCursorY - buttonHeight - (aCursorRadius + 100 - 160);
		aBounds.right = aCursorX + hitSize;
		aBounds.bottom = aCursorY + buttonHeight * aCursorRadius / 160 - aOffset;

		if (compass.top == 0) {
			if (mCursor != null && mCursor == symbol && ((Compass) symbol).button == "TOP") {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_hover), null, aBounds, paint);
				drawSymbolTitle(canvas, hitSize, "?", aBounds.left + ((aBounds.right - aBounds.left) / 2),
						aBounds.top + ((aBounds.bottom - aBounds.top) / 2));
			} else {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_null_normal), null, aBounds, paint);
			}
		} else {
			if (mCursor != null && mCursor == symbol && ((Compass) symbol).button == "TOP") {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_hover), null, aBounds, paint);

				drawSymbolTitle(canvas, hitSize, Key.getKeyDescription(null, ((Compass) symbol).top, false),
						aBounds.left + ((aBounds.right - aBounds.left) / 2),
						aBounds.top + ((aBounds.bottom - aBounds.top) / 2));
			} else {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_normal), null, aBounds, paint);

				drawSymbolTitle(canvas, hitSize, Key.getKeyDescription(null, ((Compass) symbol).top, false),
						aBounds.left + ((aBounds.right - aBounds.left) / 2),
						aBounds.top + ((aBounds.bottom - aBounds.top) / 2));
			}
		}

		// [RIGHT]
		aBounds.left = aCursorX - buttonWidth * aCursorRadius / 160 + aOffset;
		aBounds.top = aCursorY - hitSize;
		aBounds.right = aCursorX + buttonWidth + (aCursorRadius + 100 - 160);
		aBounds.bottom = aCursorY + hitSize;

		if (compass.right == 0) {
			if (mCursor != null && mCursor == symbol && ((Compass) symbol).button == "RIGHT") {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_hover), null, aBounds, paint);
				drawSymbolTitle(canvas, hitSize, "?", aBounds.left + ((aBounds.right - aBounds.left) / 2),
						aBounds.top + ((aBounds.bottom - aBounds.top) / 2));
			} else {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_null_normal), null, aBounds, paint);
			}
		} else {
			if (mCursor != null && mCursor == symbol && ((Compass) symbol).button == "RIGHT") {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_hover), null, aBounds, paint);

				drawSymbolTitle(canvas, hitSize, Key.getKeyDescription(null, ((Compass) symbol).right, false),
						aBounds.left + ((aBounds.right - aBounds.left) / 2),
						aBounds.top + ((aBounds.bottom - aBounds.top) / 2));
			} else {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_normal), null, aBounds, paint);

				drawSymbolTitle(canvas, hitSize, Key.getKeyDescription(null, ((Compass) symbol).right, false),
						aBounds.left + ((aBounds.right - aBounds.left) / 2),
						aBounds.top + ((aBounds.bottom - aBounds.top) / 2));
			}
		}

		// [BOTTOM]
		aBounds.left = aCursorX - hitSize;
		aBounds.top = aCursorY - buttonHeight * aCursorRadius / 160 + aOffset;
		aBounds.right = aCursorX + hitSize;
		aBounds.bottom = aCursorY + buttonHeight + (aCursorRadius + 100 - 160);

		if (compass.bottom == 0) {
			if (mCursor != null && mCursor == symbol && ((Compass) symbol).button == "BOTTOM") {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_hover), null, aBounds, paint);
				drawSymbolTitle(canvas, hitSize, "?", aBounds.left + ((aBounds.right - aBounds.left) / 2),
						aBounds.top + ((aBounds.bottom - aBounds.top) / 2));
			} else {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_null_normal), null, aBounds, paint);
			}
		} else {
			if (mCursor != null && mCursor == symbol && ((Compass) symbol).button == "BOTTOM") {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_hover), null, aBounds, paint);

				drawSymbolTitle(canvas, hitSize, Key.getKeyDescription(null, ((Compass) symbol).bottom, false),
						aBounds.left + ((aBounds.right - aBounds.left) / 2),
						aBounds.top + ((aBounds.bottom - aBounds.top) / 2));
			} else {
				canvas.drawBitmap(getBitmap(R.drawable.compass_btn_normal), null, aBounds, paint);

				drawSymbolTitle(canvas, hitSize, Key.getKeyDescription(null, ((Compass) symbol).bottom, false),
						aBounds.left + ((aBounds.right - aBounds.left) / 2),
						aBounds.top + ((aBounds.bottom - aBounds.top) / 2));
			}
		}
	}

	/**
	 * Draws a BUTTON as a bitmap centered on the symbol, with its key label. With key 0 it shows a
	 * shaded circle and the empty image, or the pressed image with "?" while it is the cursor. An
	 * assigned key uses the pressed image when selected and the normal one otherwise.
	 */
	private void drawButton(final Canvas canvas, final Symbol symbol) {
		final int aCursorX = symbol.x;
		final int aCursorY = symbol.y;
		final int aCursorRadius = symbol.radius;
		
		// Scale down on screens shorter than 1080 pixels
		float aZoom;
		
		// Half-extent factor: one third of the bitmap size at 1080 pixels or taller, scaled down
		// in proportion below that. On a 720-pixel screen it is about 0.222, so a 150-pixel image
		// is drawn 66 pixels across instead of 100.
		if (mSize.y < 1080) {
			aZoom = (float)mSize.y * 0.33333334f / 1080f;
		} else {
			aZoom = 0.33333333f;
		}
		Rect aBounds = new Rect();
		Bitmap aBitmap = null;

		final Button button = (Button) symbol;
		switch (button.key) {
			case 0:
				if (mCursor == symbol) {
					aBitmap = getBitmap(R.drawable.btn_key_press);
					drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), "?",
								aCursorX, aCursorY);
				} else {
					canvas.drawCircle(aCursorX, aCursorY, aCursorRadius, mPaintBackground);
					aBitmap = getBitmap(R.drawable.btn_key_null);
				}
				break;

			default:
				if (mCursor == button) {
					aBitmap = getBitmap(R.drawable.btn_key_press);
				} else {
					aBitmap = getBitmap(R.drawable.btn_key_normal);
				}

				break;
		}

		// The zoomed size is a half-extent, so the drawn box is twice it on each axis.
		int aOffsetX = (int) (aBitmap.getWidth() * aZoom);
		int aOffsetY = (int) (aBitmap.getHeight() * aZoom);
		
		aBounds.left = aCursorX - aOffsetX;
		aBounds.top = aCursorY - aOffsetY;
		aBounds.right = aCursorX + aOffsetX;
		aBounds.bottom = aCursorY + aOffsetY;

		canvas.drawBitmap(aBitmap, null, aBounds, mPaintBackground);

		// The label box width equals the half-extent, so the text is fitted to half the drawn
		// width.
		drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), Key.getKeyDescription(null, button.key, false),
				aCursorX, aCursorY);
	}

	/**
	 * Same layout and zoom as drawButton for a FIRE switch, using the sword images.
	 */
	private void drawFire(final Canvas canvas, final Symbol symbol) {
		final int aCursorX = symbol.x;
		final int aCursorY = symbol.y;
		final int aCursorRadius = symbol.radius;
		
		// Scale down on screens shorter than 1080 pixels
		float aZoom;
		
		if (mSize.y < 1080) {
			aZoom = (float)mSize.y * 0.33333334f / 1080f;
		} else {
			aZoom = 0.33333333f;
		}
		Rect aBounds = new Rect();
		Bitmap aBitmap = null;

		final Switch switchobj = (Switch) symbol;
		switch (switchobj.key) {
			case 0:
				if (mCursor == symbol) {
					aBitmap = getBitmap(R.drawable.btn_sword_press);
					drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), "?",
								aCursorX, aCursorY);
				} else {
					canvas.drawCircle(aCursorX, aCursorY, aCursorRadius, mPaintBackground);
					aBitmap = getBitmap(R.drawable.btn_key_null);
				}
				break;

			default:
				if (mCursor == switchobj) {
					aBitmap = getBitmap(R.drawable.btn_sword_press);
				} else {
					aBitmap = getBitmap(R.drawable.btn_sword_normal);
				}
				
				break;
		}

		int aOffsetX = (int) (aBitmap.getWidth() * aZoom);
		int aOffsetY = (int) (aBitmap.getHeight() * aZoom);

		aBounds.left = aCursorX - aOffsetX;
		aBounds.top = aCursorY - aOffsetY;
		aBounds.right = aCursorX + aOffsetX;
		aBounds.bottom = aCursorY + aOffsetY;

		canvas.drawBitmap(aBitmap, null, aBounds, mPaintBackground);

		drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), Key.getKeyDescription(null, switchobj.key, false),
				aCursorX, aCursorY);
	}
	
	/**
	 * Same layout as drawButton for a SKILL switch, using the skill images.
	 */
	private void drawSkill(final Canvas canvas, final Symbol symbol) {
		final int aCursorX = symbol.x;
		final int aCursorY = symbol.y;
		final int aCursorRadius = symbol.radius;
		
		// Scale down on screens shorter than 1080 pixels
		float aZoom;
		
		if (mSize.y < 1080) {
			aZoom = (float)mSize.y * 0.33333334f / 1080f;
		} else {
			aZoom = 0.33333333f;
		}
		Rect aBounds = new Rect();
		Bitmap aBitmap = null;

		final Switch switchobj = (Switch) symbol;
		switch (switchobj.key) {
			case 0:
				if (mCursor == symbol) {
					aBitmap = getBitmap(R.drawable.btn_skill_press);
					drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), "?",
								aCursorX, aCursorY);
				} else {
					canvas.drawCircle(aCursorX, aCursorY, aCursorRadius, mPaintBackground);
					aBitmap = getBitmap(R.drawable.btn_key_null);
				}
				break;

			default:
				if (mCursor == switchobj) {
					aBitmap = getBitmap(R.drawable.btn_skill_press);
				} else {
					aBitmap = getBitmap(R.drawable.btn_skill_normal);
				}
				
				break;
		}

		int aOffsetX = (int) (aBitmap.getWidth() * aZoom);
		int aOffsetY = (int) (aBitmap.getHeight() * aZoom);

		aBounds.left = aCursorX - aOffsetX;
		aBounds.top = aCursorY - aOffsetY;
		aBounds.right = aCursorX + aOffsetX;
		aBounds.bottom = aCursorY + aOffsetY;

		canvas.drawBitmap(aBitmap, null, aBounds, mPaintBackground);

		drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), Key.getKeyDescription(null, switchobj.key, false),
				aCursorX, aCursorY);
	}

	/**
	 * Same layout as drawButton for an ALT switch, using the alt images.
	 */
	private void drawAlt(final Canvas canvas, final Symbol symbol) {
		final int aCursorX = symbol.x;
		final int aCursorY = symbol.y;
		final int aCursorRadius = symbol.radius;
		
		// Scale down on screens shorter than 1080 pixels
		float aZoom;
		
		if (mSize.y < 1080) {
			aZoom = (float)mSize.y * 0.33333334f / 1080f;
		} else {
			aZoom = 0.33333333f;
		}
		Rect aBounds = new Rect();
		Bitmap aBitmap = null;

		final Switch switchobj = (Switch) symbol;
		switch (switchobj.key) {
			case 0:
				if (mCursor == symbol) {
					aBitmap = getBitmap(R.drawable.btn_alt_press);
					drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), "?",
								aCursorX, aCursorY);
				} else {
					canvas.drawCircle(aCursorX, aCursorY, aCursorRadius, mPaintBackground);
					aBitmap = getBitmap(R.drawable.btn_key_null);
				}
				break;

			default:
				if (mCursor == switchobj) {
					aBitmap = getBitmap(R.drawable.btn_alt_press);
				} else {
					aBitmap = getBitmap(R.drawable.btn_alt_normal);
				}
				
				break;
		}

		int aOffsetX = (int) (aBitmap.getWidth() * aZoom);
		int aOffsetY = (int) (aBitmap.getHeight() * aZoom);

		aBounds.left = aCursorX - aOffsetX;
		aBounds.top = aCursorY - aOffsetY;
		aBounds.right = aCursorX + aOffsetX;
		aBounds.bottom = aCursorY + aOffsetY;

		canvas.drawBitmap(aBitmap, null, aBounds, mPaintBackground);

		drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), Key.getKeyDescription(null, switchobj.key, false),
				aCursorX, aCursorY);
	}
	
	/**
	 * Same layout as drawButton for an ALT2 switch; it reuses the skill images.
	 */
	private void drawAlt2(final Canvas canvas, final Symbol symbol) {
		final int aCursorX = symbol.x;
		final int aCursorY = symbol.y;
		final int aCursorRadius = symbol.radius;
		
		// Scale down on screens shorter than 1080 pixels
		float aZoom;
		
		if (mSize.y < 1080) {
			aZoom = (float)mSize.y * 0.33333334f / 1080f;
		} else {
			aZoom = 0.33333333f;
		}
		Rect aBounds = new Rect();
		Bitmap aBitmap = null;

		final Switch switchobj = (Switch) symbol;
		switch (switchobj.key) {
			case 0:
				if (mCursor == symbol) {
					aBitmap = getBitmap(R.drawable.btn_skill_press);
					drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), "?",
								aCursorX, aCursorY);
				} else {
					canvas.drawCircle(aCursorX, aCursorY, aCursorRadius, mPaintBackground);
					aBitmap = getBitmap(R.drawable.btn_key_null);
				}
				break;

			default:
				if (mCursor == switchobj) {
					aBitmap = getBitmap(R.drawable.btn_skill_press);
				} else {
					aBitmap = getBitmap(R.drawable.btn_skill_normal);
				}
				
				break;
		}

		int aOffsetX = (int) (aBitmap.getWidth() * aZoom);
		int aOffsetY = (int) (aBitmap.getHeight() * aZoom);

		aBounds.left = aCursorX - aOffsetX;
		aBounds.top = aCursorY - aOffsetY;
		aBounds.right = aCursorX + aOffsetX;
		aBounds.bottom = aCursorY + aOffsetY;

		canvas.drawBitmap(aBitmap, null, aBounds, mPaintBackground);

		drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), Key.getKeyDescription(null, switchobj.key, false),
				aCursorX, aCursorY);
	}
	
	/**
	 * Same layout as drawButton for a MOUSEUP button, using the mouseup images.
	 */
	private void drawMouseup(final Canvas canvas, final Symbol symbol) {
		final int aCursorX = symbol.x;
		final int aCursorY = symbol.y;
		final int aCursorRadius = symbol.radius;
		
		// Scale down on screens shorter than 1080 pixels
		float aZoom;
		
		if (mSize.y < 1080) {
			aZoom = (float)mSize.y * 0.33333334f / 1080f;
		} else {
			aZoom = 0.33333333f;
		}
		Rect aBounds = new Rect();
		Bitmap aBitmap = null;

		final Button button = (Button) symbol;
		switch (button.key) {
			case 0:
				if (mCursor == symbol) {
					aBitmap = getBitmap(R.drawable.btn_mouseup_press);
					drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), "?",
								aCursorX, aCursorY);
				} else {
					canvas.drawCircle(aCursorX, aCursorY, aCursorRadius, mPaintBackground);
					aBitmap = getBitmap(R.drawable.btn_key_null);
				}
				break;

			default:
				if (mCursor == button) {
					aBitmap = getBitmap(R.drawable.btn_mouseup_press);
				} else {
					aBitmap = getBitmap(R.drawable.btn_mouseup_normal);
				}
				
				break;
		}

		int aOffsetX = (int) (aBitmap.getWidth() * aZoom);
		int aOffsetY = (int) (aBitmap.getHeight() * aZoom);

		aBounds.left = aCursorX - aOffsetX;
		aBounds.top = aCursorY - aOffsetY;
		aBounds.right = aCursorX + aOffsetX;
		aBounds.bottom = aCursorY + aOffsetY;

		canvas.drawBitmap(aBitmap, null, aBounds, mPaintBackground);

		drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), Key.getKeyDescription(null, button.key, false),
				aCursorX, aCursorY);
	}
	
	/**
	 * Draws a shaded circle and the mouse image with no label, since the mouse holds no key.
	 */
	private void drawMouse(final Canvas canvas, final Symbol symbol) {
		final int aCursorX = symbol.x;
		final int aCursorY = symbol.y;
		int aCursorRadius = symbol.radius;
		
		// Scale down on screens shorter than 1080 pixels
		float aZoom;
		
		if (mSize.y < 1080) {
			aZoom = (float)mSize.y * 0.33333334f / 1080f;
			// Unlike the other draw methods, this also scales the circle radius: 56 becomes 37 on
			// a 720-pixel-tall screen.
			aCursorRadius = aCursorRadius * mSize.y / 1080;
		} else {
			aZoom = 0.33333333f;
		}
		Rect aBounds = new Rect();
		Bitmap aBitmap = null;

		aBitmap = getBitmap(R.drawable.btn_mouse_normal);
		canvas.drawCircle(aCursorX, aCursorY, aCursorRadius, mPaintBackground);

		int aOffsetX = (int) (aBitmap.getWidth() * aZoom);
		int aOffsetY = (int) (aBitmap.getHeight() * aZoom);

		aBounds.left = aCursorX - aOffsetX;
		aBounds.top = aCursorY - aOffsetY;
		aBounds.right = aCursorX + aOffsetX;
		aBounds.bottom = aCursorY + aOffsetY;

		canvas.drawBitmap(aBitmap, null, aBounds, mPaintBackground);
	}
	
	/**
	 * Same layout as drawButton for a SWITCH, using the switch images.
	 */
	private void drawSwitch(final Canvas canvas, final Symbol symbol) {
		final int aCursorX = symbol.x;
		final int aCursorY = symbol.y;
		final int aCursorRadius = symbol.radius;
		
		// Scale down on screens shorter than 1080 pixels
		float aZoom;
		
		if (mSize.y < 1080) {
			aZoom = (float)mSize.y * 0.33333334f / 1080f;
		} else {
			aZoom = 0.33333333f;
		}
		Rect aBounds = new Rect();
		Bitmap aBitmap = null;

		final Switch switchobj = (Switch) symbol;
		switch (switchobj.key) {
			case 0:
				if (mCursor == symbol) {
					aBitmap = getBitmap(R.drawable.btn_switch_press);
					drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), "?",
								aCursorX, aCursorY);
				} else {
					canvas.drawCircle(aCursorX, aCursorY, aCursorRadius, mPaintBackground);
					aBitmap = getBitmap(R.drawable.btn_key_null);
				}
				break;

			default:
				if (mCursor == switchobj) {
					aBitmap = getBitmap(R.drawable.btn_switch_press);
				} else {
					aBitmap = getBitmap(R.drawable.btn_switch_normal);
				}
				
				break;
		}

		int aOffsetX = (int) (aBitmap.getWidth() * aZoom);
		int aOffsetY = (int) (aBitmap.getHeight() * aZoom);

		aBounds.left = aCursorX - aOffsetX;
		aBounds.top = aCursorY - aOffsetY;
		aBounds.right = aCursorX + aOffsetX;
		aBounds.bottom = aCursorY + aOffsetY;

		canvas.drawBitmap(aBitmap, null, aBounds, mPaintBackground);

		drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), Key.getKeyDescription(null, switchobj.key, false),
				aCursorX, aCursorY);
	}
	
	/**
	 * Same layout as drawButton for CURSOR, CURSOR1 and CURSOR2, using the cursor images.
	 */
	private void drawCursor(final Canvas canvas, final Symbol symbol) {
		final int aCursorX = symbol.x;
		final int aCursorY = symbol.y;
		final int aCursorRadius = symbol.radius;
		
		// Scale down on screens shorter than 1080 pixels
		float aZoom;
		
		if (mSize.y < 1080) {
			aZoom = (float)mSize.y * 0.33333334f / 1080f;
		} else {
			aZoom = 0.33333333f;
		}
		Rect aBounds = new Rect();
		Bitmap aBitmap = null;

		final Cursor cursor = (Cursor) symbol;
		switch (cursor.key) {
			case 0:
				if (mCursor == symbol) {
					aBitmap = getBitmap(R.drawable.btn_cursor_press);
					drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), "?",
								aCursorX, aCursorY);
				} else {
					canvas.drawCircle(aCursorX, aCursorY, aCursorRadius, mPaintBackground);
					aBitmap = getBitmap(R.drawable.btn_key_null);
				}
				break;

			default:
				if (mCursor == cursor) {
					aBitmap = getBitmap(R.drawable.btn_cursor_press);
				} else {
					aBitmap = getBitmap(R.drawable.btn_cursor_normal);
				}
				
				break;
		}

		int aOffsetX = (int) (aBitmap.getWidth() * aZoom);
		int aOffsetY = (int) (aBitmap.getHeight() * aZoom);

		aBounds.left = aCursorX - aOffsetX;
		aBounds.top = aCursorY - aOffsetY;
		aBounds.right = aCursorX + aOffsetX;
		aBounds.bottom = aCursorY + aOffsetY;

		canvas.drawBitmap(aBitmap, null, aBounds, mPaintBackground);

		drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), Key.getKeyDescription(null, cursor.key, false),
				aCursorX, aCursorY);
	}
	
	/**
	 * Same layout as drawButton for a CAR button, using the drive images.
	 */
	private void drawDrive(final Canvas canvas, final Symbol symbol) {
		final int aCursorX = symbol.x;
		final int aCursorY = symbol.y;
		final int aCursorRadius = symbol.radius;
		
		// Scale down on screens shorter than 1080 pixels
		float aZoom;
		
		if (mSize.y < 1080) {
			aZoom = (float)mSize.y * 0.33333334f / 1080f;
		} else {
			aZoom = 0.33333333f;
		}
		Rect aBounds = new Rect();
		Bitmap aBitmap = null;

		final Button button = (Button) symbol;
		switch (button.key) {
			case 0:
				if (mCursor == symbol) {
					aBitmap = getBitmap(R.drawable.btn_drive_press);
					drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), "?",
								aCursorX, aCursorY);
				} else {
					canvas.drawCircle(aCursorX, aCursorY, aCursorRadius, mPaintBackground);
					aBitmap = getBitmap(R.drawable.btn_key_null);
				}
				break;

			default:
				if (mCursor == button) {
					aBitmap = getBitmap(R.drawable.btn_drive_press);
				} else {
					aBitmap = getBitmap(R.drawable.btn_drive_normal);
				}
				
				break;
		}

		int aOffsetX = (int) (aBitmap.getWidth() * aZoom);
		int aOffsetY = (int) (aBitmap.getHeight() * aZoom);

		aBounds.left = aCursorX - aOffsetX;
		aBounds.top = aCursorY - aOffsetY;
		aBounds.right = aCursorX + aOffsetX;
		aBounds.bottom = aCursorY + aOffsetY;

		canvas.drawBitmap(aBitmap, null, aBounds, mPaintBackground);

		drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), Key.getKeyDescription(null, button.key, false),
				aCursorX, aCursorY);
	}
	
	/**
	 * Same layout as drawButton for an AFON button, using the afon images.
	 */
	private void drawAFOn(final Canvas canvas, final Symbol symbol) {
		final int aCursorX = symbol.x;
		final int aCursorY = symbol.y;
		final int aCursorRadius = symbol.radius;
		
		// Scale down on screens shorter than 1080 pixels
		float aZoom;
		
		if (mSize.y < 1080) {
			aZoom = (float)mSize.y * 0.33333334f / 1080f;
		} else {
			aZoom = 0.33333333f;
		}
		Rect aBounds = new Rect();
		Bitmap aBitmap = null;

		final Button button = (Button) symbol;
		switch (button.key) {
			case 0:
				if (mCursor == symbol) {
					aBitmap = getBitmap(R.drawable.btn_afon_press);
					drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), "?",
								aCursorX, aCursorY);
				} else {
					canvas.drawCircle(aCursorX, aCursorY, aCursorRadius, mPaintBackground);
					aBitmap = getBitmap(R.drawable.btn_key_null);
				}
				break;

			default:
				if (mCursor == button) {
					aBitmap = getBitmap(R.drawable.btn_afon_press);
				} else {
					aBitmap = getBitmap(R.drawable.btn_afon_normal);
				}
				
				break;
		}

		int aOffsetX = (int) (aBitmap.getWidth() * aZoom);
		int aOffsetY = (int) (aBitmap.getHeight() * aZoom);

		aBounds.left = aCursorX - aOffsetX;
		aBounds.top = aCursorY - aOffsetY;
		aBounds.right = aCursorX + aOffsetX;
		aBounds.bottom = aCursorY + aOffsetY;

		canvas.drawBitmap(aBitmap, null, aBounds, mPaintBackground);

		drawSymbolTitle(canvas, (int) (aBitmap.getWidth() * aZoom), Key.getKeyDescription(null, button.key, false),
				aCursorX, aCursorY);
	}

	/**
	 * Draws text centered on (x, y), with '|' separating lines. A single font size, at most 30, is
	 * used for all lines: the smallest among each line's largest size that fits boxWidth.
	 */
	private void drawSymbolTitle(final Canvas canvas, final int boxWidth, final String text, final int x, final int y) {
		Paint aPaint = new Paint();
		aPaint.setAntiAlias(true); // Set anti-aliased effect
		aPaint.setColor(Color.rgb(255, 255, 255));
		aPaint.setTextAlign(Paint.Align.CENTER); // Center text
		int aFontSize = 0;
		String[] aTexts = text.split("\\|");

		// Use the smallest size at which every line fits the box width
		for (int aTextIndex = 0; aTextIndex < aTexts.length; aTextIndex++) {
			int fontSize;
			// Searches downward from 30 and stops at the first size whose measured width fits; if
			// none fits, the loop ends at 0.
			for (fontSize = 30; fontSize > 0; fontSize--) {
				aPaint.setTextSize(fontSize);
	
				Rect bounds = new Rect();
				aPaint.getTextBounds(aTexts[aTextIndex], 0, aTexts[aTextIndex].length(), bounds);
				
				if (bounds.right - bounds.left <= boxWidth) {
					break;
				}
			}
			
			if (aFontSize == 0 || aFontSize > fontSize) {
				aFontSize = fontSize;
			}
		}

		aPaint.setTextSize(aFontSize);
		
		Paint.FontMetrics fontMetrics = aPaint.getFontMetrics();
		int aHeight = (int) (fontMetrics.bottom - fontMetrics.top);
		int addDrawingHeight = aHeight / 4;
		
		// Centers the block of lines on y. With two lines of height 40, the baselines fall at y -
		// 10 and y + 30, because the added quarter height shifts every baseline down by 10.
		int aMultiTextHeight = y - aHeight * (aTexts.length - 1) / 2;
		for (int aTextIndex = 0; aTextIndex < aTexts.length; aTextIndex++) {
			canvas.drawText(aTexts[aTextIndex], x, aMultiTextHeight + (aHeight * aTextIndex) + addDrawingHeight, aPaint);
		}
	}

	/**
	 * Paints mCursor over everything else, using the hover paint for a compass ring, and adds
	 * guide lines while dragging.
	 */
	private void drawCursor(final Canvas canvas) {
		// Draw guide lines while dragging
		if (mCursor.dragging) {
			// Four segments run from each screen edge to the cursor's square, leaving a gap of
			// radius around its center. At (500,300) with radius 48, the horizontal ones end at x
			// 452 and resume at x 548.
			canvas.drawLine(0, mCursor.y, (mCursor.x - mCursor.radius), mCursor.y, mPaintBorderHover);
			canvas.drawLine((mCursor.x + mCursor.radius), mCursor.y, mSize.x - 1, mCursor.y, mPaintBorderHover);

			canvas.drawLine(mCursor.x, 0, mCursor.x, (mCursor.y - mCursor.radius), mPaintBorderHover);
			canvas.drawLine(mCursor.x, (mCursor.y + mCursor.radius), mCursor.x, mSize.y - 1, mPaintBorderHover);
		}

		// Draw cursor
		switch (mCursor.type) {
			case "COMPASS":
				drawCompass(canvas, mCursor, mPaintBorderHover);
				break;

			case "BUTTON":
				drawButton(canvas, mCursor);
				break;
			
			case "AFON":
				drawAFOn(canvas, mCursor);
				break;
				
			case "MOUSE":
				drawMouse(canvas, mCursor);
				break;
				
			case "CURSOR":
				drawCursor(canvas, mCursor);
				break;
				
			case "CURSOR1":
				drawCursor(canvas, mCursor);
				break;
				
			case "CURSOR2":
				drawCursor(canvas, mCursor);
				break;
				
			case "SWITCH":
				drawSwitch(canvas, mCursor);
				break;
				
			case "FIRE":
				drawFire(canvas, mCursor);
				break;
				
			case "SKILL":
				drawSkill(canvas, mCursor);
				break;
				
			case "ALT":
				drawAlt(canvas, mCursor);
				break;
				
			case "ALT2":
				drawAlt2(canvas, mCursor);
				break;
				
			case "MOUSEUP":
				drawMouseup(canvas, mCursor);
				break;
				
			case "CAR":
				drawDrive(canvas, mCursor);
				break;
		}
	}
	
	/**
	 * Called before the cursor changes, so a compass that stops being edited loses its selected
	 * side and no longer draws a hover button.
	 */
	private void clearCursorButton() {
		if (mCursor != null && mCursor.type.equals("COMPASS")) {
			((Compass) mCursor).button = "";
		}
	}
	
	/**
	 * String-key cache lookup; returns null when the bitmap was never loaded or has been evicted.
	 */
	private Bitmap getBitmap(String key) {
		return mMemoryCache.get(key);
	}
	
	/**
	 * Keeps a bitmap already cached under the key rather than replacing it.
	 */
	private void addBitmap(String key, Bitmap bitmap) {
		if (getBitmap(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}
	
	/**
	 * Loads a drawable through the cache, keyed by its resource id as text. inScaled false skips
	 * density scaling, so drawing sizes come from the image's own pixel size on every device. An
	 * evicted drawable is decoded again on its next use.
	 */
	private Bitmap getBitmap(final int resId) {
		final String key = String.valueOf(resId);
		Bitmap bitmap = getBitmap(key);
		if (bitmap == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			bitmap = BitmapFactory.decodeResource(mResources, resId, options);
			addBitmap(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * Shows the toasts requested by the toast helpers. Keys are rendered with
	 * Key.getKeyDescription, with '|' replaced by a space because '|' marks line breaks only in
	 * drawn labels.
	 */
	private class MappingViewHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_KEY_EXISTS:
								
					// mCursor is read when the message is handled, not when it was sent; BUTTON,
					// CAR and MOUSEUP get their own wording.
					switch (mCursor.type) {
						case "BUTTON":
						case "CAR":
						case "MOUSEUP":
							SettingLayout.Toast.showToast(getContext(), getContext().getString(R.string.string_key_exists_for_button_and_car,
									Key.getKeyDescription(null, (byte)msg.arg1, false).replace('|', ' ')));
							break;
							
						default:
							SettingLayout.Toast.showToast(getContext(), getContext().getString(R.string.string_key_exists) + ": "
								+ Key.getKeyDescription(null, (byte)msg.arg1, false).replace('|', ' '));
							break;
					}
					
					break;
					
				case MSG_TYPE_EXISTS:
					SettingLayout.Toast.showToast(getContext(), getContext().getString(R.string.string_type_exists));
					break;
					
				case MSG_RESERVED_KEY:
					SettingLayout.Toast.showToast(getContext(), Key.getKeyDescription(null, (byte) msg.arg1, false).replace('|', ' ')
							+ getContext().getString(R.string.string_reserved_key));
					break;

				case MSG_WZRY_KEY_EXISTS:
					// Chooses between two string resources by comparing mGameName with one fixed
					// name.
					if (mGameName.equals("\u738b\u8005\u8363\u8000")) {
						SettingLayout.Toast.showToast(getContext(), getContext().getString(R.string.string_wzry_key_exists,
								Key.getKeyDescription(null, (byte) msg.arg1, false).replace('|', ' ')));
					} else {
						SettingLayout.Toast.showToast(getContext(), getContext().getString(R.string.string_continute_click_key_exists,
								Key.getKeyDescription(null, (byte) msg.arg1, false).replace('|', ' ')));
					}
					break;
					
				case MSG_MOUSE_WHEEL_KEY:
					SettingLayout.Toast.showToast(getContext(), getContext().getString(R.string.string_type_limits_for_mouse_wheel));
					break;

				default:
					super.handleMessage(msg);
					break;
			}
		}
	}

	/**
	 * True if any listed symbol has the same type string; addSymbol uses it to keep COMPASS and
	 * MOUSE unique.
	 */
	private boolean containType(final Symbol symbol) {
		for (int index = 0; index < mSymbolList.size(); index++) {
			if (mSymbolList.get(index).type.equals(symbol.type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same test as containsKeyInMappingView: whether any symbol holds aKey, button keys included.
	 */
	protected boolean containKey(final byte aKey) {
		return mAllKeyList.contains(aKey);
	}
}
