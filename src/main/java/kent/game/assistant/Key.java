/*
 * Turns byte key codes into display names. A lazily built map holds key, modifier and mouse
 * entries; getKeyDescription returns a name and can localise the left, right and middle mouse
 * names through string resources. getKeyCombinationDescription returns fixed "Fn +" labels for a
 * few codes before falling back to the map. A "|" inside a name marks a line break, which
 * MapTestKeyView splits on when drawing. Unknown codes give the empty string in both methods.
 */
package kent.game.assistant;

import android.content.Context;

import java.util.HashMap;

public class Key {
    /**
     * Built on first use by either lookup method; Byte keys match because lookups autobox the byte
     * argument.
     */
    private static HashMap<Byte, String> KeyMap;

    /**
     * Mouse codes are MOUSE_MASK plus one bit per button. Not final, so initializeKeyMap uses
     * whatever value it holds at the first lookup.
     */
    public static byte MOUSE_MASK = (byte) 0x80;
    /**
     * Modifier entries are 0x70 with one low bit set: 0x71 CTRL, 0x72 SHIFT, 0x74 ALT, 0x78 WIN.
     */
    public static byte SPECIAL_KEY_MASK = 0x70;

    private static void initializeKeyMap() {
        KeyMap = new HashMap<Byte, String>();
        KeyMap.put((byte) 0x04, "A");
        KeyMap.put((byte) 0x05, "B");
        KeyMap.put((byte) 0x06, "C");
        KeyMap.put((byte) 0x07, "D");
        KeyMap.put((byte) 0x08, "E");
        KeyMap.put((byte) 0x09, "F");
        KeyMap.put((byte) 0x0A, "G");
        KeyMap.put((byte) 0x0B, "H");
        KeyMap.put((byte) 0x0C, "I");
        KeyMap.put((byte) 0x0D, "J");
        KeyMap.put((byte) 0x0E, "K");
        KeyMap.put((byte) 0x0F, "L");
        KeyMap.put((byte) 0x10, "M");
        KeyMap.put((byte) 0x11, "N");
        KeyMap.put((byte) 0x12, "O");
        KeyMap.put((byte) 0x13, "P");
        KeyMap.put((byte) 0x14, "Q");
        KeyMap.put((byte) 0x15, "R");
        KeyMap.put((byte) 0x16, "S");
        KeyMap.put((byte) 0x17, "T");
        KeyMap.put((byte) 0x18, "U");
        KeyMap.put((byte) 0x19, "V");
        KeyMap.put((byte) 0x1A, "W");
        KeyMap.put((byte) 0x1B, "X");
        KeyMap.put((byte) 0x1C, "Y");
        KeyMap.put((byte) 0x1D, "Z");
        KeyMap.put((byte) 0x1E, "1");
        KeyMap.put((byte) 0x1F, "2");
        KeyMap.put((byte) 0x20, "3");
        KeyMap.put((byte) 0x21, "4");
        KeyMap.put((byte) 0x22, "5");
        KeyMap.put((byte) 0x23, "6");
        KeyMap.put((byte) 0x24, "7");
        KeyMap.put((byte) 0x25, "8");
        KeyMap.put((byte) 0x26, "9");
        KeyMap.put((byte) 0x27, "0");
        KeyMap.put((byte) 0x28, "Return");
        KeyMap.put((byte) 0x29, "Escape");
        KeyMap.put((byte) 0x2A, "Backspace");
        KeyMap.put((byte) 0x2B, "Tab");
        KeyMap.put((byte) 0x2C, "Space");
        KeyMap.put((byte) 0x2D, "-");
        KeyMap.put((byte) 0x2E, "=");
        KeyMap.put((byte) 0x2F, "[");
        KeyMap.put((byte) 0x30, "]");
        KeyMap.put((byte) 0x31, "\\");
        KeyMap.put((byte) 0x32, "Europe|1");
        KeyMap.put((byte) 0x33, ";");
        KeyMap.put((byte) 0x34, "'");
        KeyMap.put((byte) 0x35, "~");
        KeyMap.put((byte) 0x36, ",");
        KeyMap.put((byte) 0x37, ".");
        KeyMap.put((byte) 0x38, "/");
        KeyMap.put((byte) 0x39, "Caps|Lock");
        KeyMap.put((byte) 0x3A, "F1");
        KeyMap.put((byte) 0x3B, "F2");
        KeyMap.put((byte) 0x3C, "F3");
        KeyMap.put((byte) 0x3D, "F4");
        KeyMap.put((byte) 0x3E, "F5");
        KeyMap.put((byte) 0x3F, "F6");
        KeyMap.put((byte) 0x40, "F7");
        KeyMap.put((byte) 0x41, "F8");
        KeyMap.put((byte) 0x42, "F9");
        KeyMap.put((byte) 0x43, "F10");
        KeyMap.put((byte) 0x44, "F11");
        KeyMap.put((byte) 0x45, "F12");
        KeyMap.put((byte) 0x46, "Print|Screen");
        KeyMap.put((byte) 0x47, "Scroll|Lock");
        KeyMap.put((byte) 0x48, "Pause|Break");
        KeyMap.put((byte) 0x49, "Insert");
        KeyMap.put((byte) 0x4A, "Home");
        KeyMap.put((byte) 0x4B, "Page|Up");
        KeyMap.put((byte) 0x4C, "Delete");
        KeyMap.put((byte) 0x4D, "End");
        KeyMap.put((byte) 0x4E, "Page|Down");
        KeyMap.put((byte) 0x4F, "Right|Arrow");
        KeyMap.put((byte) 0x50, "Left|Arrow");
        KeyMap.put((byte) 0x51, "Down|Arrow");
        KeyMap.put((byte) 0x52, "Up|Arrow");
        KeyMap.put((byte) 0x53, "Num|Lock");
        KeyMap.put((byte) 0x54, "Keypad|/");
        KeyMap.put((byte) 0x55, "Keypad|*");
        KeyMap.put((byte) 0x56, "Keypad|-");
        KeyMap.put((byte) 0x57, "Keypad|+");
        KeyMap.put((byte) 0x58, "Keypad|Enter");
        KeyMap.put((byte) 0x59, "Keypad|1");
        KeyMap.put((byte) 0x5A, "Keypad|2");
        KeyMap.put((byte) 0x5B, "Keypad|3");
        KeyMap.put((byte) 0x5C, "Keypad|4");
        KeyMap.put((byte) 0x5D, "Keypad|5");
        KeyMap.put((byte) 0x5E, "Keypad|6");
        KeyMap.put((byte) 0x5F, "Keypad|7");
        KeyMap.put((byte) 0x60, "Keypad|8");
        KeyMap.put((byte) 0x61, "Keypad|9");
        KeyMap.put((byte) 0x62, "Keypad|0");
        KeyMap.put((byte) 0x63, "Keypad|.");
        KeyMap.put((byte) 0x64, "Europe|2");
        KeyMap.put((byte) 0x65, "APP");
        KeyMap.put((byte) 0x66, "Keyboard|Power");
        KeyMap.put((byte) 0x67, "Keypad|=");
        KeyMap.put((byte) 0x71, "CTRL");
        KeyMap.put((byte) 0x72, "SHIFT");
        KeyMap.put((byte) 0x74, "ALT");
        KeyMap.put((byte) 0x78, "WIN");
        // Byte arithmetic: MOUSE_MASK is −128 as a byte, so −128 + 1 = −127 cast back is 0x81; the
        // lines below give 0x82, 0x84, 0x88 and 0x90.
        KeyMap.put((byte) (MOUSE_MASK + 1), "Left|Mouse");
        KeyMap.put((byte) (MOUSE_MASK + 2), "Right|Mouse");
        KeyMap.put((byte) (MOUSE_MASK + 4), "Middle|Mouse");
        KeyMap.put((byte) (MOUSE_MASK + 8), "4|Mouse");
        KeyMap.put((byte) (MOUSE_MASK + 0x10), "5|Mouse");
        KeyMap.put((byte) 0xA0, ".45");
        KeyMap.put((byte) 0xA1, "9mm");
        KeyMap.put((byte) 0xA2, "5.56");
        KeyMap.put((byte) 0xA3, "7.62");
    }

    /**
     * With a null context or localized false, the raw map name is returned, "|" separators
     * included.
     */
    public static String getKeyDescription(Context context, final byte key, final boolean localized) {
        if (null == KeyMap)
            initializeKeyMap();
        String localizedKey = KeyMap.get(key);
        if (localizedKey == null) {
            localizedKey = "";
        }
        // Only names containing "Mouse" are localised, and only Left, Right and Middle have
        // resources; "4|Mouse" and "5|Mouse" come back unchanged.
        if (context != null && localized && localizedKey.contains("Mouse")) {
            if (localizedKey.contains("Left")) {
                localizedKey = context.getString(R.string.button_key_left_mouse);
            } else if (localizedKey.contains("Right")) {
                localizedKey = context.getString(R.string.button_key_right_mouse);
            } else if (localizedKey.contains("Middle")) {
                localizedKey = context.getString(R.string.button_key_middle_mouse);
            }
        }
        return localizedKey;
    }

    /**
     * Never localises; it only uses the map and the fixed labels below.
     */
    public static String getKeyCombinationDescription(final byte key) {
        if (null == KeyMap)
            initializeKeyMap();
        // Codes 0x39 to 0x3C return fixed Fn labels instead of their map names (Caps|Lock, F1, F2,
        // F3); e.g. 0x3A gives "Fn + 1".
        switch (key) {
            case 0x39:
                return "Fn +|SHIFT";
            case 0x3A:
                return "Fn + 1";
            case 0x3B:
                return "Fn + 2";
            case 0x3C:
                return "Fn + 3";
            default:
                String fnKey = KeyMap.get(key);
                if (fnKey == null) {
                    fnKey = "";
                }
                return fnKey;
        }
    }
}
