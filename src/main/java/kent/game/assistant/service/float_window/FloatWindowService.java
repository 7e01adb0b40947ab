/*
 * Runs the floating overlay as a service. On creation it becomes a foreground service on Android
 * 8.0 and later, registers itself with ActionController as the overlay callback, and creates the
 * window. Most callback methods pass straight through to the static FloatWindowManager methods.
 * showColorInversionImage instead posts the bitmap through a Handler, so it is shown on the thread
 * that created the service rather than the caller's thread. onDestroy removes the window.
 */
package kent.game.assistant.service.float_window;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.SoftReference;

import kent.game.assistant.R;
import kent.game.assistant.WelcomeActivity;
import kent.game.assistant.service.ActionController;

public class FloatWindowService extends Service implements FloatWindowCallback
{
	public static final int MSG_SHOW_COLOR_INVERSION_IMAGE = 1;

	private Handler mHandler;

	/**
	 * Declared static, so the handler holds no implicit reference to the service.
	 */
	private static class FloatWindowHandler extends Handler
	{
		private SoftReference<FloatWindowService> mContext;

		FloatWindowHandler(SoftReference<FloatWindowService> context)
		{
			mContext = context;
		}

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Message codes other than this one are ignored.
			if (msg.what == MSG_SHOW_COLOR_INVERSION_IMAGE)
			{
				FloatWindowManager.showColorInversionImage((Bitmap) msg.obj);
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Android 8.0 and later need a notification channel before a foreground notification can
		// be posted; tapping the notification opens WelcomeActivity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Intent intent = new Intent(this, WelcomeActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			String id = "channel_accessory_service";
			String description = "AccessoryService";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(id, description, importance);
			notificationManager.createNotificationChannel(channel);
			Notification notification = new Notification.Builder(this, id)
					.setContentTitle(getString(R.string.message_notification_title, getString(R.string.app_name)))
					.setContentText(getString(R.string.message_notification_text)).setSmallIcon(R.mipmap.ic_launcher_round).setContentIntent(pendingIntent)
					.build();
			startForeground(1, notification);
		}

		ActionController.getInstance().registerFloatWindowCallback(this);
		// The no-argument Handler constructor binds to the current thread's Looper, which is the
		// main thread in onCreate, so posted messages are handled there.
		mHandler = new FloatWindowHandler(new SoftReference<>(this));
		FloatWindowManager.createFloatWindow(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Removes the overlay window so it does not outlive the service.
		FloatWindowManager.removeAttachFloatWindow();
	}

	@Override
	public void show()
	{
		FloatWindowManager.show();
	}

	@Override
	public void show(int x, int y)
	{
		FloatWindowManager.show(x, y);
	}

	/**
	 * Has no effect here.
	 */
	@Override
	public void guideUser(int step)
	{

	}

	@Override
	public void hide()
	{
		FloatWindowManager.hide();
	}

	@Override
	public void setPosition(int x, int y)
	{
		FloatWindowManager.setPosition(x, y);
	}

	@Override
	public void setLayout(int layout)
	{
		FloatWindowManager.setLayout(layout);
	}

	@Override
	public void setKey(byte key)
	{
		FloatWindowManager.setKey(key);
	}

	@Override
	public void setGame(String key)
	{
		FloatWindowManager.setGame(key);
	}

	@Override
	public void showControlPanel()
	{
		FloatWindowManager.showControlPanel();
	}

	@Override
	public void hideControlPanel()
	{
		FloatWindowManager.hideControlPanel();
	}

	@Override
	public void setAuxiliaryFireDisplay(boolean visible)
	{
		FloatWindowManager.setAuxiliaryFireDisplay(visible);
	}

	@Override
	public void showColorInversionImage(Bitmap bitmap)
	{
		// obtain reuses a pooled Message. The bitmap rides in obj and is shown once the main
		// thread handles the message.
		Message message = Message.obtain();
		message.what = MSG_SHOW_COLOR_INVERSION_IMAGE;
		message.obj = bitmap;
		mHandler.sendMessage(message);
	}
}
