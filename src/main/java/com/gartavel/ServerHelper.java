/*
 * Builds multipart POST requests field by field, sends them to server scripts and turns the text
 * reply into a MessageReturnFromServer status, and separately saves a URL's content to a folder
 * under the public Downloads directory. AddParameterForDataUpdate adds fields to a builder kept in
 * an instance field, and GetStringResultWithParams posts whatever that builder holds. So each post
 * needs at least one earlier add call, and the fields carry over to later posts unless the post
 * clears them. DownloadFromUrl is static and shares only the folder name constant.
 */
package com.gartavel;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class ServerHelper {

    /**
     * Created on the first add call and set back to null only by a post that asks to clear it;
     * while null, a post fails with UnknownErrorOnClient.
     */
    private MultipartEntityBuilder _VarMultipartEntity;

    private static final String ScriptFolder="http://server.example/mobile/com.life.fgta/";
    public static final String FolderDownload="gartavel";

    /**
     * When aIsBinary is true, ParamValue is read as a file path and that file is attached.
     * Otherwise it is sent as text: with aIsRusBody as text/plain in UTF-8, else with the
     * builder's default text content type.
     */
    public void AddParameterForDataUpdate (String ParamName,String ParamValue, boolean aIsBinary,boolean aIsRusBody)
    {
        if (_VarMultipartEntity==null)
        {
            _VarMultipartEntity = MultipartEntityBuilder.create();
            _VarMultipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        }
        if (aIsBinary)
            _VarMultipartEntity.addBinaryBody(ParamName, new File(ParamValue));
        else {
            if (aIsRusBody)
                _VarMultipartEntity.addTextBody(ParamName, ParamValue, ContentType.create("text/plain", MIME.UTF8_CHARSET));
            else
                _VarMultipartEntity.addTextBody(ParamName,ParamValue);
        }
    }

    public MessageReturnFromServer GetStringResultWithParams(String aScriptName,boolean ToClearEntity,boolean FolderInPath)
    {
        MessageReturnFromServer _message=new MessageReturnFromServer();
        String ScriptPath=aScriptName;

        // With FolderInPath true, aScriptName is used as the full URL; with false, "a.php" becomes
        // ScriptFolder followed by "a.php".
        if (!FolderInPath)
            ScriptPath=ScriptFolder+aScriptName;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(ScriptPath);

            // The entity is built before the builder may be dropped, so this request still carries
            // every field. Without clearing, the next call sends the same fields again plus any
            // new ones.
            httppost.setEntity(_VarMultipartEntity.build());
            if (ToClearEntity) _VarMultipartEntity=null;

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();

            InputStream is=resEntity.getContent();

            try {
                // Lines are joined with "\n" and no trailing newline, so a one-line reply keeps
                // its exact length for the three-character check below.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = reader.readLine();
                if (line != null) sb.append(line);
                while ((line = reader.readLine()) != null) {
                    sb.append("\n" + line);
                }
                is.close();
                if (sb.length()==0)
                {
                    _message._Type=MessType.EmptyResult;
                } else
                {
                    String result=sb.toString();
                    // Only replies of exactly three characters are looked up as status codes. A
                    // known code sets just the type, so "055" gives ResultOK with no message. Any
                    // other three-character reply, or a reply of any other length, gives ResultOK
                    // with the text itself as _Message.
                    if (result.length()==3)
                    {
                        if (result.compareTo("055")==0)
                        {
                            _message._Type=MessType.ResultOK;
                        }
                        else
                        if (result.compareTo("001")==0)
                        {
                            _message._Type=MessType.UnknownErrorOnServer;
                        }
                        else
                        if (result.compareTo("015")==0)
                        {
                            // This code is treated the same as an empty body.
                            _message._Type=MessType.EmptyResult;
                        }
                        else if (result.compareTo("010")==0)
                        {
                            _message._Type=MessType.InsertError;
                        }
                        else if (result.compareTo("020")==0)
                        {
                            _message._Type=MessType.LogError;
                        } else {
                            _message._Type=MessType.ResultOK;
                            _message._Message=result;
                        }
                    } else
                    {
                        _message._Type=MessType.ResultOK;
                        _message._Message=result;
                    }
                }
            }
            catch(Exception e)
            {
                // A failure while reading or decoding the body ends up here, so the entity is
                // still consumed and the client shut down below.
                _message._Type = MessType.UnknownErrorOnClient;
                _message._Message=e.getMessage();
            }
            resEntity.consumeContent();
            httpclient.getConnectionManager().shutdown();
        }
        catch (Exception e)
        {
            // Catches failures in building the entity (including a null builder), in sending the
            // request, and in the cleanup above.
            _message._Type = MessType.UnknownErrorOnClient;
            _message._Message=e.getMessage();
        }
        return _message;
    }

    /**
     * Saves the content to Downloads/FolderDownload/<imgID>. On success it returns ResultOK with
     * the file's absolute path. An IOException gives InsertError with the exception's message;
     * other exceptions are not caught here.
     */
    public static MessageReturnFromServer DownloadFromUrl(Context ctx, String DownloadUrl, int imgID) {
        MessageReturnFromServer msg=new MessageReturnFromServer();
        try {
            File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            File dir = new File(root, FolderDownload);
            // mkdirs also creates any missing parent directories.
            if (dir.exists() == false) {
                dir.mkdirs();
            }

            URL url = new URL(DownloadUrl);
            // The file name is the id alone with no extension, e.g. 42 gives ".../gartavel/42".
            File file = new File(dir,String.valueOf(imgID));

            /* Open a connection to that URL. */
            URLConnection ucon = url.openConnection();

            /*
             * Define InputStreams to read from the URLConnection.
             */
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            /*
             * Read bytes to the Buffer until there is nothing more to read(-1).
             */
            ByteArrayBuffer baf = new ByteArrayBuffer(5000);
            // Bytes are read one at a time into a growable buffer that starts at 5000 bytes, so
            // the whole download is held in memory before any of it is written.
            int current = 0;
            try {
                while ((current = bis.read()) != -1) {
                    baf.append(current);
                }
            } finally {
                bis.close();
            }

            /* Write the downloaded bytes to the file. */
            FileOutputStream fos = new FileOutputStream(file, false);
            // The stream was opened with append set to false, so an existing file with the same id
            // is replaced.
            try {
                fos.write(baf.toByteArray());
                fos.flush();
            } finally {
                fos.close();
            }

            msg._Type=MessType.ResultOK;
            msg._Message=file.getAbsolutePath();
            return msg;
        } catch (IOException e) {
            msg._Message=e.getMessage();
        }
        // Reached only after an IOException, because the success path returns earlier.
        msg._Type=MessType.InsertError;
        return msg;
    }
}
