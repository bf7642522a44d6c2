/*
 * Runs one FTP job on a background thread: upload (kind 0), download (kind 1) or directory listing
 * (kind 2), driven by JSON connection and file descriptions. The constructor starts the thread at
 * once, so the object works as soon as it is built. The worker connects, runs the job, then
 * disconnects through takeClient. Cancelling the progress dialog disconnects through the same
 * path, and resultReported makes sure only one of the worker and the cancel handler reports a
 * result. With bWillWaitResult set, a progress dialog is shown and the callback gets the outcome;
 * otherwise toasts show start and end.
 */
package m.client.library.addon.netext;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.networks.commonnet.FtpClient;
import m.client.android.library.core.networks.commonnet.FtpSetupOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class FtpTransManager
{

	/**
	 * Receives the outcome: onSuccess gets "SUCCESS", or the listing JSON for kind 2, and onFail
	 * gets one of the error strings below.
	 */
	public static abstract class FtpTransCallBack
	{
		public abstract void onSuccess(String msg);

		public abstract void onFail(String errorType);

		/**
		 * Does nothing by default, so subclasses override it only if they want progress.
		 */
		public void onProgress(int totalSize, int readSize, int remainingSize,
				int percentage)
		{
		}
	};

    private static final int BUFFER_SIZE = 8192;

    private String stJsonConnectionInfo;
	private String stJsonFilesInfo;
	/**
	 * May be null, in which case no result is reported anywhere.
	 */
	private FtpTransCallBack ftpTransCallBack = null;
	private final String RETURN_HTTP_FILE_UPLOAD_ERR = "FTP_FILE_UPLOAD_ERROR";
	private final String RETURN_HTTP_FILE_DOWNLOAD_ERR = "FTP_FILE_DOWNLOAD_ERROR";
	private final String RETURN_HTTP_FILE_DIRINFO_ERR = "FTP_FILE_DIRINFO_ERROR";
	private BroadcastReceiver receiver;
	/**
	 * Selects the dialog and direct-callback mode (true) or the toast mode (false).
	 */
	private final boolean bWillWaitResult;
	final Activity callerActivity;
	/**
	 * Created in the field initializer, so it binds to the looper of the thread running the
	 * constructor; that thread must have one, normally the UI thread.
	 */
	Handler mHandler = new Handler();
	ProgressDialog progressDialog = null;
	/**
	 * Job kind: 0 upload, 1 download, 2 listing; any other value only shows a "type incorrect"
	 * toast and ends as a failure.
	 */
	private int TransKind;
	/**
	 * Shared by the worker and the cancel path; takeClient nulls it, which also stops the transfer
	 * loops at their next null check.
	 */
	FtpClient ftpClient = null;
	/**
	 * Flips to true once, by whichever of the worker or onCancel reports first.
	 */
	private final AtomicBoolean resultReported = new AtomicBoolean(false);
	final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
	/**
	 * Filled by ftpPrintFilesList and sent as a string through onSuccess for kind 2.
	 */
	private JSONArray dirInfoArray = new JSONArray();

	public FtpTransManager(String jsonConnectionInfo, String jsonFilesInfo,
			boolean bWillWaitRes, FtpTransCallBack ftpUpdateCallBack,
			Activity callerAct, int kind)
	{
		stJsonConnectionInfo = jsonConnectionInfo;
		stJsonFilesInfo = jsonFilesInfo;
		ftpTransCallBack = ftpUpdateCallBack;
		bWillWaitResult = bWillWaitRes;
		callerActivity = callerAct;
		TransKind = kind;

		new Thread()
		{

			@Override
			public void run()
			{

				boolean isSuccess = false;
				// Set to the kind's own error only after a successful connect, so a JSON, port or
				// connect failure reports the upload error string for every kind.
				String errType = RETURN_HTTP_FILE_UPLOAD_ERR;

				try
				{

					JSONObject jsonConInfo;
					try
					{
						jsonConInfo = new JSONObject(stJsonConnectionInfo);
						final String host = jsonConInfo.getString("host");
						final String username = jsonConInfo
								.getString("username");
						final String password = jsonConInfo
								.getString("password");
						// The port arrives as a string, e.g. " 21 " becomes 21; a non-numeric
						// value throws and falls into the catch below as a failure.
						final int port = Integer.parseInt(
								jsonConInfo.getString("port").trim());

						// UI work has to run on the handler's thread, not this worker thread.
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (bWillWaitResult)
									showProgress();
								else
								{
									if (TransKind == 2)
									{
										Toast.makeText(
												CommonLibHandler.getInstance()
														.getApplicationContext(),
												CommonLibUtil.getResourceString(
														callerActivity,
														"mp_addon_net_ext_ftp_read_list"),
												Toast.LENGTH_LONG)
												.show();
									} else

									if (TransKind == 1)
									{
										Toast.makeText(
												CommonLibHandler.getInstance()
														.getApplicationContext(),
												CommonLibUtil.getResourceString(
														callerActivity,
														"mp_addon_net_ext_start_file_download"),
												Toast.LENGTH_LONG)
												.show();
									}

									else
									{
										Toast.makeText(
												CommonLibHandler.getInstance()
														.getApplicationContext(),
												CommonLibUtil.getResourceString(
														callerActivity,
														"mp_addon_net_ext_start_file_upload"),
												Toast.LENGTH_LONG)
												.show();
									}
								}
							}
						});

						ftpClient = new FtpClient();

						FtpSetupOptions ftpOpts = new FtpSetupOptions();
						ftpOpts.isUseTransInfo = true;

						// If the connect fails, no branch runs and isSuccess stays false.
						if (ftpClient.ftpConnect(host, username,
								password, port, ftpOpts))
						{
							if (TransKind == 0)
							{
								errType = RETURN_HTTP_FILE_UPLOAD_ERR;
								JSONObject json = new JSONObject(
										stJsonFilesInfo);
								JSONArray jsonArr = json.getJSONArray("files");
								// An empty "files" array leaves isSuccess false, so it is reported
								// as a failure.
								for (int i = 0; i < jsonArr
										.length(); i++)
								{
									JSONObject jobj = jsonArr.getJSONObject(i);
									String localpath = jobj
											.getString("localpath");
									String targetdir = jobj
											.getString("targetdir");
									String targetname = jobj
											.getString("targetname");

									// Null here means cancelTrans has already taken and
									// disconnected the client.
									if (ftpClient == null)
										break;
									if (ftpClient.ftpIsAvailable())
									{
										isSuccess = ftpClient.ftpUpload(
												localpath, targetname,
												targetdir);
										if (isSuccess == false)
											break;
									}
								}

							}

							else if (TransKind == 1)
							{
								errType = RETURN_HTTP_FILE_DOWNLOAD_ERR;
								JSONObject json = new JSONObject(
										stJsonFilesInfo);
								String localpath = json.getString("localpath");

								// create each directory level under external storage
								String sdCardPath = Environment
										.getExternalStorageDirectory()
										.getAbsolutePath();
								// For localpath "a/b", root_path is "Android/data/test/a/b".
								String root_path = "Android/data/test/"
										+ localpath;
								File baseDir = new File(sdCardPath,
										"Android/data/test").getCanonicalFile();
								File targetDir = new File(sdCardPath,
										root_path).getCanonicalFile();
								// Both paths are canonical, so a localpath such as "../x" resolves
								// outside the base and is rejected before any directory is made.
								if (!isWithin(baseDir, targetDir))
									throw new IOException(
											"Invalid local path: " + localpath);
								// Splitting "Android/data/test/a/b" gives five parts; each is
								// appended to sdCardPath and made if missing, building the chain
								// one level at a time because mkdir creates only the last level.
								String[] pathArray = root_path.split("/");
								int i;
								for (i = 0; i < pathArray.length; i++)
								{
									String temp = File.separator + pathArray[i];
									sdCardPath += temp;
									File root = new File(sdCardPath);
									if (!root.exists())
									{
										root.mkdir();
									}
								}

								// After the loop, sdCardPath is the full target directory; the
								// trailing separator lets file names be appended directly.
								localpath = sdCardPath
										+ File.separator;

								JSONArray jsonArr = json
										.getJSONArray("serverfiles");
								for (i = 0; i < jsonArr.length(); i++)
								{
									String path = jsonArr.getString(i);
									// "/pub/docs/a.txt" gives "a.txt"; a path with no "/" gives
									// lastIndexOf -1 and so the whole string.
									String fileName = path
											.substring(path.lastIndexOf("/")
													+ 1);
									// Rejects names that resolve outside the target directory,
									// such as "..".
									if (!isWithin(targetDir, new File(
											localpath + fileName)
											.getCanonicalFile()))
										throw new IOException(
												"Invalid file name: " + fileName);

									if (ftpClient == null)
										break;
									if (ftpClient.ftpIsAvailable())
									{
										isSuccess = ftpClient.ftpDownload(path,
												localpath +
														fileName);
										if (isSuccess == false)
										{
											// retry once with the other control encoding
											ftpClient.toggleControlEncodingType();
											isSuccess = ftpClient.ftpDownload(
													path,
													localpath +
															fileName);
											// The toggled encoding stays in effect for the
											// remaining files; a second failure stops the whole
											// batch.
											if (isSuccess == false)
												break;
										}
									}
								}
							}

							else if (TransKind == 2)
							{
								errType = RETURN_HTTP_FILE_DIRINFO_ERR;
								JSONObject json = new JSONObject(
										stJsonFilesInfo);
								String serverpath = json
										.getString("serverpath");

								if (ftpClient.ftpIsAvailable())
								{
									isSuccess = ftpClient.ftpPrintFilesList(
											serverpath, dirInfoArray);

									// empty listing: retry with the other control encoding
									if (dirInfoArray.length() == 0)
									{
										ftpClient.toggleControlEncodingType();
										// The retry appends into the same array, and isSuccess
										// comes from this second call.
										isSuccess = ftpClient.ftpPrintFilesList(
												serverpath, dirInfoArray);
									}
								}
							}

							else
							{
								// No transfer runs here, and isSuccess stays false.
								mHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										Toast.makeText(
												CommonLibHandler.getInstance()
														.getApplicationContext(),
												CommonLibUtil.getResourceString(
														callerActivity,
														"mp_addon_net_ext_transfer_type_incorrect"),
												Toast.LENGTH_LONG).show();
									}
								});
							}

						}

					} catch (Exception e)
					{

						// Any JSON, parse, IO or path check failure ends the job as a failure with
						// the current errType.
						PLog.printTrace(e);
						isSuccess = false;

					}

				} finally
				{

					// takeClient hands the client to only one caller, so the worker and
					// cancelTrans never both disconnect it.
					FtpClient client = takeClient();
					if (client != null)
					{
						client.ftpDisconnect();
					}

				}

				// The dialog must be dismissed on the handler's thread.
				if (bWillWaitResult)
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							progressClear();
						}
					});

				// Skips reporting if onCancel has already reported.
				if (ftpTransCallBack != null && resultReported.compareAndSet(false, true))
				{
					// Copied into a local because the anonymous Runnable below can only capture
					// effectively final locals.
					boolean isSucc = isSuccess;
					// In this mode the callback runs on the worker thread, not the UI thread.
					if (bWillWaitResult)
					{
						if (isSucc)
						{

							if (TransKind == 2)
								ftpTransCallBack.onSuccess(dirInfoArray
										.toString());
							else
								ftpTransCallBack.onSuccess("SUCCESS");

						} else
						{
							ftpTransCallBack.onFail(errType);
						}
					} else
					{
						// In toast mode only a successful listing reaches the callback; every
						// other outcome is shown only as a toast.
						mHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if (isSucc)
								{
									if (TransKind == 2)
										ftpTransCallBack
												.onSuccess(dirInfoArray
														.toString());
									else if (TransKind == 1)
									{
										Toast.makeText(
												CommonLibHandler.getInstance()
														.getApplicationContext(),
												CommonLibUtil.getResourceString(
														callerActivity,
														"mp_addon_net_ext_success_file_download"),
												Toast.LENGTH_LONG)
												.show();
									}

									else
									{
										Toast.makeText(
												CommonLibHandler.getInstance()
														.getApplicationContext(),
												CommonLibUtil.getResourceString(
														callerActivity,
														"mp_addon_net_ext_success_file_upload"),
												Toast.LENGTH_LONG)
												.show();
									}
								} else
								{

									if (TransKind == 2)
									{
										Toast.makeText(
												CommonLibHandler.getInstance()
														.getApplicationContext(),
												CommonLibUtil.getResourceString(
														callerActivity,
														"mp_fail_ftp_read_list"),
												Toast.LENGTH_LONG)
												.show();
									} else

									if (TransKind == 1)
									{
										Toast.makeText(
												CommonLibHandler.getInstance()
														.getApplicationContext(),
												CommonLibUtil.getResourceString(
														callerActivity,
														"mp_addon_net_ext_fail_file_download"),
												Toast.LENGTH_LONG)
												.show();
									}

									else
									{
										Toast.makeText(
												CommonLibHandler.getInstance()
														.getApplicationContext(),
												CommonLibUtil.getResourceString(
														callerActivity,
														"mp_addon_net_ext_fail_file_upload"),
												Toast.LENGTH_LONG)
												.show();
									}
								}
							}
						});
					}
				}
			}
		}.start();
	}

	private void showProgress()
	{
		// Shows an indeterminate, cancelable dialog; cancelling it runs the listener below.
		progressDialog = ProgressDialog.show(callerActivity, null,
				CommonLibUtil.getResourceString(callerActivity,
						"mp_file_sending"),
				true, true, new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface dialog)
					{
						cancelTrans();

						// The callback fires only if the worker has not reported yet, and with the
						// error string for the current kind.
						if (ftpTransCallBack == null
								|| !resultReported.compareAndSet(false, true))
							return;

						if (TransKind == 0)
							ftpTransCallBack
									.onFail(RETURN_HTTP_FILE_UPLOAD_ERR);
						else if (TransKind == 1)
							ftpTransCallBack
									.onFail(RETURN_HTTP_FILE_DOWNLOAD_ERR);
						else if (TransKind == 2)
							ftpTransCallBack
									.onFail(RETURN_HTTP_FILE_DIRINFO_ERR);

					}
				});
	}

	/**
	 * Compares path strings, with a separator appended to the base: for base "/sd/test",
	 * "/sd/test/x" and "/sd/test" pass, but "/sd/test2/x" fails because it lacks the prefix
	 * "/sd/test/".
	 */
	private static boolean isWithin(File baseDir, File file)
	{
		String basePath = baseDir.getPath();
		String path = file.getPath();
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/**
	 * Synchronized so that a concurrent cancel and finally block each see the client at most once;
	 * the second caller gets null.
	 */
	private synchronized FtpClient takeClient()
	{
		FtpClient client = ftpClient;
		ftpClient = null;
		return client;
	}

	/**
	 * Called from the dialog's cancel listener, so it runs on the UI thread while the worker may
	 * still be mid-transfer.
	 */
	private void cancelTrans()
	{

		FtpClient client = takeClient();
		if (client != null)
		{
			client.ftpDisconnect();
		}

		if (bWillWaitResult)
			progressClear();

	}

	/**
	 * Safe to call more than once: the null check makes later calls no-ops, and a failure to
	 * dismiss is only logged.
	 */
	public void progressClear()
	{
		if (progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e)
			{
				PLog.printTrace(e);
			}
		}
	}
}
