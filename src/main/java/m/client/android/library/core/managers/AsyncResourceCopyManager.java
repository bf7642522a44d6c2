/*
 * Copies an asset file or asset folder into app storage on a background thread and reports
 * progress and the outcome through a ResourceCopyCallBack. The constructor normalizes the source
 * path and sizes the copy, either from the given total or by walking the assets; run then picks
 * internal storage, or external storage when internal lacks room, and sets the root directory.
 * copyResource, copyFiles and copyFile write under that root and update the shared byte counters
 * that feed onProgress. On success the chosen storage type is saved as a config value before
 * onSuccess; otherwise onFail receives an error type.
 */
package m.client.android.library.core.managers;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.DeviceMemoryStatusUtil;
import m.client.android.library.core.utils.PLog;

/**
 * 
 * Description 		: An AsyncResourceCopyManager class will be used to copy the resource folder from the assets
 * to internal memory or external memory, whichever has enough space. It reports the total and remaining
 * size of the copy to the caller's callback.
 * 
 */

public class AsyncResourceCopyManager extends Thread {

	/**
	 * onSuccess must be implemented; onProgress does nothing by default, and onFail prints the
	 * exception trace by default.
	 */
	public static abstract class ResourceCopyCallBack {
		public abstract void onSuccess();

		public void onProgress(String fileName, int totalSize, int readSize, int remainingSize, int percentage) {}

		public void onFail(String type, Exception er) {
			PLog.printTrace(er);
		}
	}
	
	private static final int BUFFER_SIZE = 10 * 1024;
	private final String INTERNAL_STORAGE = "INT";
	private final String EXTERNAL_STORAGE = "EXT";
	private final String EXTERNAL_STORAGE_NOT_AVAILABLE = "EXT_MEM_NOT_AVAIL";
	private final String INSUFFICIENT_MEMORY = "INSUFFICIENT_MEMORY";
	
	private Context ctx = null;
	private ResourceCopyCallBack resCopyCallBackObj = null;

	private String stRootDir = null;
	private String stSourcePath = "res";
	private String stTargetPath = "";
	private String EXTERNAL_STORAGE_PATH = null;
	
	private String stFS  = File.separator;
	/**
	 * Running total that getTotalFileSize adds to across its recursive calls; it is never reset.
	 */
	private int countTotalFileSize = 0;

	private double nTotalFileSize = 0;
	private double numRemaining = 0;
	private double numReceived = 0;
	private double fnPercentage = 0;

	public AsyncResourceCopyManager(Context _ctx, String _source, String _target, int _totalFileSize, 
			ResourceCopyCallBack _resCopyCallBack) {
		ctx = _ctx;
		resCopyCallBackObj = _resCopyCallBack;
		
		 // A null target or an empty source reports onFail from inside the constructor, but the
		 // object is still built and the caller can still start it. A trailing separator is
		 // removed from the source, so "res/" becomes "res".
		 if ( _source != null && !_source.trim().equals("")) {

			 if ( _target == null) {
				 PLog.e("", "Target path is empty!!");
				 resCopyCallBackObj.onFail("FAIL",null);
			 }
		
			EXTERNAL_STORAGE_PATH = CommonLibHandler.getInstance().getExternalFilesDir()+ stFS;
			stSourcePath = _source.substring(_source.length() - 1).equals(stFS) ? _source.substring(0, _source.length() - 1): _source;
			stTargetPath = _target;
		
			try {
			// A positive _totalFileSize is used as given; otherwise the assets are opened and
			// measured, which can be slow for large folders.
			if(_totalFileSize>0)
				 nTotalFileSize = _totalFileSize;
			else
				nTotalFileSize = getTotalFileSize(stSourcePath);

			}
			catch (Exception e) {
				resCopyCallBackObj.onFail("FAIL",null);
			}
		 } else {
			 PLog.e("", "Source path is empty!!");
			 resCopyCallBackObj.onFail("FAIL",null);
		 }
	}

	@Override
	public void run() {

		Exception er = null;
		String savingMemoryType = INTERNAL_STORAGE;
		String errorType = "FAIL";
		Boolean isSuccess = true;
		
		try {

			long availIntSize = DeviceMemoryStatusUtil
					.getAvailableInternalMemorySize();
			long availExtSize = DeviceMemoryStatusUtil
					.getAvailableExternalMemorySize();

			// A location is used only when its free space exceeds one and a half times the total
			// size. Example: a total of 1,000,000 bytes needs more than 1,500,000 free. Internal
			// storage is tried first.
			if (availIntSize > (nTotalFileSize * 1.5)) {

				savingMemoryType = INTERNAL_STORAGE;
				stRootDir = ctx.getFilesDir() + stFS;

				copyResource(stSourcePath, stTargetPath);

			} else if (availExtSize > (nTotalFileSize * 1.5)
					&& DeviceMemoryStatusUtil.externalMemoryAvailable()) {

				if (DeviceMemoryStatusUtil.externalMemoryAvailable()) {
					savingMemoryType = EXTERNAL_STORAGE;
					stRootDir = EXTERNAL_STORAGE_PATH;

					copyResource(stSourcePath, stTargetPath);

				} else {
					isSuccess = false;
					errorType = EXTERNAL_STORAGE_NOT_AVAILABLE;
				}
			} else {
				isSuccess = false;
				errorType = INSUFFICIENT_MEMORY;
			}

		} catch (Exception e) {
			er = e;
			isSuccess = false;
			errorType = "FAIL";		
		}
		
		if (resCopyCallBackObj != null) {
			if (isSuccess) {
				CommonLibUtil.setConfigInfomation("CF_DEFAULT_DOCUMENT_LOCATION", savingMemoryType, ctx);
				
				resCopyCallBackObj.onSuccess();
			} else {
				// Failures are reported after a 100 ms pause.
				try {
					sleep(100);
				}
				catch (Exception e)
				{

				}
				resCopyCallBackObj.onFail(errorType, er);
			}
		}
	}

	/**
	 * Description 		: This function will copy a resource file or folder to the internal dir or sd card folder.
	 * 
	 * param : _source   -asset path
	 *         _target   -target path relative to the root dir
	 *  
	 * Return Type 		: void
	 */
	private void copyResource(String _source, String _target)
			throws Exception {

		// A path containing a dot is treated as a single file and anything else as a folder.
		if (_source.contains(".")) {
			AssetManager am = ctx.getAssets();
			final String _fileName = _source.substring(_source
					.lastIndexOf(stFS)+1);
			
			String targetPath = _target;
			
			// A target without a dot is a directory and receives the file under its own name; a
			// target with a dot is the file path itself, and only its parent directory is created.
			if( !_target.contains(".")){
				File targetFilePath = new File(stRootDir + targetPath);
				targetFilePath.mkdirs();

				targetPath = _target  + stFS + _fileName;				
			}else{
				
				String _dir = _target.lastIndexOf(stFS) >= 0 ? _target.substring(0 , _target.lastIndexOf(stFS)) : "";
				File targetFilePath = new File(stRootDir + _dir);
				targetFilePath.mkdirs();
			}
			
			copyFile(am.open(_source, AssetManager.ACCESS_BUFFER), targetPath);

		} else {
			final File path = new File(stRootDir + _target);
			path.mkdirs();
			
			copyFiles(_source, _target);
		}
		
		// One final 100 percent report is sent after the whole copy.
		if (resCopyCallBackObj != null) {		
			resCopyCallBackObj.onProgress("", (int) nTotalFileSize,  0, 0, 100);
		}
	}

	/**
	 * Description 				: This function will recursively copy an asset folder to the internal dir or sd card folder.
	 * 
	 * param : _source   -asset folder path
	 *         _target   -target path relative to the root dir
	 * 
	 * Return Type 		: void
	 */
	private void copyFiles(String _source, String _target) throws IOException {
         
    	 AssetManager am = ctx.getAssets();
    	 String[] fileNames = am.list(_source);

    	 String sourcePath, targetPath;
         for (String fileName : fileNames) {

        	 
             sourcePath = _source + stFS + fileName;
             targetPath = _target;
             
             
             
             // Dot-less targets get the entry name appended so the folder layout is mirrored. A
             // target containing a dot keeps the same path for every entry.
             if( !_target.contains("."))
            	 targetPath += stFS + fileName;

        	 if (fileName.contains(".")) {
            	 copyFile(am.open(sourcePath, AssetManager.ACCESS_BUFFER), targetPath);
            	 
         		 
             } else {
            	
 				File directory = new File(stRootDir + targetPath);
 				directory.mkdir();
            	 
 				copyFiles(sourcePath, targetPath);
             }
         }
         
     }

	/**
	 * Description 				: This function will get total file size of resource.
	 * 
	 * param : _source   -asset path
	 * 
	 * Return Type 		: int
	 */
	private int getTotalFileSize(String _source) throws IOException {

		AssetManager am = ctx.getAssets();

		// InputStream.available() is taken as each file's size.
		if (_source.contains(".")) {
			InputStream in = am.open(_source);
			countTotalFileSize += in.available();
			in.close();
		} else {

			String[] fileNames = am.list(_source);

			for (String fileName : fileNames) {
				String filePath = _source + stFS + fileName;

				if (fileName.contains(".")) {
					InputStream in = am.open(filePath);
					countTotalFileSize += in.available();
					in.close();
				} else {
					getTotalFileSize(filePath);
				}
			}
		}

		return countTotalFileSize;
	}

	/**
	 *Description 				: This function will copy a resource file to the internal dir or sd card folder.
	 * 
	 * param : in   		-source stream
	 *				fileName    -target file path relative to the root dir
	 * 
	 * Return Type 		: void
	 */
	private void copyFile(InputStream in, String fileName) throws IOException {

		BufferedInputStream bis = new BufferedInputStream(in);
		BufferedOutputStream bos = null;

		try {
			FileOutputStream fos = new FileOutputStream(stRootDir+fileName);
			bos = new BufferedOutputStream(fos);

			byte[] buffer = new byte[BUFFER_SIZE];

			int read = -1;

			while ((read = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
				
				bos.write(buffer, 0, read);
				
				// Progress counters add up across every file in the run. Example: a 20,480 byte
				// total and a first full 10,240 byte buffer gives 50 percent, 10,240 remaining.
				// The percentage is capped at 100 for when the total was given too small, and
				// readSize carries only this chunk's byte count.
				numReceived += read;
				numRemaining = nTotalFileSize - numReceived;
				fnPercentage = (numReceived / nTotalFileSize) * 100;
				
				if (fnPercentage > 100) fnPercentage = 100;

				if (resCopyCallBackObj != null) {		
					resCopyCallBackObj.onProgress(fileName, (int)nTotalFileSize, (int)read, (int)numRemaining, (int)fnPercentage);
				}
			}

			bos.flush();
			bos.close();
		} finally {
			// Closing again after the close above is harmless, and both streams are closed even
			// when a read or write throws.
			if (bos != null) {
				try { bos.close(); } catch (IOException e) {}
			}
			try { bis.close(); } catch (IOException e) {}
		}
	}
}
