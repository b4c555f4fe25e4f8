/*
 * Saves files that a WebView page hands over as blobs. getBase64StringFromBlobUrl builds a
 * javascript: URL that, when loaded in the page, fetches the blob and reads it as a Base64 data
 * URL. The page then passes that data URL to getBase64FromBlobData through the bridge object it
 * calls "Android". The data is decoded and written to the public Downloads directory under a
 * random UUID name. The extension comes from MainActivity.MIME_MapTable, and the listener, if set,
 * receives the absolute path only after a successful write.
 */
package com.melbevio.androidcnx;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * <p>Handles the File Blob URIs sent by the Html after conversion to Base64 Text using JavaScript
 * The URIs sent by Html are of form
 *           blob:https://host.example/fba04c36-af11-461a-8462-31e1a6fde9a7
 *       The injected JavaScript reads the blob as a Base64 data URL and passes it
 *       to this interface.
 * </p>
 * */
public class DownloadBlobFileJSInterface {

    private Context mContext;

    private DownloadSuccessListener mDownloadSuccessListener;

    public DownloadBlobFileJSInterface(Context context){
        this.mContext = context;
    }

    public void setDownloadSuccessListener(DownloadSuccessListener downloadSuccessListener){
        this.mDownloadSuccessListener = downloadSuccessListener;
    }

    //Getting the Base64 string
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data)   {
        convertToFileAndProcess(base64Data);
    }

    public static String getBase64StringFromBlobUrl(String blobUrl) {
        // Any URL not starting with "blob" gets a script that only logs to the console, so nothing
        // is fetched or saved.
        if(blobUrl.startsWith("blob")){
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '"+ blobUrl +"', true);" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var blobFile = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(blobFile);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            Android.getBase64FromBlobData(base64data);" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();";
        }
        return "javascript: console.log('It is not a Blob URL');";
    }

    /*
    * Used to convert Base64 into a file in the Downloads directory and call the result Listener.
    *
    * @param base64URL
    * */
    private void convertToFileAndProcess(String base64URL){
        // The UUID name keeps repeated downloads from overwriting each other.
        String fileName = UUID.randomUUID().toString() + getFileExtandByBase64(base64URL);
        File destinationFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);

        // A failed write or an unset listener ends silently, with no callback.
        if(saveFileToPath(base64URL,destinationFile) && mDownloadSuccessListener!=null){
            mDownloadSuccessListener.downloadSuccess(destinationFile.getAbsolutePath());
        }
    }

    /**
     * Only the first 80 characters are searched, which covers the data URL header. The first table
     * row whose MIME string appears there wins, so row order matters. Rows with an empty extension
     * are skipped, and "" is returned when nothing matches, leaving the file without an extension.
     */
    private String getFileExtandByBase64(String str_base64){
        String file_ext="";
        String s=str_base64.substring(0,Math.min(80, str_base64.length()));

        for(int i=0;i <MainActivity.MIME_MapTable.length;i++){

            String ext=MainActivity.MIME_MapTable[i][0];
            String mimeh= MainActivity.MIME_MapTable[i][1];

            if(0==ext.length())
                continue;

            if(-1!= s.indexOf(mimeh))
                return ext;
        }

        return file_ext;
    }

    private boolean saveFileToPath(String base64, File destinationFile){
        try
        {
            String b4t = "base64";
            // This skips "base64" plus one separator character. For "data:text/plain;base64,SGk=",
            // decoding starts at "SGk=". If "base64" is absent, indexOf gives -1, so decoding
            // starts at index 6.
            int pos=base64.indexOf(b4t)+b4t.length()+1;
            base64= base64.substring(pos);
            byte [] imgByte=Base64.decode(base64, Base64.DEFAULT);

            // false truncates any existing file rather than appending.
            FileOutputStream imageOutFile = new FileOutputStream(destinationFile,false);
            imageOutFile.write(imgByte);
            imageOutFile.flush();
            imageOutFile.close();
            return true;

        }
        catch ( Exception ex)
        {
            // Any exception here, such as bad Base64 or an unwritable directory, becomes a false
            // return.
            ex.printStackTrace();
            return false;
        }
    }


    public interface DownloadSuccessListener{
        void downloadSuccess(String filePath);
    }
}
