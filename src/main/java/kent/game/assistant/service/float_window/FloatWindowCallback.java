/*
 * Commands that a controller issues to the floating overlay: show, hide and position it, choose
 * its layout, key and game, toggle its panels, and display an image.
 */
package kent.game.assistant.service.float_window;

import android.graphics.Bitmap;

public interface FloatWindowCallback
{
	void show();

	void show(int x, int y);

	void hide();

	void setPosition(int x, int y);

	void setLayout(int layout);

	void setKey(byte key);

	void setGame(String key);

	void guideUser(int step);

	void showControlPanel();

	void hideControlPanel();

	void setAuxiliaryFireDisplay(boolean visible);

	void showColorInversionImage(Bitmap bitmap);
}
