/*
 * Hosts a full-screen WebView that loads the configured start URL and shows a bundled offline page
 * on any load error. Two JavaScript bridges are exposed to the page: one for clicks and one for
 * blob downloads. Every download is handed to the blob reader as a script to run. The activity
 * listens for saved downloads and toasts the resulting file path on the UI thread.
 */
package com.melbevio.androidcnx;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MainActivity extends Activity implements DownloadBlobFileJSInterface.DownloadSuccessListener {

    /**
     * Rows pair a file extension with its MIME type; the last row pairs an empty extension with
     * the wildcard type.
     */
    public static final String[][] MIME_MapTable = {
            {".gif", "image/gif"},
            {".png", "image/png"},
            {".jpg", "image/jpeg"},
            {".bmp", "image/bmp"},
            {".pdf", "application/pdf"},
            {".zip", "application/zip"},
            {".mp4", "video/mp4"},
            {".mp3", "audio/mpeg"},
            {".txt", "text/plain"},
            {"", "*/*"}
    };

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any failed load replaces the page with the bundled offline page; the click
                // bridge can load the start URL again from there.
                view.loadUrl("file:///android_asset/nonet.html");
            }
        });
        // Page scripts reach this bridge under the name jstoandroid, so the name must match what
        // the pages call.
        webView.addJavascriptInterface(new JSClickJava(this), "jstoandroid");
        DownloadBlobFileJSInterface downloadBlobFileJSInterface = new DownloadBlobFileJSInterface(this);
        // Registering the activity makes downloadSuccess receive each saved file path.
        downloadBlobFileJSInterface.setDownloadSuccessListener(this);
        webView.addJavascriptInterface(downloadBlobFileJSInterface, "Android");
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Every download URL, blob or not, is turned into a script and loaded; the tests
                // show that non-blob URLs only produce a console log.
                webView.loadUrl(DownloadBlobFileJSInterface.getBase64StringFromBlobUrl(url));
            }
        });
        setContentView(webView);
        // Runs after setContentView so the WebView is already attached when the first load starts.
        startLoadUrl();
    }

    void startLoadUrl() {
        // WebView must be used on the UI thread; runOnUiThread posts there, or runs at once if
        // already on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(getString(R.string.url));
            }
        });
    }

    @Override
    public void downloadSuccess(final String filePath) {
        // Bridge methods are called on a WebView background thread, so the toast is posted to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, filePath, Toast.LENGTH_LONG).show();
            }
        });
    }
}
