/*
 * Wraps one FTP session held in mFTPClient: ftpConnect builds the client, applies optional
 * keep-alive and progress settings, connects and logs in, and the other public methods then send
 * their commands through that same instance until ftpDisconnect. Most operations catch their own
 * exceptions, log them through PLog and report failure as false or null instead of throwing.
 * Directory listings can be logged, or turned into JSON objects with name, size, date and type.
 * ftpUpload moves into the target directory and deletes any remote file of the same name before
 * storing.
 */
package m.client.android.library.core.networks.commonnet;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import m.client.android.library.core.networks.commonnet.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import m.client.android.library.core.utils.PLog;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FtpClient
{
	private final String TAG = "FtpTransManager";
	/**
	 * Null until ftpConnect runs, so the other methods must be called after a connect; each
	 * ftpConnect call replaces it with a new client.
	 */
	private FTPClient mFTPClient = null;
	
	
	/**
	 * Returns true only when the server's first reply is a positive completion and the login then
	 * succeeds; a failed greeting skips the login, and any exception is logged and also yields
	 * false.
	 */
	public boolean ftpConnect(String host, String username,String password,int port, FtpSetupOptions options)
	{
		boolean result = false;
		
		try
		{
			// A fresh client per connect means settings from an earlier session do not carry over.
			mFTPClient = new FTPClient();
			mFTPClient.setConnectTimeout(10000);
			// connecting to the host
           
				if(options != null)
				{
					// The progress listener is attached only when the options ask for transfer
					// info; it logs each chunk and prints a # per million bytes.
					if(options.isUseTransInfo)
					{
						mFTPClient.setCopyStreamListener(createListener());
					}
					
					// A negative value in the options keeps the client's default; zero and above
					// are passed as given.
					if(options.keepAliveTimeout >=0){
					    mFTPClient.setControlKeepAliveTimeout(options.keepAliveTimeout);
					}
					
					if(options.controlKeepAliveReplyTimeout >= 0){
					    mFTPClient.setControlKeepAliveReplyTimeout(options.controlKeepAliveReplyTimeout);
					}
				}
            
			mFTPClient.enterLocalPassiveMode();
			mFTPClient.connect(host, port);

			// This read timeout (20000) is applied only after connect returns, separately from the
			// 10000 connect timeout set above.
			mFTPClient.setSoTimeout(20000);
			
			// now check the reply code, if positive mean connection success
			if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
			 // login using username & password
			 result = mFTPClient.login(username, password);
			}
			
		}
		 catch (Exception e)
         {
			 PLog.i(TAG, "Error: could not connect to host " + host );
         }
		return result;
		
	}
	
	/**
	 * Returns true whenever no exception occurs, including when the client was already
	 * disconnected; it disconnects without logging out first.
	 */
	public boolean ftpDisconnect()
	{
		boolean isLogout = false;
		boolean result = false;
		
		try
		{
			if(mFTPClient.isConnected())
			{
				
				    mFTPClient.disconnect();
					PLog.i(TAG, "Ftp is disconnected!!!! ");
			}
			result = true;
			
		}
        catch (Exception e)
        {
        	PLog.i(TAG, "Error occurred while disconnecting from ftp server. isLogout[" + isLogout + "]");
        }
		
		return result;
	}
	
	/**
	 * Delegates directly with no catch, so it needs a prior ftpConnect.
	 */
	public boolean ftpIsAvailable()
	{
		return mFTPClient.isAvailable();
	}
	
	/**
	 * Returns null when the command throws, despite the throws clause.
	 */
	public String ftpGetCurrentWorkingDirectory() throws Exception
	{
		String wDir = null;
		try
		{
			wDir = mFTPClient.printWorkingDirectory();
		} catch (Exception e)
        {
			PLog.i(TAG,"Error: could not get current working directory." );
        }
		return  wDir;
	}
	public boolean ftpChangeDirectory(String directory_path)
	{
		boolean result = false;
		try
		{
			result = mFTPClient.changeWorkingDirectory(directory_path);
			PLog.i(TAG, ">> ftpChangeDirectory["+result+"]");
		} catch (Exception e)
        {
			PLog.i(TAG, "Error: could not change directory to " + directory_path );
        }
		return result;
	}
	
	/**
	 * Only logs each entry as File or Directory; errors are traced and swallowed.
	 */
	public void ftpPrintFilesList(String dir_path) throws Exception
	{
		
		try
		{
			FTPFile[] ftpFiles = mFTPClient.listFiles(dir_path);
			int length = ftpFiles.length;
			for (int i = 0; i < length; i++) {
			    String name = ftpFiles[i].getName();
			    boolean isFile = ftpFiles[i].isFile();

			    if (isFile) {				    	
				    	PLog.i(TAG,"File : " + name);
				    	
				    } else {
				    	PLog.i(TAG,"Directory : " + name);
				    }

			}
		}
		catch(Exception e)
		{
			PLog.printTrace(e);
		}
		
	}
	
	/**
	 * Appends one JSON object per entry to the caller's jsonArr and returns true only when the
	 * whole listing is processed; an exception partway through returns false but leaves the
	 * objects already added in the array.
	 */
	public boolean ftpPrintFilesList(String dir_path, JSONArray jsonArr) throws Exception
	{
		
		boolean result = false;
		
		try
		{
			FTPFile[] ftpFiles = mFTPClient.listFiles(dir_path);
			int length = ftpFiles.length;
			for (int i = 0; i < length; i++)
			{
				JSONObject dirlist = new JSONObject();
				
			    String name = ftpFiles[i].getName();
			    dirlist.put("name", name);
			    

			    // Size is stored as a decimal string, not as a number.
			    String size = Long.toString(ftpFiles[i].getSize());
			    dirlist.put("size", size);
			    
			    Calendar cal = ftpFiles[i].getTimestamp();
			    // The timestamp becomes a 14-digit string: a four-digit year, then two digits each
			    // for month, day, 24-hour hour, minute and second, in the device's default time
			    // zone.
			    SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMddHHmmss");
			    Date date = cal.getTime();
			    String datestr = formatter.format(date);
			    dirlist.put("date", datestr);
			    
			    boolean isFile = ftpFiles[i].isFile();

			    // Anything that is not a plain file is reported as DIR.
			    if (isFile)
			    {				    	
			    	PLog.i(TAG,"File : " + name);
			    	dirlist.put("type", "FILE");
			    } 
			    else 
			    {
			    	PLog.i(TAG,"Directory : " + name);
			    	dirlist.put("type", "DIR");
			    }

			    jsonArr.put(dirlist);
			}
			
			result = true;
		}
		catch(Exception e)
		{
			PLog.printTrace(e);
			result = false;
		}
		
		return result;	
	}
	
	public boolean ftpMakeDirectory(String new_dir_path) throws Exception
	{
		boolean result = false;
		try
		{
			result = mFTPClient.makeDirectory(new_dir_path);
		
		} catch (Exception e)
        {
           PLog.i(TAG,"Error: could not create new directory named " + new_dir_path );
        }
		return result;
	}
	public boolean ftpRemoveDirectory(String dir_path) throws Exception
	{
		boolean result = false;
		try
		{
			result = mFTPClient.removeDirectory(dir_path);
		} catch (Exception e)
        {
           PLog.i(TAG,"Error: could not remove directory named " + dir_path );
        }
		return result;
	}
	public boolean ftpRemoveFile(String filePath) throws Exception
	{
		boolean result = false;
		
		try
		{
			result = mFTPClient.deleteFile(filePath);
		} catch (Exception e)
        {
           PLog.printTrace(e);
        }
		
		return result;
		
	}
	public boolean ftpRenameFile(String from, String to) throws Exception
	{
		boolean result = false;
		try
		{
			// Rename the remote file
			result = mFTPClient.rename(from, to);
		
		} catch (Exception e)
        {
			PLog.i(TAG,"Could not rename file: " + from + " to: " + to);
        }
		
		return result;
	}
	
	/**
	 * The local file is created or truncated before the transfer, so a failed download can leave
	 * an empty or partial file at desFilePath; status comes from retrieveFile.
	 */
	public boolean ftpDownload(String srcFilePath, String desFilePath) throws Exception
	{
		boolean status = false;
		FileOutputStream desFileStream = null;
		try
		{

			desFileStream = new FileOutputStream(desFilePath);
			status = mFTPClient.retrieveFile(srcFilePath, desFileStream);
			desFileStream.close();
		} catch (Exception e)
        {
			PLog.i(TAG,"download failed");
        }
		finally
		{
			// Closes again in case the try block threw before its own close.
			if(desFileStream != null) try { desFileStream.close(); } catch (IOException ignored) {}
		}
		
		return status;
	}
	
	public boolean ftpUpload(String srcFilePath, String desFileName, String desDirectory) throws Exception
	{
		boolean status = false;
		FileInputStream srcFileStream = null;
		try
		{
			srcFileStream = new FileInputStream(srcFilePath);

			// For example, desDirectory "upload" skips the change when the working directory is
			// already "/upload"; otherwise a failed change returns false, and the finally block
			// still closes the local file.
			if(!ftpGetCurrentWorkingDirectory().equals("/" + desDirectory)){
				if(!ftpChangeDirectory(desDirectory)){
					return status;
				}
			}

			// An existing remote file of that name is removed first; its result is only logged,
			// since a missing file is not treated as an error here.
			boolean delStat = mFTPClient.deleteFile(desFileName);
			PLog.i(TAG, ">> predelete ["+ delStat+"]");

			status = mFTPClient.storeFile(desFileName, srcFileStream);
			
			PLog.i(TAG, "ftpUpload status["+status+"]");
			
			srcFileStream.close();
		} catch (Exception e)
        {
			PLog.i(TAG,"upload failed");
        }
		finally
		{
			if(srcFileStream != null) try { srcFileStream.close(); } catch (IOException ignored) {}
		}
		
		
		return status;
	}


	/**
	 * Each listener keeps its own megsTotal, so the # bar continues across transfers on the same
	 * connection.
	 */
	private CopyStreamListener createListener()
	{
		return new CopyStreamListener()
		{            private long megsTotal;
		            @Override
		            public void bytesTransferred(CopyStreamEvent event) {
		                bytesTransferred(event.getTotalBytesTransferred(),
		                        event.getBytesTransferred(), event.getStreamSize());
		            	PLog.i(TAG,"upload totalBytesTrasferred[" + event.getTotalBytesTransferred()+ "], bytesTransferred[" + event.getBytesTransferred() + "], streamSize[" + event.getStreamSize() +"]");
		            }

		            @Override
		            public void bytesTransferred(long totalBytesTransferred,
		                                         int bytesTransferred, long streamSize) {
		                // Integer division gives whole millions: with megsTotal at 0 and 2,500,000
		                // bytes so far, megs is 2, two # are printed and megsTotal becomes 2;
		                // later chunks below 3,000,000 print nothing.
		                long megs = totalBytesTransferred / 1000000;
		                for (long l = megsTotal; l < megs; l++) {
		                    System.out.print("#");
		                }
		                megsTotal = megs;
		            }
		};
	}
	
	/**
	 * Delegates without catching, so an IOException reaches the caller, unlike most other methods
	 * here.
	 */
	public void toggleControlEncodingType() throws IOException {
	    mFTPClient.toggleControlEncodingType();
	}
}
