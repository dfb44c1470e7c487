package app.noteeditor;

import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import host.webview.HtmlPrintStandIn;

/**
 * Robolectric's WebView, which renders nothing: here a page load completes (the client hears
 * onPageFinished) and printing hands out the renderer stand-in for the HTML last loaded.
 */
@Implements(WebView.class)
public class PrintingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new HtmlPrintStandIn(getLastLoadDataWithBaseURL().data);
    }
}
