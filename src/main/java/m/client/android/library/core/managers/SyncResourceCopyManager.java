package m.client.android.library.core.managers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.DeviceMemoryStatusUtil;
import m.client.android.library.core.utils.PLog;

/**
 * 리소스 동기화 데이터를 복사하는 클래스
 * 
 */
public class SyncResourceCopyManager {
	private final String INTERNAL_STORAGE = "INT";
	private final String EXTERNAL_STORAGE = "EXT";
	private final String EXTERNAL_STORAGE_NOT_AVAILABLE = "EXT_MEM_NOT_AVAIL";
	private final String INSUFFICIENT_MEMORY = "INSUFFICIENT_MEMORY";

	private final String ORG_RES_FILE_NAME = "OrgResFile.ogg";

	private Context ctx = null;	// Context
	private String EXTERNAL_STORAGE_PATH = null;
	private String stRootDir = null;	// 루트 디렉토리
	private ResourceCopyCallBack ResCopyCallBackObj = null;
	private static final int BUFFER_SIZE = 1024 * 10;
	private float numReceived = 0;
	private float nSrcFileSize = 0;
	private float numRemaining = 0;
	private float fnPercentage = 0;

	/**
	 * SyncResourceCopyManager 생성자
	 * @param ctx
	 * @param resourceSize 리소스 파일 사이즈
	 * @param ResCopyCallBack 리소스 복사에 대한 콜백함수 객체
	 */
	public SyncResourceCopyManager(Context ctx, long resourceSize, ResourceCopyCallBack ResCopyCallBack) {
		EXTERNAL_STORAGE_PATH = "/Android/data/" + ctx.getPackageName() + "/";
		ResCopyCallBackObj = ResCopyCallBack;
		nSrcFileSize = resourceSize;
		this.ctx = ctx;
	}

	/**
	 * 리소스 복사 시작 (디바이스에 여유공간이 있는가)
	 */
	public void startCopyResourceFile() {

		String availableStorage = INTERNAL_STORAGE;
		String error = "FAIL";


		Boolean bCallBack = true;
		Exception er = null;

		try {
			long nInternalAvailable = DeviceMemoryStatusUtil.getAvailableInternalMemorySize();
			long nExternalAvailable = DeviceMemoryStatusUtil.getAvailableExternalMemorySize();

			// check 1.5배 INSTALL 용량 체크
			if ((double) nExternalAvailable > (double) nSrcFileSize * 1.5)
			{
				// check SDCARD
				if (DeviceMemoryStatusUtil.externalMemoryAvailable())
				{
					// 외부 저장소 사용가능 하면 외부 저장소에 저장
					availableStorage = EXTERNAL_STORAGE;

					// external
					String sdcard_path = Environment.getExternalStorageDirectory().getAbsolutePath();
					stRootDir = sdcard_path + EXTERNAL_STORAGE_PATH;

					copyResource("res");
				} else {
					bCallBack = false;
					error = EXTERNAL_STORAGE_NOT_AVAILABLE;
				}
			}

			// OUT MEMORY ERROR
			else
			{
				bCallBack = false;
				error = INSUFFICIENT_MEMORY;
			}
		} catch (Exception e) {
			bCallBack = false;
			er = e;
			error = "FAIL";
		}

		if(ResCopyCallBackObj != null) {
			if(bCallBack) {
				CommonLibUtil.setConfigInfomation("CF_DEFAULT_DOCUMENT_LOCATION", availableStorage, ctx);
				ResCopyCallBackObj.onSuccess();
			} else {
				try{
					Thread.sleep(100);
				} catch (Exception e){
					// do nothing
				}
				ResCopyCallBackObj.onFail(error, er);	// 오류 발생시 처리
			}
		}
	}

	/**
	 * resource 디렉토리에 존재하는 파일 SDCARD에 복사
	 */
	private void copyResource(String assetPath) throws Exception {
		File path;

		path = new File(stRootDir + assetPath);
		path.mkdirs(); // resource 디렉토리를 생성한다.

		copyFiles(assetPath);

		// callback
		if(ResCopyCallBackObj != null) {
			ResCopyCallBackObj.onProgress(CommonLibUtil.getResourceString(ctx, "mp_resource_copy_is_completed"), (int)nSrcFileSize, 0, 0, 100 );
		}
	}

	/**
	 * 파라미터의 경로에 존재하는 파일과 폴더를 복사한다.
	 *
	 * @param assetPath 복사할 파일과 폴더를 포함하는 상위 경로
	 * @throws IOException
	 */
	private void copyFiles(String assetPath) throws IOException {
		AssetManager assetManager = ctx.getAssets();
		String[] files = assetManager.list(assetPath);
		for(String file : files) {
			String path = assetPath + File.separator + file;

			// 파일로 열 수 있는 경우 파일로 판단
			InputStream fileIs = null;
			try {
				fileIs = assetManager.open(path, AssetManager.ACCESS_BUFFER);
			} catch (IOException e) {
				fileIs = null;
			}
			if (fileIs != null) {
				copyFile(fileIs, path);
			} else { // 디렉토리 인 경우 재귀호출
				File dir = new File(stRootDir + path);
				dir.mkdir();
				copyFiles(path);
			}
		}
	}

	/**
	 * 파일을 복사한다.
	 *
	 * @param is FileInputStream
	 * @param path 복사할 파일명
	 * @throws IOException
	 */
	private void copyFile(InputStream is, String path) throws IOException {

		BufferedInputStream in = new BufferedInputStream(is);
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(stRootDir + path));

			byte[] b = new byte[BUFFER_SIZE];
			while (true) {
				int read = in.read(b, 0, BUFFER_SIZE);
				if(read == -1) { break; }

				out.write(b, 0, read);

				numReceived += (float) read;
				numRemaining = nSrcFileSize - numReceived;
				float numPercentage = numReceived * 2 / ((float) nSrcFileSize);
				fnPercentage = 100 * numPercentage ;

				if (fnPercentage > 100) {
					fnPercentage = (float)100;
				}

				// callback
				if(ResCopyCallBackObj != null) {

					ResCopyCallBackObj.onProgress(CommonLibUtil.getResourceString(ctx, "mp_resource_is_copying"), (int)nSrcFileSize, read, (int)numRemaining, (int)fnPercentage);
				}
			}

			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
			in.close();
		}
	}


	// 압축을 풀면서 대상 디렉토리에 복사한다.
	private boolean unZip(InputStream is, File unZippedDir) throws IOException {
		boolean result = true;
		ZipInputStream zipInputStream = new ZipInputStream(is);

		ZipEntry zentry = null;
		float numReceivedUnZip = 0;	//압축풀기에서 Received

		while ((zentry = zipInputStream.getNextEntry()) != null) {
			String fileNameToUnzip = zentry.getName();
			File targetFile = new File(unZippedDir, fileNameToUnzip);

			if (zentry.isDirectory()) {
				targetFile.mkdir();
			} else {
				File dir = new File(targetFile.getParent());
				if( !dir.exists() ) {
					dir.mkdirs();
				}
				FileOutputStream fos = null;
				try {
					try {
						fos = new FileOutputStream(targetFile);
						String targetFileName = targetFile.getName();

						byte[] buffer = new byte[BUFFER_SIZE];
						int len = 0;
						float fnPercentage = 0;

						// 파일을 복사하는 부분.
						while ((len = zipInputStream.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
							float numRemaining = 0;
							numReceivedUnZip += (float) len;

							numRemaining = nSrcFileSize - numReceivedUnZip;
							fnPercentage = 100 * (numReceivedUnZip / ((float) nSrcFileSize));

							// callback
							if (ResCopyCallBackObj != null) {
								ResCopyCallBackObj.onProgress(targetFileName, (int) nSrcFileSize, len, (int) numRemaining, (int) fnPercentage);
							}
						}
					} finally {
						if (fos != null)
							fos.close();
					}
				} catch (Exception e) {
					PLog.printTrace(e);
					result = false;
					break;
				}
			}
		}

		if (zipInputStream != null) {
			zipInputStream.close();
		}

		return result;
	}

	// 에러시 사용자에게 보여지기 전에 콜백으로 처리를 위한 추상 클래스
	public static abstract class ResourceCopyCallBack {
		/**
		 * 리소스 복사 성공됐을 때 처리하는 기능 정의
		 */
		public abstract void onSuccess();

		/**
		 * 리소스 복사 진행상태 콜백
		 * @param szCopyFile 복사 진행되는 파일명
		 * @param nTotalSize 전체 파일 사이즈
		 * @param nProgressSize 실제 읽은 사이즈
		 * @param nRemainSize 진행 남은 사이즈
		 * @param nPercentage 퍼센테이지
		 */
		public void onProgress(String szCopyFile, int nTotalSize,  int nProgressSize, int nRemainSize, int nPercentage){};

		/**
		 * 리소스 복사를 실패했을 때 처리하는 기능 정의
		 * @param errType (FAIL, EXT_MEM_NOT_AVAIL, INSUFFICIENT_MEMORY) 중의 한개
		 * @param e Exception 객체
		 */
		public void onFail(String errType, Exception e){
			PLog.printTrace(e);
		};
	}

}
