/*
 * Robolectric tests start MainActivity and drive its WebView through the shadow, which records the
 * last loaded URL. They trigger the client error hook, the two JavaScript bridges and the download
 * listener. They then check which page is loaded, where blob data is written and what toasts
 * appear.
 */
package com.melbevio.androidcnx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Must equal the R.string.url value, because startup is expected to load exactly this.
     */
    private static final String URL = "http://localhost:8080/";
    private static final String NONET = "file:///android_asset/nonet.html";

    private MainActivity activity;
    private ShadowWebView webView;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = shadowOf(activity.webView);
    }

    @Test
    public void startLoadsUrlSetting() {
        assertEquals(URL, webView.getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsNoNetPageAndBridgeReloads() {
        JSClickJava bridge = (JSClickJava) webView.getJavascriptInterface("jstoandroid");

        // Simulates a failed load of the start URL through the registered client.
        webView.getWebViewClient().onReceivedError(activity.webView, -2, "", URL);
        assertEquals(NONET, webView.getLastLoadedUrl());
        bridge.noNetViewClick();
        assertEquals(URL, webView.getLastLoadedUrl());

        webView.getWebViewClient().onReceivedError(activity.webView, -2, "", URL);
        bridge.jscallback();
        // Draining the main looper runs any reload that jscallback posted before the URL is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(URL, webView.getLastLoadedUrl());
    }

    @Test
    public void downloadListenerLoadsBlobReaderOnlyForBlobUrls() {
        webView.getDownloadListener().onDownloadStart("blob:" + URL + "abc", "", "", "", 0);
        assertTrue(webView.getLastLoadedUrl().contains("xhr.open('GET', 'blob:" + URL + "abc'"));
        webView.getDownloadListener().onDownloadStart(URL + "a.png", "", "", "", 0);
        // A plain http URL yields only this log script, not the blob reader.
        assertEquals("javascript: console.log('It is not a Blob URL');", webView.getLastLoadedUrl());
    }

    @Test
    public void blobDataIsSavedInDownloadsWithItsExtension() throws Exception {
        DownloadBlobFileJSInterface bridge = (DownloadBlobFileJSInterface) webView.getJavascriptInterface("Android");
        // These are the first four bytes of the PNG signature, enough to compare contents after
        // the round trip.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        bridge.getBase64FromBlobData("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP));
        // The latest toast text is the saved file path, which downloadSuccess shows.
        File file = new File(ShadowToast.getTextOfLatestToast());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
        // The name is 36 hex digits and dashes in UUID form, followed by the extension mapped from
        // image/png.
        assertTrue(file.getName().matches("[0-9a-f-]{36}\\.png"));
        assertArrayEquals(png, Files.readAllBytes(file.toPath()));

        bridge.getBase64FromBlobData("data:application/x-unknown;base64,AAAA");
        file = new File(ShadowToast.getTextOfLatestToast());
        // A MIME type with no table entry gives a name with no extension.
        assertTrue(file.getName().matches("[0-9a-f-]{36}"));
        bridge.getBase64FromBlobData("data:image/png;base64,A");
        // Base64 "A" is malformed, so no third file is saved and only the two earlier saves showed
        // a toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
