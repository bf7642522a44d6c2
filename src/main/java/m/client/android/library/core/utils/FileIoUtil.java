package m.client.android.library.core.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import m.client.android.library.core.common.CommonLibHandler;

/**
 * @ClassName     : FileIoUtil.java
 * @Description     : 파일 관리
 */
public class FileIoUtil {
  private static BufferedInputStream bis;
  /**
   * The chunk size for each read/write in copyFile.
   */
  private static int BUFFER_SIZE = 4096;

  /**
   * @Title               : copyFiles
   * @fname               : copyFiles
   * @Description         : 복사하기
   * @param               : 
   * @return              :
   * @throws IOException
   */
  public static boolean copyFiles( String target_dir,String destination_dir, String overwrite ) throws IOException{

    // Copies nothing and returns true when target_dir is not a directory.
    File target = new File( target_dir);
    boolean result = false;


    //source가 디렉토리일때
    if(target.isDirectory()){

      // 디렉토리를 새로만들고
      File destination = new File( destination_dir );
      // Only the last path level is created; the parent of destination_dir must already exist.
      destination.mkdir();

      File[] target_list = target.listFiles();

      //target이 directory
      for( int i =0 ; i < target_list.length ; i++){

        String fileName = target_list[i].getName();

        //파일명에 .이 있으면 file명으로 판단
        if(fileName.contains(".")){

          // Entry names containing a dot are copied as files; all others are handled as
          // subdirectories.
          result = copyFile(target_dir + File.separator + fileName, destination_dir + File.separator + fileName, overwrite);

          // The first false result ends the whole walk and returns false. Files already copied
          // stay in place.
          if(result){
            //성공
          }else{
            //실패
            return result;
          }

        }else{
          //재귀호출
          // 디렉토리 생성
          File _dir =  new File( destination_dir);
          _dir.mkdir();

          result = copyFiles(target_dir + File.separator + fileName  , destination_dir + File.separator + fileName , overwrite);

          if(result){
            //성공
          }else{
            //실패
            return result;
          }
        }
      }
    }
    return true;
  }

  /**
   * @Title               : copyFile
   * @fname               : copyFile
   * @Description         : 파일 복사
   * @param               : 
   * @return              :
   * @throws IOException
   */
  public static boolean copyFile( String target_path, String destination_path, String overwrite) throws IOException{
    boolean result = false;
    File target_file = new File(target_path);
    File destination_file = new File(destination_path);

    // Only the exact string "YES" overwrites. Otherwise an existing destination returns false,
    // which also aborts copyFiles.
    if (overwrite.equals("YES") || !destination_file.exists()) {
        // 원본 파일을 읽을 스트림
        FileInputStream fis = new FileInputStream(target_file);

        BufferedInputStream bis = new BufferedInputStream(fis);
        BufferedOutputStream bos = null;
        try {
        // 복사되어질 파일을 만들어낼 스트림
        //파일에 디렉토리를 만들어야하는지 확인하고 만들어준다.
        String dirPath = destination_path.substring(0, destination_path.lastIndexOf("/"));
        // destination_path must contain "/", since the parent directory is taken from the last
        // "/".
        File file = new File(dirPath);

        if(!file.exists()) {
            file.mkdirs();
        }
        
        bos = new BufferedOutputStream(new FileOutputStream(destination_path));

        // Copies in BUFFER_SIZE chunks until read() returns -1.
        byte[] buffer = new byte[BUFFER_SIZE];

        while (true) {
            // 파일을 읽을만큼 읽고
            int read = bis.read(buffer, 0, BUFFER_SIZE);

            // 다 읽었으면 그만두고
            if (read == -1) {
                break;
            }

            // 쓴다
            bos.write(buffer, 0, read);
        }
        
        bos.flush();
        bos.close();
        result = true;
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
            } finally {
                bis.close();
            }
        }
    }

    return result;

  } 

  /**
   * @throws IOException
   * @Title               : readFile
   * @fname               : readFile
   * @Description         : 파일 읽기
   * @param               : path 파일 경로, encodetype 읽어올 파일 encode type
   * @return              : 읽어온 String
   */
  public static String readFile(String path, String encodetype) throws IOException{
    File sourceFile = new File(path);
    String return_str = null;
    byte[] fdata = null;
    RandomAccessFile ras = new RandomAccessFile(sourceFile, "r" );

    try{
      // The whole file is read into one array sized from its length and filled by a single read
      // call.
      fdata = new byte[(int) ras.length()];
      ras.read(fdata);
    }catch(Exception e){
      PLog.printTrace(e);
    }finally{
      if(ras != null){ 
        ras.close(); 
      }
    }
    if(fdata != null) {
      // Only the exact names "UTF-8" and "EUC-KR" are recognized; any other value decodes as
      // UTF-8.
      if(encodetype.equals("UTF-8")){
        return_str = new String(fdata, "UTF-8");
      }else if(encodetype.equals("EUC-KR")){
        return_str = new String(fdata, "EUC-KR");
      }else{
        return_str = new String(fdata, "UTF-8");
      }
    }
    
    return return_str;
  }
  /**
   * @Title               : writeFile
   * @fname               : writeFile 
   * @Description         : 파일 쓰기 (파일 끝에 이어쓰기)
   * @param               : path 파일 경로, content 쓸 내용
   * @return              : 성공여부
   */
  public static boolean writeFile(String path, String content)  {
    File writeFile = new File(path);
    boolean result = true;
    RandomAccessFile ras;
    
    try {
      // Mode "rw" creates the file when it does not exist.
      ras = new RandomAccessFile(writeFile, "rw");

      try{
        // Encoded with the platform default charset.
        byte[] fdata = content.getBytes();
        // Seeking to the end makes every write an append.
        ras.seek(ras.length());
        ras.write(fdata);
      }catch(Exception e){
        PLog.printTrace(e);
        result = false;
      }finally{
        if(ras != null){
          try {
            ras.close();
          } catch (Exception e) {
            PLog.printTrace(e);
            result = false;
          }
        }
      }
    } catch (Exception e) {
      PLog.printTrace(e);
      result = false;
    }
    
    return result;
  }

  /**
   * @Title               : removeDir
   * @fname               : removeDir
   * @Description         : 받은 문자열의 디렉토리를 하위파일까지 삭제
   * @param               : path 삭제할 경로
   * @return              : void
   */
  public static void removeDir( String path ){

    File root = new File( path );

    // A missing path is silently ignored.
    if( root.exists() ) {
      File[] files = root.listFiles();

      for( File file : files ) {

        //하위 디렉토리 파일이 존재하는지 재귀호출을 한다.
        if( file.isDirectory() ) {
          // Children are emptied first, because File.delete() fails on a non-empty directory.
          removeDir( file.getAbsolutePath( ) );
        }
        file.delete();
        Logger.i(file.getName()+"  deleted");
      }

      //하위디렉토리가 있다가도 모두 제거해 나가면 디렉토리는 비어있게 된다. 그러면 비어있는 디렉토리도 삭제를 해주자.
      root.delete();
      Logger.i(root.getName()+"  deleted");
    }
  }
  /**
   * @Title               : removeFile
   * @fname               : removeFile
   * @Description         : 받은 문자열의 파일 삭제
   * @param               : path 삭제할 경로
   * @return              : void
   */
  public static void removeFile( String path ){

    File file = new File(path);
    
    // The result of delete() is ignored, so a missing file is not reported.
    file.delete();
    Logger.i(file.getName()+"  deleted");
   
  }
  
  /**
   * @Title               : getRootPath
   * @fname               : getRootPath
   * @Description         : rootpath return
   * @param               : 
   * @return              : String
   */
  public static String getRootPath() {

    return CommonLibHandler.getInstance().g_strRootDir;
  }

  /**
   * @Title               : toHexString
   * @fname               : toHexString
   * @Description         : Byte 배열을 Hex String 으로 변환 한다.
   * @param               : bytes 변환할 배열, offset 시작위치, length 길이
   * @return              : String
   */
  public static String toHexString(byte[] bytes, int offset, int length) {
    if (bytes == null) {
        return null;
    }

    StringBuffer buff = new StringBuffer();
    // Writes two lowercase hex digits per byte, high nibble first; for example, {0x0A, (byte)0xFF}
    // gives "0aff". The range offset..offset+length must lie inside the array.
    for (int i = offset; i < (offset + length); i++) {
        buff.append(Integer.toString((bytes[i] & 0xf0) >> 4, 16));
        buff.append(Integer.toString((bytes[i] & 0x0f), 16));
    }

    return buff.toString();
  }

  /**
   * @Title               : toBytesFromHexString
   * @fname               : toBytesFromHexString
   * @Description         : Hex String 을 Byte 배열로 변환 한다.
   * @param               : digits 변환할 Hex String
   * @return              : byte[]
   */ 
  public static byte[] toBytesFromHexString(String digits)
      throws IllegalArgumentException, NumberFormatException {

    if (digits == null) {
        return null;
    }

    int len = digits.length();
    // An odd number of digits cannot form whole bytes.
    if ((len % 2) == 1) {
      throw new IllegalArgumentException("For input string: \"" + digits + "\"");
    }
    len = len / 2;
    byte[] bytes = new byte[len];
    for (int i = 0; i < len; i++) {
      // Each pair is parsed as 0-255 and narrowed to a byte, so "ff" becomes -1; a non-hex pair
      // throws NumberFormatException.
      bytes[i] = (byte) Short.parseShort(digits.substring(i * 2, i * 2 + 2), 16);
    }
    return bytes;
  }
 }
