/*
 * Declares two roles for the accessory link: CommandSender sends bytes and link requests out, and
 * CommandExecutor handles the bytes received.
 */
package kent.game.assistant.service.accessory;

import android.os.Handler;

public interface Communication {
    interface CommandSender {
        void send(byte[] data,int writeType);
        void send(byte[] data);
        void alert(int time);
        void requestHighConnectionPriority();
        void setWriteHandler(Handler handler);
    }

    interface CommandExecutor {
        void received(byte[] data);
    }


}
