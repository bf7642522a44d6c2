/*
 * Downloads resource update packages one version after another, checks each zip against its MD5,
 * unpacks it next to the download and reports progress, success or failure through one static
 * callback. The constructor adds up the expected sizes and starts a package thread for the first
 * version. That thread deletes the version's listed files and starts one download thread per file,
 * one second apart. Each download thread either hands the work to a network manager's
 * extendResourceFileDownload method or fetches the file itself over HttpURLConnection, then
 * verifies it, unzips it and marks its item done. checkingDownloadIsDone moves on to the next
 * version once every file of the current one is done, and the first error sets a static flag that
 * running loops check so they can stop.
 */
package m.client.android.library.core.managers;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.MD5Util;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The counters, the failure flag and the callback are static and the constructor resets them, so
 * every instance and thread shares the state of one update run.
 */
public class HttpAppUpdatingManager {
		
	/* Http Communication Constraints */
    private static final int CONNECTION_TIMEOUT = 3 * 60 * 1000;	//180초
    private static final int READ_TIMEOUT = 3 * 60 * 1000;			//180초
    private static final int BUFFER_SIZE = 10240;					//10KB
    /**
     * Pause in milliseconds between starting the file downloads of one version.
     */
    private static final int DOWN_THREAD_STARTING_TIME = 1000;      //1초
    
    /*Zip Unzip Size Constraints*/
    private final static int BASE_VAR_NUM = 10240;

    /*도우미 객체 */
    private String rootDir;
    /**
     * Key into CommonLibHandler's netConnInfos that selects the network manager for the extended
     * download path.
     */
    private String targetServerName;
    /**
     * Static because static methods such as processResUpdateError and deliveryProgressInfo call
     * it.
     */
    private static HttpUpdateCallBack httpUpdateCallBack;
    private AbstractActivity callerObject;
    
    /*지정된 버전 이하의 파일들 JSONArray 형태로 받기  */
    private JSONObject[] totalUpdateItems;

    /*완료 처리된 버전 위치 */
    private int checkedVerPos = 0;

    /*전처리된 파일크기 */    
    private static int totalFileSize = 0;
    /**
     * Sum of total_file_size over all items; the constructor copies it into totalFileSize.
     */
    private static int totZipFileSize = 0;	//전처리 된 파일크기  
    private static int totPlainFileSize = 0;//압축완료된 파일크기 
    /**
     * Bytes received by all download threads together; deliveryProgressInfo and
     * addReceivedDataSize update it under the class lock.
     */
    private static int totReceivedData = 0; //다운로드된 데이터  

    /**
     * Index one past the version being downloaded. It is incremented right after a package starts,
     * so the current item is totalUpdateItems[verPos - 1].
     */
    private static int verPos = 0; //버전
    /**
     * True when no item carries total_file_size. In that case each download adds its response
     * Content-Length to totalFileSize when it starts.
     */
    private static boolean m_bIsOldServer = false; //이전 서버  
    /**
     * Set by the first error. The download and unzip loops poll it so they can stop early.
     */
    private static boolean isFailAppUpdating = false; //업데이트 실패 

    /*** Handler and Callback method for Application Updating   */
    public abstract static class HttpUpdateCallBack {
        public abstract void onSuccess();
        /**
         * Called with the last item's "version" and optional "role_id", just before the final
         * onProgress(100, 100, 0, 100) and onSuccess().
         */
        public abstract void onSuccess(String resVersion, String roleID);
        public synchronized void onProgress(int totSize, int readSize, int remainSize, int percent) {}
        /**
         * processResUpdateError calls this with "UPDATE_RESOURCE_ERROR" and a null exception.
         */
        public void onFail(String msg, Exception e) { }
    }
    /* 생성자 */
	public HttpAppUpdatingManager(JSONObject[] _updateItems,
                                  String _rootDir,
                                  String _targetServerName,
                                  HttpUpdateCallBack _httpUpdateCallBack,
                                  AbstractActivity _callerObject){

		// The array is kept by reference, and the "done" flags that download threads write into
		// its nested file objects are what checkingDownloadIsDone reads.
		totalUpdateItems = _updateItems;
		rootDir = _rootDir;
        targetServerName = _targetServerName;
		httpUpdateCallBack = _httpUpdateCallBack;
        callerObject = _callerObject;
        verPos = 0;
        isFailAppUpdating = false;
        totalFileSize = 0;
        totZipFileSize = 0;
        totReceivedData = 0;
        m_bIsOldServer = false;

        // An empty item array starts no thread, so no callback ever fires.
        if(totalUpdateItems.length > 0) {
            try {
            	int i = 0;
                for (; i < totalUpdateItems.length; i++) {
                	//m_bIsOldServer 
                	if(!totalUpdateItems[i].isNull("total_file_size")) {
                        totZipFileSize += totalUpdateItems[i].getInt("total_file_size");
                	} 
                }
                
                totalFileSize = totZipFileSize; //전처리된 전체파일사이즈 
             
                //m_bIsOldServer  
                if (totalFileSize == 0) { //transfer 0
                    m_bIsOldServer = true;
                }
            } catch (Exception e) {}
            // Starts the first version; verPos becomes 1.
            new DownloadResourcePackageThread(totalUpdateItems[verPos++]).start(); //버전 다음으로 넘어감  
        }
	}
	
	/**
	 * Only the first call sets the flag and calls onFail; later calls do nothing until
	 * setIsFailAppUpdating(false) clears the flag.
	 */
	public static void processResUpdateError(){
        if(isFailAppUpdating == false){
            isFailAppUpdating = true;
            httpUpdateCallBack.onFail("UPDATE_RESOURCE_ERROR", null);
        }
    }
	
    /**
     * Fetches one file of a version, checks its MD5, unzips it and marks its JSON item done. The
     * constructor reads the "md5" and "url" keys; if either is missing it prints the stack trace
     * and leaves the fields unset.
     */
    public class DownloadResourcesThread extends Thread {
        private String md5;
        private String downloadUrl;
        private File downFile;
        private JSONObject updateItem;
        boolean isSuccess = true;
        
        public DownloadResourcesThread(JSONObject _updateItem, String _downFileName) {
            try {
                md5 = _updateItem.getString("md5").trim();
                downloadUrl = _updateItem.getString("url").trim();
                updateItem = _updateItem;
                // rootDir is joined with no separator, so it must end in one for the zip to land
                // inside that directory.
                downFile = new File(rootDir + _downFileName);

                PLog.i("DownloadResourcesThread", downloadUrl);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        public void run() {
            // If the network manager provides extendResourceFileDownload, that method takes over
            // and nothing else in this run executes.
            boolean result = checkExtendResourceUpdate(downloadUrl, downFile, this);
            try {
                if(result == false) {
                    PLog.i("onProgress", "내부 모듈을 이용하여 다운로드 합니다.");
                    PLog.i("onProgress", "Will download res file[" + downFile.getPath() + "]");
            
                    int readSize = 0;
                    BufferedInputStream in;
                    BufferedOutputStream out;
                    
            
                    URL url = new URL(downloadUrl);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();	//http or https
                    con.setRequestMethod("GET");
                    con.setConnectTimeout(CONNECTION_TIMEOUT);
                    con.setReadTimeout(READ_TIMEOUT);
                    con.setDoInput(true);
                    con.setDoOutput(false);
                    con.connect();

                    readSize = BUFFER_SIZE;
                    byte[] buffer = new byte[readSize];
                    out = new BufferedOutputStream(new FileOutputStream(downFile));
                    in = new BufferedInputStream(con.getInputStream());
                    
                    //old 서버 일때   
                    int bytesRead = -1;
                    // In old-server mode the total grows as each response length becomes known. A
                    // response with no length, where getContentLength returns -1, adds nothing.
                    if (m_bIsOldServer) { 
                        if (con.getContentLength() > 0) {
                            synchronized (HttpAppUpdatingManager.class) {
                                totalFileSize += con.getContentLength();
                            }
                        }
                    }
                    // Each chunk goes to the shared static counter, so the percentage covers all
                    // concurrent downloads.
                    while ((bytesRead = in.read(buffer)) != -1) {
                        //업데이트가 실패 처리된 경우 중단
                        if (isFailAppUpdating) {
                            out.close();
                            in.close();
                            con.disconnect();
                            downFile.delete();
                            return;
                        }
                        out.write(buffer, 0, bytesRead);
                        deliveryProgressInfo(bytesRead);
                    }

                    out.flush();
                    out.close();
                    in.close();
                    con.disconnect();

                    // MD5 Check
                    if (!md5.equalsIgnoreCase(MD5Util.getDigest(downFile.getPath()))  ) {
                        isSuccess = false;
                    } else {
                        //파일 압축 풀기  
                        String filepath = downFile.getPath();
                        // The target is the zip's own directory, including the trailing '/'. For
                        // "/a/b/170.zip" the entries are extracted into "/a/b/".
                        String targetPath = filepath.substring(0, filepath.lastIndexOf('/') + 1);
                        //해당 파일이 풀리지 않았을때는 실패로 처리하도록  
                        if(!unZip(new FileInputStream(downFile), new File(targetPath))){
                            isSuccess = false;
                        }
                    }

                    //압축파일 삭제
                    FileUtil.removeFile(Utils.getFileNameFromUrl(downFile.getPath()));

                    if (!isSuccess) {
                        processResUpdateError();
                        Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #2");
                    } else {
                        // The flag is written into the object that totalUpdateItems holds, which
                        // is the array checkingDownloadIsDone scans.
                        updateItem.put("done", true);
                        checkingDownloadIsDone(updateItem);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                processResUpdateError();
                Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #3");
            }
        }

        /**
         * Finishes a file that is already on disk with the same steps as run: verify, unzip,
         * delete the archive and mark done. Here the hash is computed from the file contents with
         * getMD5Hash, and both sides are upper-cased before comparing.
         */
        public void downloadFinish() {
            try {
                PLog.i("DownloadResourcesThread", "downloadFinish()");
                PLog.i("DownloadResourcesThread", downFile.getPath());

                // MD5 Check
                if (!md5.toUpperCase().equals(MD5Util.getMD5Hash(FileUtil.readFile(downFile.getPath())).toUpperCase())) {
                    isSuccess = false;
                } else {
                    //파일 압축 풀기
                    String filepath = downFile.getPath();
                    String targetPath = filepath.substring(0, filepath.lastIndexOf('/') + 1);
                    if (!unZip(new FileInputStream(downFile), new File(targetPath))) {
                        isSuccess = false;
                    }
                }

                // 압축파일 삭제
                FileUtil.removeFile(Utils.getFileNameFromUrl(downFile.getPath()));

                if (!isSuccess) {
                    processResUpdateError();
                    Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #2");
                } else {
                    updateItem.put("done", true);
                    checkingDownloadIsDone(updateItem);
                }
            } catch (Exception e) {
                e.printStackTrace();
                processResUpdateError();
                Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #3-1");
            }
        }

        /**
         * Gets the network manager for targetServerName and calls
         * extendResourceFileDownload(String, File, DownloadResourcesThread) through reflection,
         * passing this thread. A missing method, or an exception thrown inside the method, lands
         * in the catches and returns false, so run falls back to its own download.
         */
        private boolean checkExtendResourceUpdate(String _updateUrl, File _downFile, DownloadResourcesThread _downloadResourcesThread) {
            boolean check = false;
            try {
                HashMap<String, Object> selectedNetInfo = (HashMap<String, Object>)CommonLibHandler.getInstance().netConnInfos.get(targetServerName);
                Object obj = CommonLibHandler.getInstance().getNetworkManager(selectedNetInfo);

                Class[] strClass = new Class[3];
                strClass[0] = String.class;
                strClass[1] = File.class;
                strClass[2] = DownloadResourcesThread.class;

                Method dymMethod = obj.getClass().getMethod("extendResourceFileDownload", strClass);
                Object result = dymMethod.invoke(obj, _updateUrl, _downFile, _downloadResourcesThread);

                PLog.i("HttpAppUpdatingManager", "extendResourceFileDownload " + (result != null ? result.getClass().getName() : null) + " : " + result);
                check = true;
            } catch (IllegalAccessException e) {}
            catch (NoSuchMethodException e) {}
            catch (IllegalArgumentException e) {}
            catch (InvocationTargetException e) {}

            return check;
        }
    }
    
    /**
     * 해당 *.ZIP 패키지를 확장/해제
     * @param zipFis 해제할 InputStream
     * @param targetDir 저장할 디렉토리
     * @return 압축 해제 성공 여부
     */
    private boolean unZip(InputStream zipFis, File targetDir) throws IOException {
        boolean isUnzip = true;
        ZipInputStream zis = new ZipInputStream(zipFis);
        ZipEntry zentry = null;

        try {
        while ((zentry = zis.getNextEntry()) != null) {
            // Another thread has already failed, so extraction stops here.
            if (isFailAppUpdating) {
                return false;
            }
            String fileNameToUnzip = zentry.getName();
            PLog.i("UpdateResource RES", "fileNameToUnzip => [ " + fileNameToUnzip + " ]");
            File targetFile;
            try {
                // An entry whose name points outside targetDir ends extraction with false.
                targetFile = resolveInsideDir(targetDir, fileNameToUnzip);
            } catch (IOException e) {
                e.printStackTrace();
                isUnzip = false;
                break;
            }
            if (zentry.isDirectory()) {
                //zip 엔트리가 디렉토리일 경우 해당 임시 디렉토리에 디렉토리 생성
                targetFile.mkdir();
            } else {
                //zip 엔트리가 파일일 경우 파일 생성
                File parent = new File(targetFile.getParent());
                if (!parent.exists())
                    parent.mkdirs();

                try {
                    unzipEntry(zis, targetFile);

                    // Keeps only one of a plain file and its ".enc" twin. Extracting "a.html.enc"
                    // deletes "a.html", and extracting "a.html" deletes "a.html.enc".
                    if (fileNameToUnzip.contains(".enc")) {
                        File removeFile = resolveInsideDir(targetDir, fileNameToUnzip.replace(".enc", ""));
                        if (removeFile.exists()) {
                            removeFile.delete();
                            Logger.i(removeFile.getName()+"  deleted");
                        }
                    } else {
                        File removeFile = resolveInsideDir(targetDir, fileNameToUnzip+".enc");
                        if (removeFile.exists()) {
                            removeFile.delete();
                            Logger.i(removeFile.getName()+"  deleted");
                        }
                    }
                } catch (Exception e) {
                    //해당 리소스를 풀지 못하는 경우에는 무조건 RESOURCE UPDATE ERROR를 처리해야 함.
                    e.printStackTrace();
                    isUnzip = false;
                    break;
                }
            }
        }

        } finally {
        // 사용한 리소스 닫기
        if (zis != null)
            zis.close();
        }
        return isUnzip;
    }

    /**
     * 압축 엔트리 이름을 대상 디렉토리 하위 경로로 변환
     * @param baseDir 대상 디렉토리
     * @param name 엔트리 이름
     * @return 대상 디렉토리 하위의 파일
     * @throws IOException 대상 디렉토리를 벗어나는 경우
     */
    private static File resolveInsideDir(File baseDir, String name) throws IOException {
        // Canonical paths resolve ".." and symbolic links. With base "/r", the name "../x"
        // resolves to "/x", which lacks the prefix "/r/", so the method throws.
        File file = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling such as "/r2/x" does not pass a plain prefix
        // test against "/r".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return file;
    }

    /**
     *  * ZipEntry 를 파일로 저장
     * @param zipInputStream 읽어들일 ZipInputStream
     * @param targetFile 추출해내는 파일의 완전한 경로
     * @throws IOException
     */
    private File unzipEntry(ZipInputStream zipInputStream, File targetFile) throws IOException {
        // Copies the current entry until read returns -1. ZipInputStream returns -1 at the end of
        // the entry, not the end of the archive. Any error is rethrown to unZip.
        int size;
        byte buffer[] = new byte[BASE_VAR_NUM];

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            int totLen = 0;
            //해당 경로에 대한 파일기록을 위한 준비를 한다
            fos = new FileOutputStream(targetFile);
            bos = new BufferedOutputStream(fos);

            // Cyclic 를 돌면서 전달받은 압축파일기록
            while ((size = zipInputStream.read(buffer)) != -1) {
                totLen += size;
                bos.write(buffer, 0, size);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            bos.flush();
            //사용한 리소스 닫기
            if (fos != null) fos.close();
            if (bos != null) bos.close();
        }
        return targetFile;
    }
    
    /**
     * Handles one version: it deletes the paths in "remove_files", both plain and with ".enc",
     * then starts a download thread for each entry in "files". If either key is missing, the
     * arrays stay null, and the exception this causes in run is reported as a failure.
     */
    private class DownloadResourcePackageThread extends Thread {
        private JSONArray resourceFilesByVersion; //해당 버전 파일목록 
        private JSONArray removeFilesByVersion; //해당 버전 삭제 파일목록 

        public DownloadResourcePackageThread(JSONObject _updateFiles) {
            try {
                resourceFilesByVersion = _updateFiles.getJSONArray("files");
                removeFilesByVersion = _updateFiles.getJSONArray("remove_files");

            } catch (Exception e) {}
        }
        
        public void run() {
            boolean isSuccess = true;
            
            try {
                /*이전에 삭제해야할 파일들을 삭제*/
                for (int j = 0 ; j < removeFilesByVersion.length() ; j++) {
                    FileUtil.removeFile(removeFilesByVersion.getString(j).trim());
                    FileUtil.removeFile(removeFilesByVersion.getString(j).trim()+".enc");
                }

                for(int j = 0 ; j < resourceFilesByVersion.length() ; j++) {
                    String filePrefix = Long.toString(Calendar.getInstance().getTimeInMillis());
                    // The name is a millisecond timestamp followed by the index; prefix "1000"
                    // with j = 2 gives "10002.zip".
                    String _fileName = filePrefix + j + ".zip";
                    
                    new DownloadResourcesThread(resourceFilesByVersion.getJSONObject(j), _fileName).start();

                    //1초 있다가 다음 다운로드
                    Thread.sleep(DOWN_THREAD_STARTING_TIME);
                }
            } catch (Exception e) {
                e.printStackTrace();
                isSuccess = false;
            }
            
            // A failure is reported only when a callback has been set.
            if(httpUpdateCallBack != null && !isSuccess) {
                processResUpdateError();
                Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #1");
            }
        }
    }
    
    /**
     * Synchronized, so download threads that finish at the same time check and advance one at a
     * time. It returns early while any file of the current version lacks done = true.
     */
    private synchronized void checkingDownloadIsDone(JSONObject doneObject) {
        try {
            JSONArray selectedFiles = totalUpdateItems[verPos - 1].getJSONArray("files");
            //파일이 모두 다운로드가 끝났는지 검사
            for(int j = 0 ; j < selectedFiles.length() ; j++ ) {
                if(selectedFiles.getJSONObject(j).isNull("done") || !selectedFiles.getJSONObject(j).getBoolean("done")) {
                    PLog.i("UpdateResource RES", "Resource download is not finished.");
                    return;
                }
            }

            // Once one caller has advanced this version, later callers that also see every file
            // done return here.
            if (checkedVerPos == verPos) {
                return;
            }
            checkedVerPos = verPos;

            JSONObject updateObject = totalUpdateItems[verPos - 1];
            PLog.i("UpdateResource RES", "Resource download is successed!!");

            //update 성공시 롤 아이디를 매핑 시켜준다.
            String resID = null;
            if (updateObject.has("role_id")) resID = updateObject.getString("role_id");

            //### 남은 버전이 있으면 다음 버전 패키지 다운로드
            if (verPos < totalUpdateItems.length) {
                new DownloadResourcePackageThread(totalUpdateItems[verPos++]).start();
            } else { //### RES Update 최종 완료시 처리
                httpUpdateCallBack.onSuccess(updateObject.getString("version"), resID);

                if(httpUpdateCallBack != null) {
                    httpUpdateCallBack.onProgress(100, 100, 0, 100);
                    httpUpdateCallBack.onSuccess();
                }
            }
        } catch (Exception e) {
            // Any JSON error here, including a missing "version", is turned into a resource update
            // failure.
            processResUpdateError();
            PLog.i("UpdateResource RES", "httpUpdateCallBack.onFail #4");
        }
    }
    
    /**
     * Adds the chunk to the running total and reports it. With totalFileSize 2000 and 500 bytes
     * received, remain is 1500 and percent is 25. The readSize passed to onProgress is this
     * chunk's size, not the total so far. When totalFileSize is zero, the double division gives
     * infinity, which casts to Integer.MAX_VALUE, or NaN, which casts to 0, when nothing has been
     * received.
     */
    public synchronized static void deliveryProgressInfo(int _received) {
        totReceivedData += _received;

        int totSize = totalFileSize;
        int readSize = totReceivedData;
        int remainSize = totSize - totReceivedData;
        int percent = (int)((double)totReceivedData/(double)totalFileSize*100.0);
        
        PLog.i("UpdateResource RES", "deliveryProgressInfo total[" + totSize + "], received[" + readSize + "], remain[" + remainSize + "], percentage[" + percent + "]");
        httpUpdateCallBack.onProgress(totSize, _received, remainSize, percent);
    }
    
    /**
     * Adds to the received total without reporting progress.
     */
    public synchronized static void addReceivedDataSize(int _readSize) {
        totReceivedData += _readSize;
    }
    
    public static void setIsFailAppUpdating(boolean isFailAppUpdating) {
        // Passing false lets processResUpdateError report a failure again.
        HttpAppUpdatingManager.isFailAppUpdating = isFailAppUpdating;
    }

    public static boolean getIsFailAppUpdating() {
        return isFailAppUpdating;
    }
    
    public static void setTotReceivedData(int rData) {
    	HttpAppUpdatingManager.totReceivedData = rData;
    }
    public static int getTotReceivedData() {
        return HttpAppUpdatingManager.totReceivedData;
    } 
    
    /**
     * HTTPS 통신시에 호스트 체크를 하지 않도록 함
     */
	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) { return true; }
	};

}
