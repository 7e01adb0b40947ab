/*
 * Static helpers shared by the screens and float windows: the screen size kept in one shared
 * Point, signal strength as a fraction, the auxiliary fire key labels, a hex dump for logging, and
 * the preset key mapping scaled to this screen. Each change…Key method clears a loaded symbol's
 * key when it equals the user's mouse-mode key, then returns the same object it was given, so it
 * can wrap a symbol as it is loaded.
 */
package kent.game.assistant;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kent.game.assistant.service.float_window.MappingView;

public class Utility {
    /**
     * The full screen size, stored by WelcomeActivity.onResume and read by the float windows.
     */
    private static Point mSize = new Point();

    public static void setSize(Point point) {
        // Copies the values, so later changes to the caller's Point do not reach the stored size.
        mSize.set(point.x, point.y);
    }

    public static void getSize(Point point) {
        point.set(mSize.x, mSize.y);
    }

    public static Point getSize() {
        // Returns a copy, so callers can change it without moving the shared size.
        return new Point(mSize);
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 0 at -100 dBm or weaker, 1 at -50 dBm or stronger, linear between.
     */
    public static float parseRssiToPercentage(int rssi) {
        // Worked example: -75 dBm gives (-75 + 100) / 50 = 0.5; -40 gives 1.2, clamped to 1; -120
        // gives -0.4, clamped to 0.
        return Math.max(0f, Math.min(1f, (rssi + 100) / 50f));
    }

    /**
     * The auxiliary fire choices, keyed by the key code that picks each: E, Q, R and W, the scopes
     * on 1 to 6, and the automatic choice on 0 (key 39), which the picker shows first.
     */
    public static void initializeAuxiliaryFireString(SparseArray<String> auxiliaryFireString, String game) {
        auxiliaryFireString.put(8, "E");
        auxiliaryFireString.put(20, "Q");
        auxiliaryFireString.put(21, "R");
        auxiliaryFireString.put(26, "W");
        auxiliaryFireString.put(30, "1x");
        auxiliaryFireString.put(31, "2x");
        auxiliaryFireString.put(32, "3x");
        auxiliaryFireString.put(33, "4x");
        auxiliaryFireString.put(34, "6x");
        auxiliaryFireString.put(35, "8x");
        auxiliaryFireString.put(39, "Auto");
    }

    /**
     * Logs the bytes in hex, e.g. "TX: 45 52 41 53 45".
     */
    public static void Log(String tag, byte[] data) {
        if (data == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            // A negative byte prints as its unsigned value, e.g. -1 as FF, because the formatter
            // treats a Byte as 8 bits; trim later drops the space after the last byte.
            builder.append(String.format("%02X ", b));
        }
        Log.d(tag, builder.toString().trim());
    }

    /**
     * The preset mapping, written for a 1920 x 1080 screen and placed on this one (MappingView
     * scales the radii). One preset ships for every game; when it cannot be read there is none,
     * and the literal "" says so.
     */
    public static String getJsonForGame(Context context, String game, int slot) {
        try (InputStream is = context.getResources().openRawResource(R.raw.game_preset)) {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            // Gson reads every JSON number into these maps as a Double, which the casts below rely
            // on.
            List<Map<String, Object>> symbols = new Gson().fromJson(new String(buffer, StandardCharsets.UTF_8),
                    new TypeToken<List<Map<String, Object>>>() {}.getType());
            for (Map<String, Object> symbol : symbols) {
                // Scales from the 1920 x 1080 design to the stored size, e.g. x 960 on a 2340-wide
                // screen becomes round(960 * 2340 / 1920) = 1170, stored back as a long. If the
                // size has not been set yet, both parts are 0 and every symbol lands at the
                // origin.
                symbol.put("x", Math.round((Double) symbol.get("x") * mSize.x / 1920));
                symbol.put("y", Math.round((Double) symbol.get("y") * mSize.y / 1080));
            }
            return new Gson().toJson(symbols);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Gson builds the symbols without running their field initialisers: this sets what it leaves
     * unset.
     */
    public static void initializeSymbol(MappingView.Symbol symbol, String game) {
        if (symbol instanceof MappingView.Compass) {
            ((MappingView.Compass) symbol).button = "";
        }
    }

    /**
     * A loaded symbol on the user's mouse-mode key gives the key up.
     */
    public static MappingView.Button changeButtonKey(byte mouseModeKey, MappingView.Button button) {
        if (button.key == mouseModeKey) {
            button.key = 0;
        }
        return button;
    }

    public static MappingView.Switch changeSwitchKey(byte mouseModeKey, MappingView.Switch symbol) {
        if (symbol.key == mouseModeKey) {
            symbol.key = 0;
        }
        return symbol;
    }

    public static MappingView.Cursor changeCursorKey(byte mouseModeKey, MappingView.Cursor cursor) {
        if (cursor.key == mouseModeKey) {
            cursor.key = 0;
        }
        return cursor;
    }
}
