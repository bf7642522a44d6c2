/*
 * Exposes file-system operations to web pages in a WebView: each public method takes one JSON
 * options string and answers in JSON. Two families sit side by side. The wn2* methods resolve
 * paths through IOUtils.getRealPath, refuse to write into the asset area and report each location
 * as path, alias and source. The wnFileIo* methods join names onto FileIoUtil.getRootPath and
 * first check with isInsideRoot that the name stays under that root. wn2FileRead, wn2FileWrite,
 * wn2FileCopy and wn2FileMove return PROCESSING and later deliver the outcome by loading a
 * javascript: URL that calls a page function; wnFileIoReadFile returns nothing and replies the
 * same way. The progress dialog from showProgressDialog is shared state, and those asynchronous
 * paths close it with progressClear.
 */
package m.client.library.addon.file;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge object whose public methods the page calls with one JSON options string. The inherited
 * callerObject, the hosting activity, and webView carry every asynchronous reply back to the page,
 * always on the UI thread.
 */
public class WNInterfaceFile extends AbstractInterface
{

    /**
     * The activity and WebView are handed to AbstractInterface, and the methods below reach them
     * only as the inherited callerObject and webView fields.
     */
    public WNInterfaceFile(AbstractActivity callerObject, WebView webView)
    {
        super(callerObject, webView);
    }

    /**
     * Creates one file or a directory tree at a page-side path. The options need both path and
     * type. Type FILE, in any case, makes an empty file; any other value makes a directory with
     * mkdirs, so missing parents are created too. It answers FAIL for asset paths or an existing
     * target; otherwise it answers SUCCESS with the relative path, the scheme alias and the full
     * source path.
     */
    public String wn2FileCreate(String setting)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            JSONObject data = new JSONObject(setting);
            String path = data.getString("path");
            String type = data.getString("type");

            // The page-side path is resolved to a full path once, and the asset check and every
            // later File use that resolved value, not the raw path.
            String fullPath = IOUtils.getRealPath(callerObject, path);
            // Asset content cannot be changed here, so creation stops before any File is built.
            if (IOUtils.isAssetResource(fullPath))
            {
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "Can't create file or directory in asset area !!");
                return jsonObject.toString();
            }

            File file = new File(fullPath);

            // An existing entry of either kind blocks creation, even when it is a directory and
            // type asks for FILE. The error echoes the raw path and type, for example already
            // created docs/a.txt FILE.
            if (file.exists())
            {
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "already created " + path + " " + type);
                return jsonObject.toString();
            }
            else
            {
                // Only FILE, in any case, creates a file; DIR and every other spelling fall to
                // mkdirs.
                if (type.equalsIgnoreCase("FILE"))
                {
                    file.createNewFile();
                }
                else
                {
                    file.mkdirs();
                }
            }

            jsonObject.put("status", "SUCCESS");
            // Success reports the same location three ways, each split back out of fullPath by
            // IOUtils: a relative path, its scheme alias and the absolute source.
            jsonObject.put("path", IOUtils.getRelativePathFromFullpath(fullPath));
            jsonObject.put("alias",IOUtils.getSchemeFromFullpath(fullPath));
            jsonObject.put("source", fullPath);
        }
        catch (Exception e)
        {

            // Any exception ends here with the same fixed message whatever type was asked for.
            // That includes a missing options key, which throws JSONException, and an IOException
            // from createNewFile when the parent folder of a FILE target does not exist.
            try
            {
                jsonObject.put("status",  "FAIL");
                jsonObject.put("error",  "Folder is not created.");
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
            return jsonObject.toString();
        }
        return jsonObject.toString();
    }

    /**
     * 파일/폴더 생성
     * 
     * @return SUCCESS | FILE/DIR ALREADY EXIST | FILE/DIR CREATE ERROR
     */
    public String wnFileIoCreate(String input_data)
    {
        // The result starts as an error. Any path that never overwrites it reports this text: a
        // JSON error, an IOException, a name outside the root, or an unknown option on a missing
        // target.
        String result = "FILE/DIR CREATE ERROR";

        String name = "";
        String option = "";
        // The target is root_Path + name joined as plain strings. isInsideRoot checks the same
        // join, so both places must keep building the path identically.
        String root_Path = FileIoUtil.getRootPath();
        File directoryFile = null;
        try
        {
            JSONObject data = new JSONObject(input_data);
            name = data.getString("name");
            option = data.getString("option");
            // Names that resolve outside the root, such as ../x, are rejected before anything
            // touches the disk.
            if (!isInsideRoot(root_Path, name))
            {
                return setResultString(result);
            }
            directoryFile = new File(root_Path + name);

            // file or directory check
            if (directoryFile.exists())
            {
                // For an entry that already exists, the requested kind decides. If the entry
                // already has that kind, the answer is ALREADY EXIST. If it is the other kind,
                // createNewFile or mkdir on the occupied path returns false, which also maps to
                // ALREADY EXIST. For example, option FILE on an existing directory gives FILE/DIR
                // ALREADY EXIST.
                if (option.equals("FILE"))
                {
                    if (directoryFile.isFile())
                    {
                        result = "FILE/DIR ALREADY EXIST";
                    }
                    else
                    {
                        result = directoryFile.createNewFile() ? "SUCCESS" : "FILE/DIR ALREADY EXIST";
                    }
                }
                else if(option.equals("DIR"))
                {
                    if (directoryFile.isDirectory())
                    {
                        result = "FILE/DIR ALREADY EXIST";
                    }
                    else
                    {
                        result = directoryFile.mkdir() ? "SUCCESS" : "FILE/DIR ALREADY EXIST";
                    }
                }
                else
                {
                    // An option other than FILE or DIR on an existing entry ends up here.
                    result = "FILE/DIR CREATE ERROR";
                }
            }
            else
            {
                // The target is missing here. mkdir makes only the final path level, unlike the
                // mkdirs in wn2FileCreate. An option other than FILE or DIR leaves the default
                // error in place.
                if (option.equals("FILE"))
                {
                    // createNewFile throws IOException when the parent folder is missing, which
                    // skips the SUCCESS assignment and keeps the default error.
                    directoryFile.createNewFile();
                    result = "SUCCESS";
                }
                else if(option.equals("DIR"))
                {
                    directoryFile.mkdir();
                    result = "SUCCESS";
                }
            }

        }
        catch (IOException e)
        {
            PLog.printTrace(e);
        }
        catch (JSONException e)
        {
            PLog.printTrace(e);
        }

        // The status text goes through the inherited setResultString to form the return value, as
        // on every exit of this method.
        return setResultString(result);
    }

    /**
     * Deletes a file or a whole directory at a page-side path. Asset paths are refused. A path
     * that is neither a file nor a directory answers File not found. Success reports the removed
     * location as path, alias and source.
     */
    public String wn2FileRemove(String setting)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            JSONObject data = new JSONObject(setting);
            String path = data.getString("path");

            String fullPath = IOUtils.getRealPath(callerObject, path);
            if (IOUtils.isAssetResource(fullPath))
            {
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "Can't remove file or directory in asset area!!");
                return jsonObject.toString();
            }

            File file = new File(fullPath);
            // Only an existing file or directory passes this test, so anything else, including a
            // missing path, is reported as File not found.
            if (file.isFile() || file.isDirectory())
            {
                if(!file.exists()){
                    jsonObject.put("status", "FAIL");
                    jsonObject.put("error", path + " doesn't exist!");
                    return jsonObject.toString();
                }
                // 파일 삭제
                if (file.isFile())
                {
                    // Plain files go through File.delete, and directories go to
                    // FileIoUtil.removeDir with the full path so their contents go too.
                    file.delete();
                }
                else
                {
                    FileIoUtil.removeDir(fullPath);
                }
            }else{
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "File not found !!");
                return jsonObject.toString();
            }
            // The SUCCESS keys are built from fullPath after removal, so they describe where the
            // entry used to be.
            jsonObject.put("status", "SUCCESS");
            jsonObject.put("path", IOUtils.getRelativePathFromFullpath(fullPath));
            jsonObject.put("alias",IOUtils.getSchemeFromFullpath(fullPath));
            jsonObject.put("source", fullPath);

        }
        catch (Exception e)
        {
            // On an exception the method returns whatever keys were already put, which is an empty
            // object when the options fail to parse.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 파일/디렉토리 삭제
     * 
     * @param input_data
     */
    public String wnFileIoDelete(String input_data)
    {
        // This default covers a name outside the root and a JSON error. It also covers a kind
        // mismatch, such as option FILE on a directory, in which case nothing is deleted.
        String result = "FILE/DIR DELETE ERROR";
        String root_Path = FileIoUtil.getRootPath();
        File directoryFile = null;
        try
        {
            JSONObject data = new JSONObject(input_data);
            String name = data.getString("name");
            String option = data.getString("option");

            // The root check runs before the File is built, so an escaping name never reaches
            // FileIoUtil's remove helpers.
            if (!isInsideRoot(root_Path, name))
            {
                return setResultString(result);
            }

            directoryFile = new File(root_Path + name);
            // file or directory check
            if (directoryFile.exists())
            {
                // The option must match the entry's kind. FILE removes only a plain file, via
                // FileIoUtil.removeFile, and DIR removes only a directory, via removeDir. Any
                // other combination leaves the default error.
                if (option.equals("FILE"))
                {
                    // FILE
                    if (directoryFile.isFile())
                    {
                        FileIoUtil.removeFile(root_Path + name);
                        result = "SUCCESS";
                    }
                }
                else if(option.equals("DIR"))
                {
                    // DIR
                    if (directoryFile.isDirectory())
                    {
                        FileIoUtil.removeDir(root_Path + name);
                        result = "SUCCESS";
                    }
                }

            }
            else
            {
                // A missing target gets its own status, distinct from the generic delete error.
                result = "FILE/DIR IS NOT EXIST";
            }
        }
        catch (JSONException e)
        {
            PLog.printTrace(e);
        }

        return setResultString(result);
    }

    /**
     * Reads a whole file or asset as text and hands it to a page callback. The method returns
     * PROCESSING at once. The read is posted to the UI thread and ends by loading
     * javascript:callback("...") with the result JSON passed as one quoted string.
     */
    public String wn2FileRead(String setting)
    {
        String path = null;
        String encoding = null;
        String useIndicator = null;
        String callback = null;
        String indicatorMsg = "파일 읽기 중입니다.";
        JSONObject jsonObject = new JSONObject();

        try
        {
            // All four keys are required. getString throws on any missing key, which skips
            // PROCESSING and leaves the returned object empty.
            JSONObject data = new JSONObject(setting);
            path = data.getString("path");
            encoding = data.getString("encoding");
            useIndicator = data.getString("useIndicator");
            callback = data.getString("callback");

            jsonObject.put("status",  "PROCESSING");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The dialog appears only when the value is exactly Y. An empty value, the literal
        // undefine in any case, and every other value skip it.
        if (!TextUtils.isEmpty(useIndicator) && !useIndicator.equalsIgnoreCase("undefine"))
        {

            if (useIndicator.equals("Y"))
            {
                showProgressDialog(null, indicatorMsg, true, false);
            }
        }

        // These finals capture the options for the Runnable below, and fullPath is resolved here,
        // before the Runnable is posted.
        final String encode = encoding;
        final String cbName = callback;
        final String fullPath = IOUtils.getRealPath(callerObject,path);

        // The read runs inside a Runnable posted to the UI thread, so the returned PROCESSING
        // status carries nothing about the file.
        callerObject.runOnUiThread(new Runnable(){

            @Override
            public void run()
            {
                String status = "SUCCESS";
                String message = "OK";
                String data = "";
                byte[] buf = null;
                int len = 0;
                // Asset paths are read through the application context and other paths from the
                // file system. A null buffer from either read becomes FAIL with FILE NOT FOUND
                // ERROR.
                if(IOUtils.isAssetResource(fullPath)){
                    buf = IOUtils.getBytesFromAsset(callerObject.getApplicationContext(), fullPath);
                }else{
                    buf = IOUtils.getBytesFromFile(fullPath);
                }

                if(buf == null)
                {
                    status = "FAIL";
                    message = "FILE NOT FOUND ERROR";
                }else
                {
                    // size is the count of bytes read, taken before decoding. For example, é
                    // stored in UTF-8 is two bytes, so one character reports size 2.
                    len = buf.length;
                    try
                    {
                        // An encoding name the runtime does not know falls back to the platform
                        // default charset instead of failing the read.
                        data = new String(buf, encode);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        data = new String(buf);
                    }
                }

                JSONObject result = new JSONObject();
                try
                {
                    result.put("status", status);

                    if (status.equals("SUCCESS"))
                    {
                        result.put("path", IOUtils.getRelativePathFromFullpath(fullPath));
                        result.put("alias",IOUtils.getSchemeFromFullpath(fullPath));
                        result.put("source", fullPath);
                        // data is stored already quoted by JSONObject.quote. Inside the result
                        // JSON it is therefore a string that itself holds a quoted, escaped
                        // literal, so the page must unquote it once more after parsing.
                        result.put("data", JSONObject.quote(data));
                        result.put("size", String.valueOf(len));
                    }
                    else
                    {
                        result.put("error", message);
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // The whole result JSON is quoted again as one JavaScript string literal, so the
                // callback receives a string to parse, not an object. cbName is inserted as it
                // stands and must name a callable function on the page.
                StringBuffer sbuff = new StringBuffer();
                sbuff.append("javascript:" + cbName + "(");
                sbuff.append(JSONObject.quote(result.toString()));
                sbuff.append(");");

                // Any dialog opened above is closed before the callback runs, on both success and
                // failure.
                progressClear();
                Logger.print("wn2FileRead:: " + sbuff.toString());
                webView.loadUrl(sbuff.toString());
            }

        });

        return jsonObject.toString();
    }

    /**
     * Reads a file under the FileIoUtil root and reports through the fixed page function
     * WNCBFileIo rather than a callback named only by the caller. The dialog is shown every time
     * before the read is posted to the UI thread, and the method itself returns nothing.
     */
    public void wnFileIoReadFile(final String input_data)
    {
        showProgressDialog(null, CommonLibUtil.getResourceString(callerObject, "mp_addon_file_reading_file"), true, false);

        callerObject.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String name = "";
                String root_Path = FileIoUtil.getRootPath();
                String resultCode = "SUCCESS"; // initialize
                String enc_str = "";

                String cb_func = null;
                JSONObject obj = new JSONObject();
                try
                {
                    JSONObject data = new JSONObject(input_data);
                    name = data.getString("name");
                    String encode = data.getString("encode");
                    cb_func = data.getString("cb_func");

                    // The root check and the existence test sit in one condition, so a name
                    // outside the root reads as FILE NOT FOUND ERROR rather than a separate error.
                    File directoryFile = new File(root_Path + name);
                    // file or directory check
                    if (isInsideRoot(root_Path, name) && directoryFile.exists())
                    {
                        // encoded string
                        enc_str = FileIoUtil.readFile(root_Path + name, encode);
                    }
                    else
                    {
                        resultCode = "FILE NOT FOUND ERROR";
                    }
                    // size here is the decoded text's character count, not a byte count. It stays
                    // 0 when the file is missing, because enc_str is still empty.
                    obj.put("status", resultCode);
                    obj.put("size", enc_str.length() + "");
                    obj.put("name", name);
                    obj.put("encode", encode);
                }
                catch (IOException e)
                {
                    PLog.printTrace(e);
                }
                catch (JSONException e)
                {
                    PLog.printTrace(e);
                }

                // The call has the shape WNCBFileIo(cb_func, '<status json>', "<text>"). cb_func
                // goes in unquoted, so it must be valid JavaScript on its own, such as a function
                // name. The status JSON sits inside single quotes, and the text is escaped by
                // JSONObject.quote.
                StringBuffer sbuff = new StringBuffer();
                sbuff.append("javascript:WNCBFileIo(");
                sbuff.append(cb_func);
                sbuff.append(", '");
                sbuff.append(obj.toString());
                sbuff.append("', ");
                sbuff.append(JSONObject.quote(enc_str));
                sbuff.append(");");

                // The dialog closes before loadUrl whether the read succeeded or failed.
                progressClear();

                Log.d("AsyncCopyManager", "AsyncCopyManager wnFileIoReadFile onProgress:: " + sbuff.toString());

                webView.loadUrl(sbuff.toString());
            }
        });
    }

    /**
     * Writes text, encoded with the given charset, to a page-side path and reports through a named
     * callback. Unlike wn2FileRead, a missing option returns FAIL immediately with no work posted.
     * Otherwise PROCESSING is returned and the write runs on the UI thread.
     */
    public String wn2FileWrite(String setting)
    {
        String path = null;
        String contents = null;
        String encoding = null;
        String useIndicator = null;
        String callback = null;
        String indicatorMsg = "writing..";
        JSONObject jsonObject = new JSONObject();

        try
        {
            JSONObject data = new JSONObject(setting);
            path = data.getString("path");
            contents = data.getString("contents");
            encoding = data.getString("encoding");
            useIndicator = data.getString("useIndicator");
            callback = data.getString("callback");
            jsonObject.put("status",  "PROCESSING");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            try
            {
                jsonObject.put("status",  "FAIL");
                jsonObject.put("error",  "Options parsing error.");
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
            return jsonObject.toString();
        }

        if (!TextUtils.isEmpty(useIndicator) && !useIndicator.equalsIgnoreCase("undefine"))
        {
            if (useIndicator.equals("Y"))
            {
                showProgressDialog(null, indicatorMsg, true, false);
            }
        }

        // These finals carry the parsed options into the Runnable, and fullPath is resolved before
        // posting, as in wn2FileRead.
        final String data = contents;
        final String encode = encoding;
        final String cbName = callback;
        final String fullPath = IOUtils.getRealPath(callerObject, path);

        callerObject.runOnUiThread(new Runnable(){

            @Override
            public void run()
            {
                // The message starts as the asset-area error so that an asset target, which skips
                // the write, reports this message with FAIL.
                String message = "file cannot write to asset area!!";
                String status = "FAIL";
                int length = 0;

                if(!IOUtils.isAssetResource(fullPath)){
                    try
                    {
                        // The bytes come from encode. An unknown charset name falls back to the
                        // platform default and the write still happens.
                        byte[] temp = data.getBytes(encode);
                        // write2File returns a message string. Only OK, in any case, turns status
                        // into SUCCESS, and any other text is passed on to the page as the error.
                        message = IOUtils.write2File(fullPath, temp);
                        // size is the byte length written; for example, abc in UTF-8 gives 3.
                        length = temp.length;
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        byte[] temp = data.getBytes();
                        message = IOUtils.write2File(fullPath, temp);
                        length = temp.length;
                        e.printStackTrace();
                    }
                }

                progressClear();
                if(message.equalsIgnoreCase("OK")){
                    status = "SUCCESS";
                }

                JSONObject result = new JSONObject();
                try
                {
                    result.put("status", status);

                    if (status.equals("SUCCESS"))
                    {
                        result.put("path", IOUtils.getRelativePathFromFullpath(fullPath));
                        result.put("alias",IOUtils.getSchemeFromFullpath(fullPath));
                        result.put("source", fullPath);
                        // The success reply echoes the written contents back as data, so a large
                        // write produces an equally large callback URL.
                        result.put("data", data);
                        result.put("size", length);
                    }
                    else
                    {
                        result.put("error", message);
                    }

                }
                catch (Exception e)
                {
                    progressClear();
                    e.printStackTrace();
                }

                // The result JSON is quoted as one JavaScript string literal, matching the
                // callback shape of wn2FileRead.
                StringBuffer sbuff = new StringBuffer();
                sbuff.append("javascript:" + cbName + "(");
                sbuff.append(JSONObject.quote(result.toString()));
                sbuff.append(");");

                Logger.print("wn2FileWrite:: " + sbuff.toString());
                webView.loadUrl(sbuff.toString());
            }

        });

        return jsonObject.toString();
    }

    /**
     * Writes text to a file under the FileIoUtil root and answers synchronously with a JSON
     * status. Unlike wnFileIoCreate, it builds the reply JSON itself rather than going through
     * setResultString.
     */
    public String wnFileIoWriteFile(String input_data)
    {
        String name = "";
        String encode = "";
        String root_Path = FileIoUtil.getRootPath();
        // Every failure branch below overwrites this value, so SUCCESS survives only a completed
        // write.
        String resultCode = "SUCCESS"; // initialize
        String encode_str = "";

        JSONObject obj;
        try
        {
            obj = new JSONObject(input_data);
            name = obj.getString("name");
            encode = obj.getString("encode");
            String data = obj.getString("data");

            // An empty data string is refused with WRITE DATA IS NULL rather than creating an
            // empty file. Otherwise the text is encoded with encode and decoded back. Characters
            // the charset cannot represent are replaced before writeFile receives the text; for
            // example, é with US-ASCII becomes ?.
            if (data != null && data.length() > 0)
            {
                // -> byte array to string
                encode_str = new String(data.getBytes(encode), encode);

                // write data to file
                if (!isInsideRoot(root_Path, name) || !FileIoUtil.writeFile(root_Path + name, encode_str))
                {
                    // This error is reached when the name leaves the root, which short-circuits
                    // before any write, or when FileIoUtil.writeFile returns false.
                    resultCode = "FILEIO WRITE ERROR";
                }
            }
            else
            {
                resultCode = "WRITE DATA IS NULL";
            }

        }
        catch (UnsupportedEncodingException e)
        {
            // An unknown charset name thrown by getBytes ends here as FILEIO WRITE ERROR. A JSON
            // error, handled below, gets the parameter error text instead.
            PLog.printTrace(e);
            resultCode = "FILEIO WRITE ERROR";
        }
        catch (JSONException e)
        {
            PLog.printTrace(e);
            resultCode = "FILEIO READ INPUT/OUTPUT PARAMETER ERROR";
        }

        // return result to web
        JSONObject r_obj = new JSONObject();
        try
        {
            // Only SUCCESS carries size, name and encode, where size is the character count of the
            // round-tripped text. Failures send status alone.
            if (resultCode.equals("SUCCESS"))
            {
                r_obj.put("status", resultCode);
                r_obj.put("size", encode_str.length() + "");
                r_obj.put("name", name);
                r_obj.put("encode", encode);
            }
            else
            {
                r_obj.put("status", resultCode);
            }
        }
        catch (JSONException e)
        {
            PLog.printTrace(e);
        }

        return r_obj.toString();
    }

    /**
     * Starts an asynchronous copy from a page-side source to a destination and reports through two
     * named page callbacks, finish and progress. Sources may be assets, and asset destinations are
     * allowed only when permission is RESOURCE. Failures found before copying are returned at once
     * as FAIL. Otherwise PROCESSING is returned and AsyncCopyManager drives the callbacks.
     */
    public String wn2FileCopy(String setting)
    {
        JSONObject jsonObject = null;
        String source = null;
        String destination = null;
        String isOverwrite = null;
        String useIndicator = null;
        String finishCallback = null;
        String progressCallback = null;
        // This key is optional. When it is absent, the asset-destination check below stays in
        // force.
        String permission = "NORMAL";

        JSONObject processingResult = new JSONObject();

        try
        {
            // Six keys are required here, and permission alone is optional.
            jsonObject = new JSONObject(setting);
            source = jsonObject.getString("source");
            destination = jsonObject.getString("destination");
            isOverwrite = jsonObject.getString("isOverwrite");
            useIndicator = jsonObject.getString("useIndicator");
            finishCallback = jsonObject.getString("finish");
            progressCallback = jsonObject.getString("progress");
            if(jsonObject.has("permission")){
                permission = jsonObject.getString("permission");
            }

            processingResult.put("status",  "PROCESSING");
        }
        catch (JSONException e)
        {
            // On a parse failure, jsonObject is null when setting was not JSON, and otherwise
            // holds the parsed options. The FAIL reply may therefore also echo the caller's own
            // keys.
            try
            {
                progressClear();
                if (jsonObject == null) jsonObject = new JSONObject();
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "Options parsing error.");
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
            return jsonObject.toString();
        }

        if (!TextUtils.isEmpty(useIndicator) && !useIndicator.equalsIgnoreCase("undefine"))
        {
            if (useIndicator.equals("Y"))
                showProgressDialog(null, CommonLibUtil.getResourceString(callerObject, "mp_addon_file_ready"), true, false);
        }

        final String finishCbName = finishCallback;
        final String progressCbName = progressCallback;
        String srcFullPath = IOUtils.getRealPath(callerObject, source);
        File file;
        
        // Asset sources are resolved through IOUtils.getAssetFile and other sources as plain
        // Files. The existence test below then treats both alike.
        if(IOUtils.isAssetResource(srcFullPath)){
            file = IOUtils.getAssetFile(callerObject, srcFullPath);
        }else{
            file = new File(srcFullPath);
        }
        // A source that is neither a file nor a directory fails here. The reply reuses the parsed
        // options object, so it carries the original options plus status and error.
        if (!file.isFile() && !file.isDirectory())
        {
            try
            {
                progressClear();
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "Source File not found.");
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
            return jsonObject.toString();
        }

        // copyFile
        final String destFullPath = IOUtils.getRealPath(callerObject, destination);
        // A destination inside the asset area is refused unless permission is exactly RESOURCE;
        // wn2FileMove has no such override.
        if(!"RESOURCE".equals(permission) && IOUtils.isAssetResource(destFullPath)){
            try
            {
                progressClear();
                jsonObject.put("status",  "FAIL");
                jsonObject.put("error",  "Can't create file or directory in asset area!!");
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
            return jsonObject.toString();
        }
        
        // The three callbacks share one pattern. Each builds a JSON object, wraps it in single
        // quotes, and calls the named page function through webView on the UI thread. Unlike
        // wn2FileRead, the JSON is not escaped with JSONObject.quote, so it reaches the page as a
        // single-quoted literal.
        AsyncCopyManager.CopyCallBack _callBack = new AsyncCopyManager.CopyCallBack()
        {

            public void onFail(String errType, Exception e)
            {
                // The dialog is cleared on whichever thread invokes the callback, before the reply
                // is posted to the UI thread.
                progressClear();
                PLog.i("wn2FileCopy", "File copying onFail..." + e);

                callerObject.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JSONObject result = new JSONObject();

                        try
                        {
                            result.put("status",  "FAIL");
                            // Only the error type reaches the page; the exception goes to the log
                            // alone.
                            result.put("error", "Error Type: " + errType);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        StringBuffer sbuff = new StringBuffer();
                        sbuff.append("javascript:" + finishCbName + "('");
                        sbuff.append(result.toString());
                        sbuff.append("');");
                        
                        PLog.d("AsyncCopyManager", "AsyncCopyManager onfail:: " + sbuff.toString());
                        webView.loadUrl(sbuff.toString());
                    }
                });
            }

            public void onSuccess(final boolean isFile)
            {
                progressClear();
                PLog.i("wn2FileCopy", "Success copying.");

                callerObject.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JSONObject result = new JSONObject();
                        try
                        {
                            result.put("status",  "SUCCESS");
                            // isFile comes from AsyncCopyManager and decides whether type is FILE
                            // or DIR.
                            result.put("type", isFile?"FILE":"DIR");
                            // The reported location is the destination, so source in this reply
                            // holds destFullPath, not the copied-from path.
                            result.put("path", IOUtils.getRelativePathFromFullpath(destFullPath));
                            result.put("alias",IOUtils.getSchemeFromFullpath(destFullPath));
                            result.put("source", destFullPath);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // success
                        StringBuffer sbuff = new StringBuffer();
                        sbuff.append("javascript:" + finishCbName + "('");
                        sbuff.append(result.toString());
                        sbuff.append("');");

                        PLog.d("AsyncCopyManager", "AsyncCopyManager onSuccess:: " + sbuff.toString());
                        webView.loadUrl(sbuff.toString());
                    }

                });
            }

            // Progress does not touch the dialog. Each call is forwarded to the progress callback
            // as its own loadUrl.
            public void onProgress(final String sourceStr,final String destinationStr,final int totalSize,final int readSize,final int remainingSize,final int percentage)
            {
                PLog.i("wn2FileCopy", "onProgress fileName[" + destinationStr + "], totalSize[" + totalSize + "], readSize[" + readSize + "], remainingSize["
                        + remainingSize + "], per[" + percentage + "]");

                callerObject.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JSONObject result = new JSONObject();
                        try
                        {
                            // The field names differ from the parameters: remainingSize is sent as
                            // index and percentage as count.
                            result.put("srcPath", sourceStr);
                            result.put("dstPath", destinationStr);
                            result.put("total", totalSize);
                            result.put("current", readSize);
                            result.put("index", remainingSize);
                            result.put("count", percentage);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        StringBuffer sbuff = new StringBuffer();
                        sbuff.append("javascript:" + progressCbName + "('");
                        sbuff.append(result.toString());
                        sbuff.append("');");

                        PLog.d("AsyncCopyManager", "AsyncCopyManager onProgress:: " + sbuff.toString());
                        webView.loadUrl(sbuff.toString());
                    }

                });
            }
        };

        // The argument list matches the one in wn2FileMove except for the final flag, which is
        // false here. isOverwrite goes in as the raw option string.
        AsyncCopyManager copyManager = new AsyncCopyManager(callerObject, srcFullPath, destFullPath, 0, _callBack, isOverwrite, false);
        copyManager.start();

        // PROCESSING only acknowledges the request; success or failure arrives through the finish
        // callback.
        return processingResult.toString();
    }

    /**
     * Moves an entry along the same AsyncCopyManager route as wn2FileCopy, with the final
     * constructor flag set to true. Its checks differ: the source is always taken as a file-system
     * path with no asset lookup, and an asset destination is always refused. Replies use the same
     * finish and progress callback shapes.
     */
    public String wn2FileMove(String setting)
    {
        JSONObject jsonObject = null;
        String source = null;
        String destination = null;
        String isOverwrite = null;
        String useIndicator = null;
        String finishCallback = null;
        String progressCallback = null;

        JSONObject processingResult = new JSONObject();

        try
        {
            jsonObject = new JSONObject(setting);
            source = jsonObject.getString("source");
            destination = jsonObject.getString("destination");
            isOverwrite = jsonObject.getString("isOverwrite");
            useIndicator = jsonObject.getString("useIndicator");
            finishCallback = jsonObject.getString("finish");
            progressCallback = jsonObject.getString("progress");

            processingResult.put("status", "PROCESSING");
        }
        catch (JSONException e)
        {
            try
            {
                progressClear();
                if (jsonObject == null) jsonObject = new JSONObject();
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "Options parsing error.");
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }

            return jsonObject.toString();
        }

        if (!TextUtils.isEmpty(useIndicator) && !useIndicator.equalsIgnoreCase("undefine"))
        {
            if (useIndicator.equals("Y"))
                showProgressDialog(null, CommonLibUtil.getResourceString(callerObject, "mp_addon_file_ready"), true, false);
        }

        final String finishCbName = finishCallback;
        final String progressCbName = progressCallback;
        String srcFullPath = IOUtils.getRealPath(callerObject, source);
        // There is no asset lookup here; the source is always built as a plain File from the
        // resolved path.
        File file = new File(srcFullPath);

        if (!file.isFile() && !file.isDirectory())
        {
            try
            {
                progressClear();
                jsonObject.put("status", "FAIL");
                jsonObject.put("error", "Source File not found.");
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
            return jsonObject.toString();
        }

        // moveFile
        final String destFullPath = IOUtils.getRealPath(callerObject, destination);
        // An asset destination is refused without the permission override that wn2FileCopy offers.
        if(IOUtils.isAssetResource(destFullPath)){
            try
            {
                progressClear();
                jsonObject.put("status",  "FAIL");
                jsonObject.put("error",  "Can't create file or directory in asset area !!");
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
            return jsonObject.toString();
        }
        
        AsyncCopyManager.CopyCallBack _callBack = new AsyncCopyManager.CopyCallBack()
        {

            public void onFail(String errType, Exception e)
            {
                progressClear();
                PLog.i("wn2FileMove", "Fail moving..." );
                
                callerObject.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JSONObject result = new JSONObject();
                        
                        try
                        {
                            result.put("status",  "FAIL");
                            result.put("error", "Error Type: " + errType);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        StringBuffer sbuff = new StringBuffer();
                        sbuff.append("javascript:" + finishCbName + "('");
                        sbuff.append(result.toString());
                        sbuff.append("');");

                        PLog.d("AsyncCopyManager", "AsyncCopyManager onfail:: " + sbuff.toString());
                        webView.loadUrl(sbuff.toString());
                    }

                });
            }

            public void onSuccess(final boolean isFile)
            {
                progressClear();
                PLog.i("wn2FileMove", "Success copying !!");

                callerObject.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JSONObject result = new JSONObject();
                        try
                        {
                            result.put("status",  "SUCCESS");
                            result.put("type", isFile?"FILE":"DIR" );
                            result.put("path", IOUtils.getRelativePathFromFullpath(destFullPath));
                            result.put("alias",IOUtils.getSchemeFromFullpath(destFullPath));
                            result.put("source", destFullPath);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // success
                        StringBuffer sbuff = new StringBuffer();
                        sbuff.append("javascript:" + finishCbName + "('");
                        sbuff.append(result.toString());
                        sbuff.append("');");

                        PLog.d("AsyncCopyManager", "AsyncCopyManager onSuccess:: " + sbuff.toString());
                        webView.loadUrl(sbuff.toString());
                    }

                });
            }

            public void onProgress(final String sourceStr,final String destinationStr,final int totalSize,final int readSize,final int remainingSize,final int percentage)
            {
                PLog.i("wn2FileMove", "onProgress fileName["+destinationStr+"], totalSize[" + totalSize + "], readSize["
                        + readSize + "], remainingSize[" + remainingSize + "], per[" + percentage + "]");

                callerObject.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        JSONObject result = new JSONObject();
                        try
                        {
                            // This uses the same field mapping as the copy progress: remainingSize
                            // is sent as index and percentage as count.
                            result.put("srcPath", sourceStr);
                            result.put("dstPath", destinationStr);
                            result.put("total", totalSize);
                            result.put("current", readSize);
                            result.put("index", remainingSize);
                            result.put("count", percentage);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        StringBuffer sbuff = new StringBuffer();
                        sbuff.append("javascript:" + progressCbName + "('");
                        sbuff.append(result.toString());
                        sbuff.append("');");

                        PLog.d("AsyncCopyManager", "AsyncCopyManager onProgress:: " + sbuff.toString());
                        webView.loadUrl(sbuff.toString());

                    }
                });
            }
        };

        // The true last argument is the only constructor difference from wn2FileCopy.
        AsyncCopyManager copyManager = new AsyncCopyManager(callerObject, srcFullPath, destFullPath, 0, _callBack, isOverwrite, true);
        copyManager.start();

        return processingResult.toString();
    }

    /**
     * 파일/디렉토리 복사
     * 
     * @ 복사구조 (폴더구조 포함) 폴더 > 폴더(O) 폴더 > 파일(X) 파일 > 파일(O) 파일 > 폴더(X)
     * @return SUCCESS | COPY DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES FILE/DIR COPY ERROR | COPY SOURCE DO NOT EXIST
     * */
    public String wnFileIoCopy(String input_data)
    {
        // This default covers a name outside the root, JSON or IO errors, and an option that does
        // not match the source's kind, for example option DIR on a plain file.
        String result = "FILE/DIR COPY ERROR";

        String source = "";
        String destination = "";
        String overwrite = "";
        String option = "";
        String root_Path = FileIoUtil.getRootPath();
        File sourceFile = null;
        try
        {
            JSONObject data = new JSONObject(input_data);
            source = data.getString("source");
            destination = data.getString("destination");
            overwrite = data.getString("overwrite");
            option = data.getString("option");

            // Both ends must resolve inside the root. If either one is outside, the copy stops
            // before anything is read.
            if (!isInsideRoot(root_Path, source) || !isInsideRoot(root_Path, destination))
            {
                return setResultString(result);
            }

            sourceFile = new File(root_Path + source);
            if (sourceFile.exists())
            {
                if (option.equals("FILE"))
                {
                    // FILE
                    if (sourceFile.isFile())
                    {
                        // copyFile reports only true or false, and every false is answered with
                        // the already-exist message whatever the cause. overwrite is passed
                        // through as the caller's string.
                        if (false == FileIoUtil.copyFile(root_Path + source, root_Path + destination, overwrite))
                        {
                            result = "COPY DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES";
                            return setResultString(result);
                        }
                        else
                        {
                            result = "SUCCESS";
                        }
                    }
                }
                else if(option.equals("DIR"))
                {
                    // DIR
                    if (sourceFile.isDirectory())
                    {
                        // Directory copies use copyFiles with the same mapping of false to the
                        // already-exist message.
                        if (false == FileIoUtil.copyFiles(root_Path + source, root_Path + destination, overwrite))
                        {
                            result = "COPY DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES";
                            return setResultString(result);
                        }
                        else
                        {
                            result = "SUCCESS";
                        }
                    }
                }
            }
            else
            {
                // FILE/DIR IS NOT EXIST
                result = "COPY SOURCE DO NOT EXIST";
            }
        }
        catch (IOException e)
        {
            PLog.printTrace(e);
        }
        catch (JSONException e)
        {
            PLog.printTrace(e);
        }

        return setResultString(result);
    }

    /**
     * 파일/디렉토리 이동
     * 
     * @return SUCCESS | MOVE DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES FILE/DIR MOVE ERROR | MOVE SOURCE DO NOT EXIST
     */
    public String wnFileIoMove(String input_data)
    {
        // Moves by copying first and then deleting the source. The source is removed only after
        // copyFile or copyFiles reports true. A false copy leaves the source in place and returns
        // the already-exist message.
        String result = "FILE/DIR MOVE ERROR";

        String source = "";
        String destination = "";
        String overwrite = "";
        String option = "";
        String root_Path = FileIoUtil.getRootPath();
        File sourceFile = null;
        try
        {
            JSONObject data = new JSONObject(input_data);
            source = data.getString("source");
            destination = data.getString("destination");
            overwrite = data.getString("overwrite");
            option = data.getString("option");

            // Both source and destination are root-checked, as in wnFileIoCopy.
            if (!isInsideRoot(root_Path, source) || !isInsideRoot(root_Path, destination))
            {
                return setResultString(result);
            }

            sourceFile = new File(root_Path + source);
            if (sourceFile.exists())
            {
                if (option.equals("FILE"))
                {
                    // FILE
                    if (sourceFile.isFile())
                    {
                        if (false == FileIoUtil.copyFile(root_Path + source, root_Path + destination, overwrite))
                        {
                            result = "MOVE DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES";
                            return setResultString(result);
                        }
                        else
                        {
                            result = "SUCCESS";
                            // The source file is deleted only after a successful copy.
                            FileIoUtil.removeFile(root_Path + source);
                            result = "SUCCESS";
                        }
                    }
                }
                else if(option.equals("DIR"))
                {
                    // DIR
                    if (sourceFile.isDirectory())
                    {
                        if (false == FileIoUtil.copyFiles(root_Path + source, root_Path + destination, overwrite))
                        {
                            result = "MOVE DESTINATION FILE/DIR ALREADY EXIST, USE OVERWRITE:YES";
                            return setResultString(result);
                        }
                        else
                        {
                            result = "SUCCESS";
                            // The whole source directory is removed after copyFiles succeeds.
                            FileIoUtil.removeDir(root_Path + source);
                            result = "SUCCESS";
                        }
                    }
                }
            }
            else
            {
                // FILEIO.MOVE_SOURCE.IS_NOT_EXIST
                result = "MOVE SOURCE DO NOT EXIST";
            }
        }
        catch (IOException e)
        {
            PLog.printTrace(e);
        }
        catch (JSONException e)
        {
            PLog.printTrace(e);
        }
        return setResultString(result);
    }

    /**
     * 파일에 대한 정보 확인
     */
    public String wn2FileInfo(String setting)
    {
        // This stays empty when the options cannot be parsed, so the page then receives an empty
        // string rather than JSON.
        String result = "";
        
        try
        {
            JSONObject data = new JSONObject(setting);
            String path = data.getString("path");
            String fullPath = IOUtils.getRealPath(callerObject, path);
            // The info string comes straight from IOUtils: from the asset helper for asset paths
            // and from the file system otherwise. Its format is whatever those helpers return.
            if(IOUtils.isAssetResource(fullPath)){
                result = IOUtils.getAssetFileInfo(callerObject.getApplicationContext(), fullPath);
            }else{
                result = IOUtils.getFileInfo(fullPath);
            }
        }
        catch (JSONException e)
        {
            PLog.printTrace(e);
        }

        return result;
    }

    /**
     * 파일/디렉토리 정보 조회하기
     * 
     * @return SUCCESS | FILE/DIR IS NOT EXIST | FILEIO INFO ERROR
     */
    public String wnFileIoInfo(String input_data)
    {

        // This default status covers a name outside the root and an existing entry whose kind does
        // not match option, for example DIR on a plain file.
        String result = "FILEIO INFO ERROR";

        String size = "";
        String lastModify = "";
        String fullpath = "";
        String targetname = "";

        JSONObject obj = new JSONObject();
        try
        {
            JSONObject data = new JSONObject(input_data);
            String name = data.getString("name");
            String option = data.getString("option");

            String root_Path = FileIoUtil.getRootPath();

            File target_file = new File(root_Path + name);
            // The root check comes before exists(), so a name outside the root answers FILEIO INFO
            // ERROR even if that path exists.
            if (!isInsideRoot(root_Path, name))
            {
                result = "FILEIO INFO ERROR";
            }
            else if (target_file.exists())
            {
                if (option.equals("FILE"))
                {
                    // FILE
                    if (target_file.isFile())
                    {
                        // check file size
                        size = target_file.length() + "";

                        // last modify time
                        Date lastModifyDate = new Date(target_file.lastModified());
                        // The pattern yields 14 digits, from year down to second, in the device's
                        // default time zone.
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                        lastModify = format.format(lastModifyDate);

                        // full path of file
                        fullpath = target_file.getAbsolutePath();

                        // name of file
                        targetname = target_file.getName();
                        result = "SUCCESS";
                    }
                }
                else if(option.equals("DIR"))
                {
                    // DIR
                    if (target_file.isDirectory())
                    {
                        // folder size
                        int count = target_file.listFiles().length;
                        // For a directory, size is the number of direct entries, files and
                        // subdirectories together, not a byte total. For example, two files and
                        // one folder give 3.
                        size = String.valueOf(count);

                        // last modify time
                        Date lastModifyDate = new Date(target_file.lastModified());
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                        lastModify = format.format(lastModifyDate);

                        // full path of folder
                        fullpath = target_file.getAbsolutePath();

                        // name of folder
                        targetname = target_file.getName();
                        result = "SUCCESS";
                    }
                }
            }
            else
            {
                // FILE/DIR IS NOT EXIST
                result = "FILE/DIR IS NOT EXIST";
            }

            // The keys depend on option: file_* for FILE, and dir_* plus subfile_count for DIR.
            // The create and update keys both hold the same last-modified stamp, since
            // java.io.File offers no creation time.
            if (result.equals("SUCCESS"))
            {
                if (option.equals("FILE"))
                {
                    obj.put("status", result);
                    obj.put("file_size", size);
                    obj.put("file_create", lastModify);
                    obj.put("file_update", lastModify);
                    obj.put("file_path", fullpath);
                    obj.put("file_name", targetname);
                }
                else if(option.equals("DIR"))
                {
                    obj.put("status", result);
                    obj.put("subfile_count", size);
                    obj.put("dir_create", lastModify);
                    obj.put("dir_update", lastModify);
                    obj.put("dir_path", fullpath);
                    obj.put("dir_name", targetname);
                }
            }
            else
            {
                obj.put("status", result);
            }
        }
        catch (JSONException e)
        {
            PLog.printTrace(e);
        }

        return obj.toString();
    }

    /**
     * 파일 리스트 조회
     * @param setting
     */
    public String wn2FileList(String setting)
    {
        String result = "SUCCESS";
        // This is the default when the options have no filter key, and any value other than FILE
        // or DIR behaves the same way.
        String filter = "ALL";
        // The filter accepts only directories. It is used for the DIR filter and for the second
        // pass of the default listing.
        FileFilter dirFileter = new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        };
        
        String message = "ok";
        int count = 0;
        JSONArray arrayObj = null;

        try
        {
            JSONObject data = new JSONObject(setting);
            String path = data.getString("path");
            if(data.has("filter")){
                filter = data.getString("filter");
            }
            
            String fullPath = IOUtils.getRealPath(callerObject, path);

            // Asset paths are listed by IOUtils.getAssetFileList and do not pass through the
            // filter or the counting loops below.
            if(IOUtils.isAssetResource(fullPath)){
                arrayObj = IOUtils.getAssetFileList(callerObject, fullPath);
            }else{
                File file = new File(fullPath);
                
                arrayObj = new JSONArray();
                // A missing path, or a path naming a plain file, answers FAIL with FILE/DIR IS NOT
                // EXIST.
                if (file.exists() && file.isDirectory())
                {
                    // The FILE filter skips directories, so every entry here is typed FILE.
                    if(filter.equals("FILE")){
                        for (File f : file.listFiles())
                        {
                            if (f.isDirectory()) continue;
                            JSONObject subObj = new JSONObject();
                            subObj.put("name", f.getName());
                            subObj.put("type", f.isDirectory()?"DIR":"FILE");
                            subObj.put("path", IOUtils.getRelativePathFromFullpath(f.getAbsolutePath()));
                            subObj.put("alias",IOUtils.getSchemeFromFullpath(f.getAbsolutePath()));
                            subObj.put("source", f.getAbsolutePath());
    
                            arrayObj.put(subObj);
                            count++;
                        }
                    }else if(filter.equals("DIR")){
                        for (File f : file.listFiles(dirFileter))
                        {
                            JSONObject subObj = new JSONObject();
                            subObj.put("name", f.getName());
                            subObj.put("type", f.isDirectory()?"DIR":"FILE");
                            subObj.put("path", IOUtils.getRelativePathFromFullpath(f.getAbsolutePath()));
                            subObj.put("alias",IOUtils.getSchemeFromFullpath(f.getAbsolutePath()));
                            subObj.put("source", f.getAbsolutePath());
    
                            arrayObj.put(subObj);
                            count++;
                        }
                    }else{
                        // The default listing makes two passes: all non-directories first, then
                        // all directories, so files always precede folders in the array. Within
                        // each pass the order is whatever listFiles returns.
                        for (File f : file.listFiles())
                        {
                            if (f.isDirectory()) continue; // directories follow below
                            JSONObject subObj = new JSONObject();
                            subObj.put("name", f.getName());
                            subObj.put("type", f.isDirectory()?"DIR":"FILE");
                            subObj.put("path", IOUtils.getRelativePathFromFullpath(f.getAbsolutePath()));
                            subObj.put("alias",IOUtils.getSchemeFromFullpath(f.getAbsolutePath()));
                            subObj.put("source", f.getAbsolutePath());
    
                            arrayObj.put(subObj);
                            count++;
                        }
    
                        for (File f : file.listFiles(dirFileter))
                        {
                            JSONObject subObj = new JSONObject();
                            subObj.put("name", f.getName());
                            subObj.put("type", f.isDirectory()?"DIR":"FILE");
                            subObj.put("path", IOUtils.getRelativePathFromFullpath(f.getAbsolutePath()));
                            subObj.put("alias",IOUtils.getSchemeFromFullpath(f.getAbsolutePath()));
                            subObj.put("source", f.getAbsolutePath());
    
                            arrayObj.put(subObj);
                            count++;
                        }
                    }
                    
                }
                else
                {
                    result = "FAIL";
                    message = "FILE/DIR IS NOT EXIST";
                }
            }
        }
        catch (JSONException e)
        {
            PLog.printTrace(e);
            result = "FAIL";
            message = "Options parsing error.";
        }

        // error is sent even on success, holding ok. list and length are added only on SUCCESS,
        // with length equal to the entries counted above.
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("status", result);
            obj.put("error", message);
            if (result.equals("SUCCESS"))
            {
                obj.put("list", arrayObj);
                obj.put("length", count + "");
            }
        }
        catch (JSONException e)
        {
            PLog.printTrace(e);
        }

        Log.d("NAVITE_INTERFACE", "file list: " + obj.toString());
        return obj.toString();
    }

    /**
     * 폴더 리스트 조회
     * 
     * @param input_data
     */
    public String wnFileIoList(String input_data)
    {
        String result = "SUCCESS";
        // These hold the reply key names. Each option branch below replaces them: FILE with
        // file_count and file_list, DIR with dir_count and dir_list, and anything else with
        // all_count and all_list.
        String option_str0 = "filecount";
        String option_str1 = "files";
        FileFilter dirFileter = new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        };
        
        int count = 0;
        JSONArray arrayObj = new JSONArray();

        try
        {
            JSONObject data = new JSONObject(input_data);
            String name = data.getString("name");
            String option = data.getString("option");

            String root_Path = FileIoUtil.getRootPath();

            File file = new File(root_Path + name);
            // The root check, the existence test and the directory test are combined, and failing
            // any of them gives FILE/DIR IS NOT EXIST.
            if (isInsideRoot(root_Path, name) && file.exists() && file.isDirectory())
            {
                if (option.equals("FILE"))
                {
                    // FILE
                    option_str0 = "file_count";
                    option_str1 = "file_list";

                    // Entries here are names only, under file_name or dir_name, with none of the
                    // path fields that wn2FileList adds.
                    for (File f : file.listFiles())
                    {
                        if (f.isDirectory()) continue;
                        JSONObject subObj = new JSONObject();
                        subObj.put("file_name", f.getName());
                        arrayObj.put(subObj);
                        count++;
                    }
                }
                else if(option.equals("DIR"))
                {
                    // DIR
                    option_str0 = "dir_count";
                    option_str1 = "dir_list";

                    for (File f : file.listFiles(dirFileter))
                    {
                        JSONObject subObj = new JSONObject();
                        subObj.put("dir_name", f.getName());
                        arrayObj.put(subObj);
                        count++;
                    }
                }
                else
                {
                    option_str0 = "all_count";
                    option_str1 = "all_list";
                    // This uses the same two-pass order as wn2FileList: files first, then folders,
                    // in one array whose entries use mixed key names.
                    for (File f : file.listFiles())
                    {
                        if (f.isDirectory()) continue; // directories follow below
                        JSONObject subObj = new JSONObject();
                        subObj.put("file_name", f.getName());
                        arrayObj.put(subObj);
                        count++;
                    }

                    for (File f : file.listFiles(dirFileter))
                    {
                        JSONObject subObj = new JSONObject();
                        subObj.put("dir_name", f.getName());
                        arrayObj.put(subObj);
                        count++;
                    }
                }
            }
            else
            {
                // FILE/DIR IS NOT EXIST
                result = "FILE/DIR IS NOT EXIST";
            }
        }
        catch (JSONException e)
        {
            PLog.printTrace(e);
        }
        JSONObject obj = new JSONObject();
        try
        {
            if (result.equals("SUCCESS"))
            {
                obj.put("status", result);
                obj.put(option_str0, count + "");
                obj.put(option_str1, arrayObj);
            }
            else
            {
                obj.put("status", result);
            }
        }
        catch (JSONException e)
        {
            PLog.printTrace(e);
        }
        return obj.toString();
    }

    /**
     * Guards the FileIoUtil-root methods against names that climb out of the root. Both paths are
     * canonicalized, which resolves .. segments and symbolic links, and the target must equal the
     * root or start with the root plus a separator. The separator matters: with root /data/app,
     * the name ../app2/x canonicalizes to /data/app2/x. That starts with /data/app but not with
     * /data/app/, so it is rejected. Any IOException during canonicalization counts as outside.
     */
    private static boolean isInsideRoot(String rootPath, String name)
    {
        try
        {
            String root = new File(rootPath).getCanonicalPath();
            String target = new File(rootPath + name).getCanonicalPath();
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return target.equals(root) || target.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

}
