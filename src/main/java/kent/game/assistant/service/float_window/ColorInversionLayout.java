/*
 * A plain FrameLayout whose whole content comes from one layout resource, inflated into it as it
 * is constructed.
 */
package kent.game.assistant.service.float_window;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * The layer that shows the colour-inverted image.
 */
public class ColorInversionLayout extends FrameLayout {
    public ColorInversionLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(kent.game.assistant.R.layout.color_inversion_layout, this);
    }
}
