/*
 * Lets page script make MainActivity reload through startLoadUrl. The context given to the
 * constructor must be a MainActivity, or the casts throw ClassCastException.
 */
package com.melbevio.androidcnx;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

public final class JSClickJava {

    Context ctx;

    JSClickJava(Context ctx) {
        this.ctx = ctx;
    }

    @JavascriptInterface
    public void jscallback() {
        Log.i("jstoandroid", "jscallbackjscallbackjscallback");
        final MainActivity mainActivity = (MainActivity) ctx;
        // Bridge methods run on a WebView background thread, so the reload is posted to the
        // WebView's UI thread.
        mainActivity.webView.post(new Runnable() {
            @Override
            public void run() {
                mainActivity.startLoadUrl();
            }
        });
    }

    @JavascriptInterface
    public void noNetViewClick() {
        // Unlike jscallback, this calls startLoadUrl directly on the bridge thread.
        Log.i("jstoandroid", "asdfg");
        ((MainActivity) ctx).startLoadUrl();
    }


    @JavascriptInterface
    public void showToast() {
    }


}
