/*
 * Draws one key as a bitmap button scaled to two-thirds of its image size, with the key's name
 * centred on it. Images are decoded once per resource id and kept in a static LruCache shared by
 * all instances. setPress swaps to the pressed image and black text. The label comes from
 * Key.getKeyDescription, split on "|" into lines sized to fit.
 */
package kent.game.assistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;

public class MapTestKeyView extends View {

    /**
     * Shared by every instance and created by the first key constructor; sizes are counted in
     * kilobytes.
     */
    private static LruCache<String, Bitmap> mMemoryCache;
    private Bitmap mBitmap;
    private byte mKey;
    private Paint mPaintBackground = new Paint();
    private int mPressColor = Color.rgb(255, 255, 255);

    public MapTestKeyView(Context context) {
        super(context);
    }

    //获取当前应用程序的内存
    public MapTestKeyView(Context context, byte key) {
        super(context);
        if (mMemoryCache == null) {
            // One-eighth of the heap limit in KB, e.g. a 256 MB limit gives 262144 KB and a 32768
            // KB cache.
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemory / 8;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // 重写此方法来衡量每张图片的大小，默认返回图片数量。
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
        mKey = key;
        mBitmap = getBitmap(R.drawable.btn_test_normal);
        // Two-thirds of the bitmap, truncated per step: a 301-px-wide image gives (int)100.33 =
        // 100, so 200 px.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams((int) (mBitmap.getWidth() * 1.0f / 3) * 2,
                (int) (mBitmap.getHeight() * 1.0f / 3) * 2);
        params.topMargin = 10;
        params.bottomMargin = 10;
        params.rightMargin = 10;
        params.leftMargin = 10;
        setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect dst = new Rect();
        int viewWidth = (int) (mBitmap.getWidth() * (1.0f / 3));
        int viewHeight = (int) (mBitmap.getHeight() * (1.0f / 3));
        dst.left = 0;
        dst.top = 0;
        dst.right = viewWidth * 2;
        dst.bottom = viewHeight * 2;
        canvas.drawBitmap(mBitmap, null, dst, mPaintBackground);
        String title = Key.getKeyDescription(getContext(), mKey, true);
        // The text centre is one-third of the bitmap size, the middle of the two-thirds area;
        // symbolWidth is that same third, so each line must fit half the drawn width.
        drawSymbolTitle(canvas, (int) (mBitmap.getWidth() * (1.0f / 3)), title, viewWidth, viewHeight);
    }

    public void setPress() {
        mBitmap = getBitmap(R.drawable.btn_test_press);
        mPressColor = Color.rgb(0, 0, 0);
        invalidate();
    }

    private Bitmap getBitmap(int id) {
        Bitmap bitmap = getBitmap(String.valueOf(id));
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the image's pixel size regardless of screen density, so the
            // sizes above follow the image file.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(getResources(), id, options);
            addBitmap(String.valueOf(id), bitmap);
        }
        return bitmap;
    }

    private void addBitmap(String key, Bitmap bitmap) {
        // Skips keys already present, keeping the first cached bitmap.
        if (getBitmap(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmap(String key) {
        return mMemoryCache.get(key);
    }

    private void drawSymbolTitle(Canvas canvas, int symbolWidth, String title, int centerX, int centerY) {
        Paint textPaint = new Paint();
        int bodyWidth = symbolWidth;
        textPaint.setAntiAlias(true);
        textPaint.setColor(mPressColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        int textSize = 0;
        String[] titles = title.split("\\|");
        for (int i = 0; i < titles.length; ++i) {
            int j;
            // Tries sizes from 30 down and stops at the first whose text width fits bodyWidth;
            // textSize keeps the smallest result across lines, so all lines share one size.
            for (j = 30; j > 0; --j) {
                textPaint.setTextSize(j);
                Rect textBound = new Rect();
                textPaint.getTextBounds(titles[i], 0, titles[i].length(), textBound);
                if (textBound.right - textBound.left <= bodyWidth) {
                    break;
                }
            }
            if (textSize == 0 || textSize > j) {
                textSize = j;
            }
        }
        textPaint.setTextSize(textSize);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        int textHeight = (int) (metrics.bottom - metrics.top);
        int padding = textHeight / 4;
        // Lines are stacked around centerY: with two lines and textHeight 40, baselines sit at
        // centerY − 20 + 10 and centerY + 20 + 10, padding being a quarter of the line height.
        int baseY = centerY - (titles.length - 1) * textHeight / 2;
        for (int i = 0; i < titles.length; ++i) {
            canvas.drawText(titles[i], centerX, baseY + i * textHeight + padding, textPaint);
        }
    }

}
