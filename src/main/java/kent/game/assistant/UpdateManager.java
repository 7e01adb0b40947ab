/*
 * Checks for newer versions of the app and of two firmware parts against a JSON document, then
 * shows dialogs, downloads the needed files to external storage, and either installs the APK or
 * hands the firmware to ActionController. checkUpdate must run first, because it sets mContext and
 * mUpdateJson, which every later step reads. Network and file work runs on background threads,
 * which report back through mHandler so that dialogs and progress updates happen on the handler's
 * thread. Both download paths build a DownloadConfig whose onDownloadFinish decides what happens
 * after the last file arrives. mCancel and mProgress are shared between the UI side and the
 * download thread.
 */
package kent.game.assistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import kent.game.assistant.service.ActionController;
import kent.game.assistant.service.float_window.PermissionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {

	/**
	 * getInstance creates the instance on its first call. initNewInstance always replaces it,
	 * which drops every field set so far. The thread in checkUpdate fetches the JSON through this
	 * static instance.
	 */
	private static UpdateManager mUpdateManager = null;
	
	public UpdateManager() {}
	
	public static UpdateManager getInstance() {
		if (mUpdateManager == null) {
			mUpdateManager = new UpdateManager();
		}
		return mUpdateManager;
	}

	static UpdateManager initNewInstance() {
		mUpdateManager = new UpdateManager();
		return mUpdateManager;
	}
	
	/**
	 * These are bit flags that combine into mUpdateMode; needing both parts gives 0x0003.
	 */
	public static final int UPDATE_MODE_CH559 = 0x0001;
	public static final int UPDATE_MODE_NRF = 0x0002;
	
	/**
	 * 更新固件时的模式
	 * 为{@link UpdateManager#UPDATE_MODE_CH559} 和/或 {@link UpdateManager#UPDATE_MODE_NRF} 的位组合
	 */
	private int mUpdateMode;
	
	private Context mContext;
	private static final int MSG_SHOW_UPDATE_DIALOG = 1;
	private static final int MSG_UPDATE_DOWNLOAD_PROGRESS = 2;
	private static final int MSG_INSTALL = 3;
	private static final int MSG_SHOW_NETWORK_DIALOG = 4;
	private static final int MSG_SHOW_UPGRADE_FIRMWARE_DIALOG = 5;
	private static final int MSG_SHOW_JSON_ERROR_DIALOG = 6;


	/**
	 * The cancel buttons set this and the download loop reads it between 1 KB chunks.
	 */
	private boolean mCancel = false;
	/**
	 * This records which download was waiting for file permission, so that
	 * onFileRequestPermissionsCallBack resumes the right one.
	 */
	private boolean mFirmwareDownloadMode;
	
	private ContentLoadingProgressBar mProgressBar;
	private Dialog downloadDialog;
	
	private String mJsonUrl;
	private String mURL;
	private String mVersionName;
	private String mFirmwareVerName;
	private String mCH559FirmwareURL;
	private String mNRFFirmwareURL;
	
	private JSONObject mUpdateJson;
	private int mCH559FirmwareVerCode;
	private int mNRFFirmwareVerCode;
	/**
	 * The download thread writes this as a percentage, and the handler copies it into the progress
	 * bar.
	 */
	private int mProgress = 0;
	private int mCH559LocalFirmwareVerCode;
	private int mNRFLocalFirmwareVerCode;
	private SharedPreferences mSharePreferences;
	private boolean mOnlyNortifyToListner;
	private OnUpdateListner mListner;
	private String mManufacturer;
	
	public void setManufacturer(String manufacturer) {
		mManufacturer = manufacturer;
	}
	
	public String getManufacturer() {
		return mManufacturer;
	}
	
	public int getServerFirmwareVersion() {
		return mCH559FirmwareVerCode;
	}
	
	public int getLocalCH559FirmwareVersion() {
		return mCH559LocalFirmwareVerCode;
	}
	
	public int getLocalNRFFirmwareVersion() {
		return mNRFLocalFirmwareVerCode;
	}
	
	/**
	 * The local codes are stored first. If either server code is still 0, the
	 * manufacturer-specific fields are parsed again from mUpdateJson, which must already be set by
	 * checkUpdate. The result is true when either part is older on the device; for example, a
	 * server CH559 code of 5 against a local 4 gives true.
	 */
	public boolean setLocalFirmwareVersion(int localCH559Version, int localNRFVersion) {
		this.mCH559LocalFirmwareVerCode =  localCH559Version;
		this.mNRFLocalFirmwareVerCode = localNRFVersion;
		if (mCH559FirmwareVerCode == 0 || mNRFFirmwareVerCode == 0) {
			setupUpdateData();
		}
		return (mCH559FirmwareVerCode > mCH559LocalFirmwareVerCode) || (mNRFFirmwareVerCode > mNRFLocalFirmwareVerCode);
	}
	
	/**
	 * Runs on the thread started by download(). It fetches every URL in mDownloadConfig into the
	 * updateFile folder, using the matching file name at the same index.
	 */
	private final Runnable downloadRunnable = new Runnable() {
		
		public void run() {

			// Without mounted external storage, nothing is downloaded, and an error dialog is
			// posted to the handler's thread.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				mHandler.post(new Runnable() { public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.string_error);
				builder.setMessage(R.string.string_no_storage_device);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.show();
				}});
			}else {

				try {
					// All connections are opened before any data is read, so the total length of
					// every file is known and one progress bar can cover them all.
					HttpURLConnection[] conn = new HttpURLConnection[mDownloadConfig.getUrl().size()];
					int length = 0;
					for (int i = 0; i < mDownloadConfig.getUrl().size(); i++) {
						URL url = new URL(mDownloadConfig.getUrl().get(i));
						conn[i] = (HttpURLConnection) url.openConnection();
						conn[i].connect();
						length += conn[i].getContentLength();
					}
					/*
					 * 将获取的内容写入文件
					 */
					int count = 0;
					for (int i = 0; i < conn.length; i++) {
						InputStream is = conn[i].getInputStream();
						File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/updateFile/");
						if (!file.exists()) {
							// mkdir creates only the last folder level; the parent is the external
							// storage root.
							file.mkdir();
						}
						String apkFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/updateFile/"
								+ mDownloadConfig.getFileName().get(i);
						FileOutputStream fos = new FileOutputStream(apkFile);

						byte[] buffer = new byte[1024];
						// The loop reads 1 KB chunks and keeps a running byte count across all
						// files. For example, 512 bytes read out of 2048 in total gives mProgress
						// 25. A progress message is sent after every read, including the final
						// empty one.
						do {
							int numread = is.read(buffer);
							count += Math.max(numread, 0);
							mProgress = (int) (((float) count / length) * 100);
							Message msg = new Message();
							msg.what = MSG_UPDATE_DOWNLOAD_PROGRESS;
							mHandler.sendMessage(msg);
							// read returns -1 at the end of a file. onDownloadFinish is called
							// only when the last file ends this way, so a cancelled download,
							// which leaves through the while condition, normally never triggers
							// it.
							if (numread <= 0) {
								if (i == conn.length - 1) {
									mDownloadConfig.onDownloadFinish();
								}
								break;
							}
							fos.write(buffer, 0, numread);
						} while (!mCancel);
						fos.close();
						is.close();
						conn[i].disconnect();
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
					// A bad URL or an I/O failure at any point ends every remaining download and
					// shows the network dialog.
					mHandler.sendEmptyMessage(MSG_SHOW_NETWORK_DIALOG);
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(MSG_SHOW_NETWORK_DIALOG);
				}
			}
		}
	};
	
	/**
	 * The keys carry the manufacturer as a suffix; for example, a manufacturer "X" reads
	 * "firmwareVerCode_X" and "nrfVerCode_X". The version codes are stored as strings and parsed
	 * to int. When mManufacturer is null, nothing changes, so the codes stay 0 and
	 * setLocalFirmwareVersion parses them again later.
	 */
	private void setupUpdateData() {
		try {
			if(null != mManufacturer) {
				mFirmwareVerName = mUpdateJson.getString("firmwareVerName_" + mManufacturer);
				mCH559FirmwareURL = mUpdateJson.getString("firmwareUrl_" + mManufacturer);
				mCH559FirmwareVerCode = Integer.parseInt(mUpdateJson.getString("firmwareVerCode_" + mManufacturer));
				mNRFFirmwareURL = mUpdateJson.getString("nrfUrl_" + mManufacturer);
				mNRFFirmwareVerCode = Integer.parseInt(mUpdateJson.getString("nrfVerCode_" + mManufacturer));				
			}else {
				Log.d("UpdateManager", "mManufacturer未被赋值");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private DownloadConfig mDownloadConfig;

	/**
	 * 检查更新后App无需更新时的监听
	 * @param onlyNortifyToListner 是否仅通知监听器就行了
	 * @param listner 监听器
	 */
	public void setOnUpdatedListner(boolean onlyNortifyToListner, OnUpdateListner listner) {
		// With the flag true, a finished check only calls the listener; with it false, the check
		// goes on to WelcomeActivity.
		mOnlyNortifyToListner = onlyNortifyToListner;
		mListner = listner;
	}
	
	public void unRegisterOnUpdatedListner() {
		mOnlyNortifyToListner = false;
		mListner = null;
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new UpdateHandler();

	public void checkUpdate(Context context) {
		Log.e("UpdateManager", "checkUpdate");
		mContext = context;
		mSharePreferences = mContext.getSharedPreferences(context.getString(R.string.shared_preferences_setting), Context.MODE_PRIVATE);
		// The order matters because contains is used: "beta_self" is tested before "beta", and
		// "alpha3" and "alpha2" before "alpha". For example, a version name ending in "alpha2"
		// selects the alpha2 URL rather than the alpha one.
		if (getLocalVersionName(mContext).contains("beta_self")) {
			mJsonUrl = mContext.getResources().getString(R.string.update_url_beta_self);
		}else if (getLocalVersionName(mContext).contains("beta")) {
			mJsonUrl = mContext.getResources().getString(R.string.update_url_beta);
		}else if (getLocalVersionName(mContext).contains("alpha3")) {
			mJsonUrl = mContext.getResources().getString(R.string.update_url_alpha3);
		}else if (getLocalVersionName(mContext).contains("alpha2")) {
			mJsonUrl = mContext.getResources().getString(R.string.update_url_alpha2);
		}else if (getLocalVersionName(mContext).contains("alpha")){
			mJsonUrl = mContext.getResources().getString(R.string.update_url_alpha);
		}else{
			mJsonUrl = mContext.getResources().getString(R.string.update_url);
		}

		// The network request cannot run on the main thread. Any UI work from here goes through
		// mHandler, except the listener and checkConnected calls, which run on this thread.
		new Thread(){
			public void run() {
				/* 检查是否为最新版本 */
				String jsonStr = mUpdateManager.getServerVersionJson();
				if (jsonStr == null) {
					return;
				}
				try {
					mUpdateJson = new JSONObject(jsonStr);
					mVersionName = mUpdateJson.getString("versionName");
					mURL = mUpdateJson.getString("url");

					int versionCode = Integer.parseInt(mUpdateJson.getString("versionCode"));
					// A newer app version comes first and stops here. Only when the app is current
					// is the firmware data parsed, and then the caller is told the check is done.
					if (getLocalVersion() < versionCode) {
						mHandler.sendEmptyMessage(MSG_SHOW_UPDATE_DIALOG);
					}else {
						setupUpdateData();
						if (mOnlyNortifyToListner) {
							if (mListner != null) {
								mListner.onUpdated();
							}
						}else if (mContext instanceof WelcomeActivity){
							((WelcomeActivity)mContext).checkConnected();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON, or a missing versionName, url or versionCode, leads to the
					// JSON error dialog.
					mHandler.sendEmptyMessage(MSG_SHOW_JSON_ERROR_DIALOG);
				}
			}
		}.start();
	}

	/**
	 * Called after the file permission is granted; it reopens the download that was waiting for
	 * that permission.
	 */
	public void onFileRequestPermissionsCallBack() {
		if (mFirmwareDownloadMode) {
			showDownloadFirmWareDialog();
		}else {
			showDownloadDialog();
		}
	}
	
	
	/** 当有新版本时，显示更新或座链接的对话框 */
	private void showUpdateDialog() {
		/* 移除报错提示 */
		ActionController.getInstance().removeErrorTips();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.string_version_update);
		builder.setMessage(mContext.getString(R.string.string_current_version) + getLocalVersionName(mContext) + "\n"
				+ mContext.getString(R.string.string_latest_version) + mVersionName);
		builder.setPositiveButton(R.string.string_download, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// When the permission is missing, only the mode is recorded; the download starts
				// later from onFileRequestPermissionsCallBack.
				if (PermissionManager.getInstance().appFile(mContext)) {
					showDownloadDialog();
					dialog.dismiss();
				}else {
					mFirmwareDownloadMode = false;
				}
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if(mContext instanceof WelcomeActivity) {					
					((WelcomeActivity)mContext).checkConnected();
				}
			}
		});

		builder.show();
	}

	void updateFirmware() {
		// The dialog must be built on the UI thread, so this does nothing unless mContext is an
		// Activity.
		if (mContext instanceof Activity) {
			((Activity)mContext).runOnUiThread(new Runnable() {
				public void run() {
					showUpdateFirmwareDialog();
				}
			});
		}
	}
	
	/**
	 * 显示固件更新对话框
	 */
	private void showUpdateFirmwareDialog() {
		/* 移除报错提示 */
		ActionController.getInstance().removeErrorTips();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.string_firmware_version_update);
		builder.setMessage(""+mFirmwareVerName);
		
		builder.setPositiveButton(R.string.string_download_and_update, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (PermissionManager.getInstance().appFile(mContext)) {
					showDownloadFirmWareDialog();
					dialog.dismiss();
				}else {
					// true sends the permission callback to the firmware download instead of the
					// APK download.
					mFirmwareDownloadMode = true;
				}
			}
		});
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if(mContext instanceof WelcomeActivity) {
					ActionController.getInstance().stopService(mContext);
				}
			}
		});

		builder.show();
	}
	
	public void showDownloadDialog() {

		/* 移除报错提示 */
		ActionController.getInstance().removeErrorTips();
		// mCancel is reset so that a previous cancellation does not stop the new download at once.
		mCancel = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.string_updating);
		builder.setCancelable(false);

		View view = LayoutInflater.from(mContext).inflate(R.layout.download_prgress, null);
		mProgressBar = view.findViewById(R.id.progressBar_download);
		builder.setView(view);

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mCancel = true;
				if(mContext instanceof WelcomeActivity) {					
					((WelcomeActivity)mContext).checkConnected();
				}
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		
		ArrayList<String> urlList = new ArrayList<String>();
		ArrayList<String> fileNameList = new ArrayList<String>();
		urlList.add(mURL);
		// The APK is saved under the installed version name, which is the same name install()
		// looks up.
		fileNameList.add(getLocalVersionName(mContext));
		mDownloadConfig = new DownloadConfig(urlList, fileNameList) {
			
			@Override
			public void onDownloadFinish() {
				Message msg = new Message();
				msg.what = MSG_INSTALL;
				mHandler.sendMessage(msg);
			}
		};
		download();
	}
	
	public void showDownloadFirmWareDialog() {

		/* 移除报错提示 */
		ActionController.getInstance().removeErrorTips();
		mCancel = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.string_downloading_firmware);
		builder.setCancelable(false);

		View view = LayoutInflater.from(mContext).inflate(R.layout.download_prgress, null);
		mProgressBar = view.findViewById(R.id.progressBar_download);
		builder.setView(view);

		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mCancel = true;
				if(mContext instanceof WelcomeActivity) {
					ActionController.getInstance().stopService(mContext);
				}
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		ArrayList<String> urlList = new ArrayList<String>();
		ArrayList<String> fileNameList = new ArrayList<String>();
		// Only the parts whose server code is higher than the local code are downloaded, and
		// mUpdateMode collects a bit for each. For example, if only the NRF part is newer, there
		// is one URL and the mode is 0x0002. If neither part is newer, both lists are empty and
		// onDownloadFinish is never reached.
		mUpdateMode = 0;
		if (mCH559FirmwareVerCode > mCH559LocalFirmwareVerCode) {
			urlList.add(mCH559FirmwareURL);
			mUpdateMode  |= UPDATE_MODE_CH559;
			fileNameList.add(mContext.getString(R.string.ch559_firmware_file_name));
		}
		if (mNRFFirmwareVerCode > mNRFLocalFirmwareVerCode) {
			urlList.add(mNRFFirmwareURL);
			mUpdateMode |= UPDATE_MODE_NRF;
			fileNameList.add(mContext.getString(R.string.nrf_firmware_file_name));
		}
		mDownloadConfig = new DownloadConfig(urlList, fileNameList) {
			
			@Override
			public void onDownloadFinish() {
				// Called from the download thread once the last firmware file has been written;
				// the collected mode tells ActionController which parts to flash.
				downloadDialog.dismiss();
				WelcomeActivity.setProgressDecr(mContext, mContext.getString(R.string.string_preparing_firmware_upgrade));
				if(mContext instanceof WelcomeActivity) {	
					ActionController.getInstance().updateFirmware(mUpdateMode);
				}
			}
		};
		download();
	}
	
	private void showNetworkDialog() {
		/* 移除报错提示 */
		ActionController.getInstance().removeErrorTips();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.string_network_unavailable);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((WelcomeActivity) mContext).finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void showJsonErrorDialog() {
		/* 移除报错提示 */
		ActionController.getInstance().removeErrorTips();
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.string_json_error);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((WelcomeActivity) mContext).finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void download() {
		new Thread(downloadRunnable).start();
	}

	private void install() {
		// The file name must match the one given to DownloadConfig in showDownloadDialog; if the
		// file is missing, nothing happens.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/updateFile/"+getLocalVersionName(mContext));
		if (!file.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// From Android N, passing file URIs to another app raises FileUriExposedException, so the
		// file is shared through FileProvider with a read grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// 在AndroidManifest中的android:authorities值
			Uri apkUri = FileProvider.getUriForFile(mContext, mContext.getResources().getString(R.string.fileprovider), file);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(intent);
		downloadDialog.dismiss();
		((Activity) mContext).finish();
	}
	
	
	/** 获取当前App版本号 */
	public int getLocalVersion() {

		// On failure this returns 0, so any server versionCode of 1 or more counts as newer.
		int versionCode = 0;
		try {
			versionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	/** 获取当前App版本名 */
	public String getLocalVersionName(Context context) {

		// This stays null if the package lookup fails.
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionName;
	}

	/** 从服务器获取版本json */
	public String getServerVersionJson() {

		// Any exception shows the network dialog and returns null, which makes the checkUpdate
		// thread stop without further action.
		String result = null;

		try {
			URL url = new URL(mJsonUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Content-type", "text/html");
			conn.setRequestProperty("Accept-Charset", "utf-8");
			conn.setRequestProperty("contentType", "utf-8");
			conn.setConnectTimeout(15000);

			InputStream inputStream = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
			StringBuffer sb = new StringBuffer();
			String line;
			// The lines are joined without separators, which JSON parsing tolerates.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();
			inputStream.close();
			conn.disconnect();
		} catch (Exception e) {
			mHandler.sendEmptyMessage(MSG_SHOW_NETWORK_DIALOG);
		}

		return result;
	}

	public static interface OnUpdateListner{
		void onUpdated();
	}
	
	/**
	 * An inner class, so that the anonymous onDownloadFinish bodies can reach the manager's
	 * fields. The URL list and the file name list are parallel and matched by index.
	 */
	public abstract class DownloadConfig  {

		private ArrayList<String> mUrls;
		private ArrayList<String> mFileNames;

		DownloadConfig(ArrayList<String> urls, ArrayList<String> fileNames) {
			mUrls = urls;
			mFileNames = fileNames;
		}

		ArrayList<String> getUrl() {
			return mUrls;
		}

		ArrayList<String> getFileName() {
			return mFileNames;
		}

		public abstract void onDownloadFinish();

	}


	/**
	 * Runs on the looper of the thread that created the manager and turns message codes from the
	 * worker threads into UI actions.
	 */
	private class UpdateHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SHOW_UPDATE_DIALOG:
					showUpdateDialog();
					break;
				case MSG_UPDATE_DOWNLOAD_PROGRESS:
					// This updates the bar of the most recently opened download dialog.
					mProgressBar.setProgress(mProgress);
					break;
				case MSG_INSTALL:
					install();
					break;
				case MSG_SHOW_NETWORK_DIALOG:
					showNetworkDialog();
					break;
				case MSG_SHOW_UPGRADE_FIRMWARE_DIALOG:
					showUpdateFirmwareDialog();
					break;
				case MSG_SHOW_JSON_ERROR_DIALOG:
					showJsonErrorDialog();
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
	}
}
