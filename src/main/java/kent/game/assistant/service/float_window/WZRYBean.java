/*
 * Holds the continuous-click point type that SettingLayout edits and saves through Gson.
 */
package kent.game.assistant.service.float_window;

public class WZRYBean {
    /**
     * A continuous-click point; (0, 0) is unset. Dragging is not saved.
     */
    public static class ClothingClick {
        public int x;
        public int y;
        public transient boolean dragging;
    }
}
