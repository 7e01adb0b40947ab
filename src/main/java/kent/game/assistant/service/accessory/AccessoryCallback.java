/*
 * Declares the operations an accessory service offers the rest of the app: opening and closing the
 * accessory, raw byte writes, starting and stopping a game, firmware update, screen-point
 * adaptation, mouse sensitivity and connection queries.
 */
package kent.game.assistant.service.accessory;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;

public interface AccessoryCallback {
    void openAccessory();
    void closeAccessory(boolean isError);
    void registerHandler(Handler handler);
    boolean isLandscape();
    boolean accessoryActive();
    boolean write(byte[] buf);
    void updateSelectedGun(Bitmap logo);
    void startGame(String packageString);
    void stopGame();
    void resumeGameMode(boolean isRestart);
    void updateFirmware(int version);
    void adaptPointInShareScreenMode(Point point);
    void setMouseSensitivity(int progress);
    boolean connected();
    void removeErrorTips();
    void initializeAutoAuxiliaryFire();
}
