/*
 * Handles requests for a local HTTP server built on HttpCore. The request URI is URL-decoded and
 * stripped of its leading slash, then checked by isAllowedPath and checkHtmlFile. A rejected
 * request gets either a 302 to the configured error page or a generated 404 page. An accepted
 * request gets a deferred entity whose producer, when the body is sent, pulls bytes in turn from
 * the interface script, the font cache, files, assets or resolved paths. The response carries a
 * content type guessed from the name and an open CORS header.
 */
package m.client.android.library.core.lws.webserver;

import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.net.URLDecoder;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.MainActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class HomePageHandler implements HttpRequestHandler 
{
	private Context context = null;
	CommonLibHandler commHandle = CommonLibHandler.getInstance();

	public HomePageHandler(Context context)
	{
		this.context = context;
	}
	
	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
		
		// Decoding happens before the checks, so an encoded "%2e%2e" is examined as "..". For
		// example, "/res/www/a.html" becomes "res/www/a.html".
		String _tmp = URLDecoder.decode(request.getRequestLine().getUri(), "UTF-8");
		if(_tmp.startsWith("/"))
			_tmp = _tmp.substring(1);
	
		final String uri = _tmp;

		// isAllowedPath runs first, and checkHtmlFile is skipped once it fails.
		if(!isAllowedPath(uri) || !checkHtmlFile(uri))
		{
            CommonLibHandler libHandler = CommonLibHandler.getInstance();
            String errorPage = libHandler.g_strErrorPageName;
            
            if(errorPage != null && errorPage.length() > 0)
            {
                // Bare names are rooted under /res: "error.html" becomes "/res/error.html". Any
                // name that contains "http" or "res" anywhere is left as given.
                if(!errorPage.contains("http") && !errorPage.contains("https") && !errorPage.contains("res"))
                {
                	if(!errorPage.startsWith("/"))
            			errorPage = "/" + errorPage;
                    
                	errorPage = "/res" + errorPage;
                }
                
                // Redirects with 302 and a Location header, so the client loads the error page
                // itself.
                response.setStatusCode(HttpStatus.SC_MOVED_TEMPORARILY);
                response.setHeader("Location", errorPage);
            }
            else
            {
                // With no error page configured, the handler answers 404 with an inline HTML page.
                response.setStatusCode(HttpStatus.SC_NOT_FOUND);
                EntityTemplate body = new EntityTemplate(new ContentProducer() 
                {
                    @Override
                    public void writeTo(final OutputStream outstream) throws IOException 
                    {
                        OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                        writer.write("<!DOCTYPE html> " +
                                     "<html lang=\"en\"> " +
                                     "<head> " +
                                     "<style> " +
                                     "* { margin:0; padding:0; }; " +
                                     "html, body { width:100%; height: 100%; color:#646464; font-family:Helvetica, Arial, sans-serif; }; " +
                                     "section { position: absolute; top: 0; left: 0; right: 0; width: 100%; min-height: 100%; }; " +
                                     ".container { position: absolute; top: 50%; margin-top: -100px; width: 100%; text-align: center; }; " +
                                     ".row { position: relative; width: 100%; float: left; clear: both; font-size: 24px; text-align: center; margin:16px 0; }; " +
                                     ".row button { margin:0; padding: 8px; background-color: #646464; color: #e4e4e4; border:none; }; " +
                                     "</style> " +
                                     "</head> " +
                                     "<body> " +
                                     "<section> " +
                                     "<div class=\"container\"> " +
                                     "<div class=\""+"row"+"\"> " +
                                     "<p>");
                        
                        writer.write("File ");
                        // The URI is HTML-encoded so the page shows it as text rather than markup.
                        writer.write(TextUtils.htmlEncode(uri));
                        writer.write(" not found");
                        
                        writer.write("</p> " +
                                     "</div> " +
                                     "<div class=\""+"row"+"\"> " +
                                     "</div> " +
                                     "</div> " +
                                     "</section> " +
                                     "</body> " +
                                     "</html>");
                        writer.flush();
                    }
                        
                });
                body.setContentType("text/html; charset=UTF-8");
                response.setEntity(body);
            }
		}
	    else
	    {
	    	// EntityTemplate calls writeTo only when the response body is written, so every lookup
	    	// below happens at send time.
	    	HttpEntity entity = new EntityTemplate(new ContentProducer()
	        {
	        	// Non-null only for a font that is not yet cached; it gathers a copy of the bytes
	        	// as they are sent.
	        	private ByteArrayOutputStream bos = null;
	            @Override
	            public void writeTo(final OutputStream outstream) throws IOException 
	            {
	        		
	        		Logger.setStartTime();

	            	InputStream is = null;
	            	try{
				    	bos = null;
				    	byte[] buf = null;
				    	
				    	// Font files are cached in memory after the first read
				    	if(uri != null && (uri.toLowerCase().contains(".ttf") || uri.toLowerCase().contains(".eot") || uri.toLowerCase().contains(".woff"))) {
				    		if(CommonLibHandler.getInstance().getTTFMemroy(uri) == null) {
				    			bos = new ByteArrayOutputStream();
				    		} else {
				    			buf = CommonLibHandler.getInstance().getTTFMemroy(uri);
				    		}
				    	}
				
				    	// The interface script is always served from the in-memory string, using
				    	// the platform default charset, even when buf is already set.
				    	if(uri.contains("wni/wnInterface.js")) {
		        			PLog.i("", "--> import wnInterface.js");
		        			buf = commHandle.getWJavascriptString().getBytes();
				    	} else if(buf == null) {
				            // Outside develop mode and first run, the handler first tries the file
				            // at the relative URI; otherwise it goes straight to assets.
				            if( !commHandle.g_bDevelopMode && !commHandle.g_bFirstExecuting )
				            	buf = IOUtils.getBytesFromFile(uri);
				
				            if(buf == null) {
				            	is = IOUtils.getStreamFromAsset(context, uri);
				            }
				
				            // If the asset lookup also failed, the handler tries "/" + uri as an
				            // absolute path, then the path returned by IOUtils.getRealPath.
				            if(is == null) {
				            	StringBuilder strBud   = new StringBuilder();
				            	strBud.append("/");
				            	strBud.append(uri);
				            	
				        		String path  = strBud.toString();
				        		File   fp    = new File(path);
				        		
				        		if(fp.exists()) {
				        			buf = IOUtils.getBytesFromFile(uri);						
				        		} else {
				        			path = IOUtils.getRealPath(context, path);

				        			fp = new File(path);
				                    if(fp.exists()) {
				                    	buf = IOUtils.getBytesFromFile(path);
				                    }
				        		}
				            }
				    	}

			    		// A buffer is written in one call. An asset stream is copied in 8 KB
			    		// chunks, and each chunk is mirrored into bos when caching.
			    		if(buf != null){
			    			outstream.write(buf);
			    			
			    			if(bos != null) {
			    				bos.write(buf);
			    			}
			    		}else if(is != null){
			    			byte[] readBuff = new byte[8192];
			    			BufferedInputStream bis = new BufferedInputStream(is);
			    			int read = -1;
			    			
			    			while ((read = bis.read(readBuff)) != -1)
			    			{
			    				outstream.write(readBuff, 0, read);
			    				
			    				if(bos != null) {
				    				bos.write(readBuff, 0, read);
				    			}
			    			}
			    		}
		
		    			// The font is cached only after the whole body has been written, so an
		    			// exception during the copy leaves the cache empty.
		    			if(bos != null) {
		    				CommonLibHandler.getInstance().putTTFMemroy(uri, bos.toByteArray());
		    				
		    				bos.flush();
		    				bos.close();
		    				bos = null;
		    			}

			    		// The producer closes the response stream itself once the body is
			    		// complete.
			    		if(outstream != null) {
			    			outstream.flush();
				    		outstream.close();
			    		}

			    		if(is != null) {
			    			is.close();
			    		}
			    		
		        		Logger.setEndTime();
	            	} catch(Exception e) {
	            		e.printStackTrace();
	            	} finally {
	            		if(is != null) {
	            			try { is.close(); } catch(IOException ignored) {}
	            		}
	            	}
	            }
	        }); 
	
			// URLConnection.guessContentTypeFromName may return null for an unknown extension,
			// which leaves the entity untyped.
			String contentType = URLConnection.guessContentTypeFromName(uri);
	        
			((EntityTemplate) entity).setContentType(contentType);
	
			// Lets pages of any origin read these responses.
			response.setHeader("Access-Control-Allow-Origin", "*");
	    	response.setEntity(entity);
			
			if(uri.endsWith(".html") || uri.endsWith(".htm"))
			{
				try
				{
					AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
					am.isEnabled();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
	    }
	}
	
	/**
	 * Wrapping the URI in slashes catches ".." as a whole segment at the start or end; for
	 * example, "../x" becomes "/../x/". A path that does not exist as an absolute file is allowed,
	 * because later lookups may still find it in assets. An existing file must canonicalize, with
	 * symlinks resolved, to a path under the app's data directory. An IOException denies the
	 * request.
	 */
	private boolean isAllowedPath(String uri)
	{
		if(("/" + uri + "/").contains("/../"))
			return false;
		File fp = new File("/" + uri);
		if(!fp.exists())
			return true;
		try {
			String base = new File(context.getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
			return fp.getCanonicalPath().startsWith(base);
		} catch(IOException e) {
			return false;
		}
	}

	/**
	 * Applies only when the top activity is a MainActivity. The last segment of that activity's
	 * screenName is compared with the URI: for "www/html/main.html", the segment "main.html" must
	 * appear in the URI. When it does, the file or its ".enc" form has to exist, on disk in
	 * release mode or in assets in develop or first-run mode. A null screenName, or a URI that
	 * does not contain the segment, passes.
	 */
	private boolean checkHtmlFile(String uri)
	{
		boolean result = true;
        
    	if(ActivityHistoryManager.getInstance().getTopActivity() instanceof MainActivity) {
    		MainActivity mainActivity = (MainActivity) ActivityHistoryManager.getInstance().getTopActivity();
    		
    		if(mainActivity != null)
    		{
    			String screenName = mainActivity.screenName;
    			if(screenName == null)
                	return result;
                	
    			String[] list = screenName.split("/");
   				      
    			if(list != null && list.length > 0)
    			{
    				screenName = list[list.length - 1];
    	            if(uri.contains(screenName))
    	            { 
    	            	if( !commHandle.g_bDevelopMode && !commHandle.g_bFirstExecuting )
    	                {
    	            		File file = new File(uri+".enc");
    	                	if(file.exists())
    	                	{
    	                		result = true;
    	                	}
    	                	else
    	                	{
    	                		File file1 = new File(uri);
        	                	if(file1.exists())
        	                	{
        	                		result = true;
        	                	}
        	                	else
            					{
            						result = false;
            					}
    	                	}
    	                }
    	            	else
    					{
    	            		if(FileUtil.isExistAssetsFile(context, uri+".enc") || FileUtil.isExistAssetsFile(context, uri))
    	            		{
    	            			result = true;
    	            		}
    	            		else
							{
    	            			result = false;
							}
    					}
    	            }
    	            else
            		{
        				result = true;
            		}
    			}	            
    		}
        	else
        	{	
        		result = false;
        	}
    	}
		
		return result;
	}
}
