/*
 * Has no behaviour of its own: the constructor inflates the information layout into this frame,
 * and that layout supplies everything shown.
 */
package kent.game.assistant.service.float_window;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * The full-screen information layer: the accessory's version, signal and sampling rate.
 */
public class EmptyLayout extends FrameLayout {
    public EmptyLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(kent.game.assistant.R.layout.information_layout, this);
    }
}
