package m.client.android.library.core.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.StringTokenizer;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;

/**
 * assets folder에 있는 파일을 지정된 경로로 복사하고, 파일 읽기/쓰기/삭제를 처리한다.<br>
 */
public class FileUtil {

	private static AssetManager mAssetManager = null;

	private static int BUFFER_SIZE = 4096 * 1;
	private static String mPath = null;

	/**
	 * This must be called before any copy method. sPath is joined to asset paths by plain
	 * concatenation, so it needs its own trailing separator.
	 */
	public static void Init(AssetManager assetManager, String sPath) {
		FileUtil.mAssetManager = assetManager;
		FileUtil.mPath = sPath;
	}

	public static void copyResource(String szDir) throws Exception {
		if (FileUtil.mAssetManager == null) {
			// 초기화되지 않은 경우 예외를 던져 초기화 유도.
			throw new Exception("Need Initialization");
		}

		File file = new File(mPath + szDir);
		// mkdir creates only the last level, so its parent must already exist.
		file.mkdir();

		copyFiles(szDir);
	}

	private static void copyFiles(String dir) throws IOException {
		String[] names = mAssetManager.list(dir);
		for (String szName : names) {
			String szPath = dir + File.separator + szName;
			// 이름에 "."이 있으면 파일, 없으면 디렉토리로 간주한다.
			if (szName.contains(".")) {
				InputStream is = mAssetManager.open(szPath);
				try {
					copyFile(is, szPath);
				} finally {
					is.close();
				}
			} else {
				File file = new File(mPath + szPath);
				file.mkdir();
				copyFiles(szPath);
			}
		}
	}

	private static void copyResourceFile(String szSourceFile) throws IOException {
		AssetFileDescriptor fd = mAssetManager.openFd(szSourceFile);
		FileInputStream inputStream = new FileInputStream(fd.getFileDescriptor());
		copyFileUsingChannel(inputStream, szSourceFile);
		fd.close();
	}

	/**
	 * The destination is overwritten, not appended. io is read to its end but is not closed here.
	 */
	public static void copyFile(InputStream io, String szFileName) throws IOException {
		BufferedInputStream in = new BufferedInputStream(io);
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(mPath + szFileName));
		try {
			int len;
			byte[] buff = new byte[BUFFER_SIZE];
			while ((len = in.read(buff, 0, BUFFER_SIZE)) != -1) {
				out.write(buff, 0, len);
			}

			out.flush();
		} finally {
			out.close();
		}
	}

	// 파일을 덮어씌울 때 Update
	public static void updateFile(InputStream io, String szFileName) throws IOException {
		FileUtil.copyFile(io, szFileName);
	}

	private static void fileCopyMapped(String szFile) throws IOException {
		// create output stream for the destination file
		FileOutputStream fout = new FileOutputStream(mPath + szFile);

		// get the input stream from the APK
		InputStream fin = mAssetManager.open(szFile);
		ReadableByteChannel src = Channels.newChannel(fin);

		// allocate buffer
		ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
		// get output file into Channel
		FileChannel dest = fout.getChannel();

		// do the file content copy
		while (src.read(buffer) != -1) {
			// flip switches the buffer from filling to draining. The inner loop repeats because a
			// single write may take only part of the buffer.
			buffer.flip();
			while (buffer.hasRemaining())
				dest.write(buffer);

			buffer.clear(); // Get ready for another read-write
		}

		if (dest != null)
			dest.close();
		if (src != null)
			src.close();
		if (fout != null)
			fout.close();
	}

	/**
	 * szOutPath is a full path and is not prefixed with mPath. Errors are logged, not thrown. All
	 * four streams and channels are closed, including the caller's input stream.
	 */
	public static void copyFileUsingChannel(FileInputStream finputStream, String szOutPath) {
		FileOutputStream foutputStream = null;
		FileChannel fcin = null;
		FileChannel fcout = null;
		try {
			foutputStream = new FileOutputStream(szOutPath);
			fcin = finputStream.getChannel();
			fcout = foutputStream.getChannel();

			long siz = fcin.size();

			fcin.transferTo(0, siz, fcout);
		} catch (Exception e) {
			PLog.printTrace(e);
		} finally {
			try {
				if (null != fcout) fcout.close();
			} catch (IOException e) {
			}
			try {
				if (null != fcin) fcin.close();
			} catch (IOException e) {
			}
			try {
				if (null != foutputStream) foutputStream.close();
			} catch (IOException e) {
			}
			try {
				finputStream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Asset 파일 데이터를 리턴.
	 * 
	 * @param sFile
	 * @return 리턴된 바이트 배열
	 * @throws IOException
	 */
	public static byte[] readFileFromAsset(Context con, String sFile) throws IOException {

		AssetManager aManager = null;
		InputStream inputStream = null;
		aManager = con.getAssets();
		inputStream = aManager.open(sFile, AssetManager.ACCESS_BUFFER);
		byte[] result = new byte[inputStream.available()];
		inputStream.read(result);
		if (inputStream != null) inputStream.close();
		return result;
	}

	/**
	 * Asset 파일을 inputStream 에 쓰고 리턴
	 * 
	 * @param sFile
	 * @return 리턴된 InputStream
	 * @throws IOException
	 */
	public static InputStream readFileFromAsset_InputStream(Context con, String sFile) throws IOException {

		AssetManager aManager = null;
		InputStream inputStream = null;
		aManager = con.getAssets();
		inputStream = aManager.open(sFile, AssetManager.ACCESS_BUFFER);
		return inputStream;
	}

	/**
	 * Asset 파일 라인단위로 파싱하여 Parameters 에 input
	 * 
	 * @param context
	 * @param sFile
	 * @return 파싱된 Parameters
	 * @throws IOException
	 */
	public static Parameters readFileByLineFromAsset(Context context, String sFile) throws IOException {
		String strLine;

		AssetManager aManager = null;
		InputStream inputStream = null;
		aManager = context.getAssets();
		inputStream = aManager.open(sFile, AssetManager.ACCESS_BUFFER);
		DataInputStream in = new DataInputStream(inputStream);
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		Parameters params = new Parameters();

		try {
			while ((strLine = br.readLine()) != null) {
				// Tokens are taken as key/value pairs, so "a=1=b=2" stores a→1 and b→2. A key that
				// starts with "#" ends the line, so it and the rest of the line are not stored. A key
				// without a value is stored with "".
				StringTokenizer st = new StringTokenizer(strLine, "=");
				while (st.hasMoreTokens()) {
					String key = st.nextToken().trim();
					if (key.startsWith("#")) {
						break;
					}
					String value = st.hasMoreTokens() ? st.nextToken().trim() : "";
					params.putParam(key, value);
				}

			}
		} finally {
			inputStream.close();
			in.close();
			br.close();
		}

		return params;
	}

	/**
	 * sdcard 로부터 파일 읽어오기.
	 * 
	 * @param szPath
	 * @return 파일데이터가 들어있는 fData 리턴. 파일을 열 수 없으면 null 리턴
	 */
	public static byte[] readFile(String szPath) {
		File szFilename = new File(szPath);
		byte[] fdata = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = new FileInputStream(szFilename);
			bis = new BufferedInputStream(fis);
		} catch (Exception e) {
			// error message
			PLog.printTrace(e);
			e.printStackTrace();
			return fdata;
		}
		try {
			fdata = new byte[fis.available()];
			bis.read(fdata);
		} catch (Exception e) {
			// error message
			PLog.printTrace(e);

		} finally {
			try {
				if (fis != null) fis.close();
				if (bis != null) bis.close();
			} catch (Exception e) {
				// error message
				PLog.printTrace(e);
				e.printStackTrace();
			}
		}
		return fdata;
	}

	/**
	 * assets 폴더에 있는 파일의 내용을 string 형태로 리턴한다.
	 * 
	 * @param FileName
	 * @param _context
	 * @return String 형태의 파일 내용들;
	 */
	public static String readFileFromAssets(String FileName, Context _context) {
		StringBuilder ReturnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		try {
			fIn = _context.getResources().getAssets().open(FileName, AssetManager.ACCESS_RANDOM);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = "";
			while ((line = input.readLine()) != null) {
				// Line breaks are not kept, so "a\nb" comes back as "ab". On failure it returns
				// whatever was read so far, which may be "".
				ReturnString.append(line);
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			try {
				if (isr != null) isr.close();
				if (fIn != null) fIn.close();
				if (input != null) input.close();
			} catch (Exception e2) {
				e2.getMessage();
			}
		}

		return ReturnString.toString();
	}

	/**
	 * Summary : 설정파일을 지정된 경로로 write를 한다.
	 * 
	 * @param argPath
	 *            : 파일이 저장될 디렉토리 경로
	 * @param argFile
	 *            : 파일 명
	 * @param argMsg
	 *            : 텍스트 내용
	 * @see Thread간에 동시에 접근할경우 하나의 file Stream만 허용한다.
	 */
	public static synchronized boolean writeFile(String argPath, String argFile, String argMsg) {
		boolean bRet = true;
		try {
			// The root dir, argPath and argFile are joined by plain concatenation, so argPath must
			// end with a separator.
			String sPath = CommonLibHandler.getInstance().g_strRootDir + argPath;
			PLog.i("FileUtil", "--> writeFile path[" + sPath + "], name[" + argFile + "]");

			File f = new File(sPath);
			if (!f.exists()) {
				f.mkdirs();
			}

			sPath += argFile;
			OutputStream myOutput = null;
			// The file is opened in append mode, so each call adds to the end of an existing file.
			myOutput = new BufferedOutputStream(new FileOutputStream(sPath, true));
			try {
				myOutput.write(argMsg.getBytes());
				myOutput.flush();
			} finally {
				myOutput.close();
			}

			PLog.i("", ">>>> WNI 로드 성공!!");

		} catch (FileNotFoundException e) {
			PLog.printTrace(e);
			bRet = false;

		} catch (IOException e) {
			PLog.printTrace(e);
			bRet = false;
		}

		return bRet;

	}

	/**
	 * 해당 파일의 존재유무
	 * 
	 * @param szPath
	 *            반드시 파일 전체의 절대경로를 포함하고 있어야함. ex) /dev/ut/output.bmp
	 * @return true|false
	 */
	public static boolean isExistFile(String szPath) {
		File file = new File(szPath);
		return file.exists();
	}

	/**
	 * apk 파일 안 의 특정 파일 존재유무를 확인 szPath 파일 전체의 apk file 기준의 절대경로. szPath 는
	 * 이와 같아야함. <br>
	 * ex) /assets/fw/upgrade/raw. <br>
	 */

	public static boolean isExistAssetsFile(Context context, String szPath) {
		// Existence is tested by opening the asset, so any failure to open it counts as absent.
		AssetManager assetMgr = context.getAssets();
		boolean bRet = true;
		try {
			InputStream mis = assetMgr.open(szPath);
			mis.close();
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;
	}

	/**
	 * assets 안의 해당 파일의 존재유무 체크
	 * 
	 * @param szPath
	 *            assets 기준의 파일 경로
	 * @return true 파일 존재. false 파일이 없거나 열 수 없음.
	 */
	public static boolean isExistExtFile(Context context, String szPath) {
		AssetManager assetMgr = context.getAssets();
		boolean bRet = true;
		try {
			InputStream mis = assetMgr.open(szPath);
			mis.close();
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;
	}

	/**
	 * This deletes everything under parentDir but not parentDir itself. Subdirectories are emptied
	 * first because File.delete only removes an empty directory.
	 */
	public static void removeDir(String parentDir) {
		final File root = new File(parentDir);
		if (root.exists()) {
			File[] files = root.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					removeDir(file.getAbsolutePath());
				}
				file.delete();
				Logger.i(file.getName() + "  deleted");
			}
		}
	}

	public static synchronized boolean removeFile(String filename) {
		// filename is relative to the root dir. A true result means the file existed before
		// delete() was called.
		final File f = new File(CommonLibHandler.getInstance().g_strRootDir + filename);
		if (f.exists()) {
			f.delete();
			Logger.i(f.getName() + "  deleted");
			return true;
		}

		return false;
	}

}
