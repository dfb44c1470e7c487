/*
 * Turns note HTML into a PDF by loading it into an offscreen WebView and printing that view once
 * the page has loaded. renderHtml rewrites the custom dmafile links, wraps the content in a full
 * HTML page and shows a loading dialog. The WebViewClient's onPageFinished dismisses the dialog
 * and hands the view to savePdf. savePdf prints into the notebook cache directory and then shares
 * or opens the result, depending on whether exportAndShare or exportAndOpen started it.
 */
package app.pdfexport;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalterex.notepad.R;

import java.io.File;

import app.notebook.NotebookManager;
import app.ui.UiUtils;

public class HtmlPdfExporter {

    public static HtmlPdfExporter instance = new HtmlPdfExporter();
    private static final String tag = HtmlPdfExporter.class.getSimpleName();

    private void savePdf(WebView webView, Activity activity, String fileName, File directory, boolean share)
    {
        String jobname = activity.getString(R.string.app_name) + " Document";
        File pdfFolder = NotebookManager.instance.getCacheDirectory();

        // A missing name falls back to the note directory's name, and a name without the suffix
        // gets it appended: null with directory "Trip" becomes "Trip.pdf", and "summary" becomes
        // "summary.pdf". The PDF itself is written to the cache folder, not into directory.
        if (fileName == null || fileName.isEmpty()) {
            fileName = directory.getName() + ".pdf";
        }
        if (!fileName.endsWith(".pdf"))
        {
            fileName = fileName + ".pdf";
        }
        File pdfFile = new File(pdfFolder, fileName);
        try
        {
            // An earlier export with the same name is removed first; a failure here is ignored and
            // printing goes ahead.
            if (pdfFile.exists()) {
                pdfFile.delete();
            }
        }
        catch (Exception exc)
        {

        }

        printing.PdfPrinter printer = new printing.PdfPrinter();
        // The callback shares or opens pdfFile as the flag says, and any exception it raises is
        // shown as a toast instead of propagating.
        printer.print(webView.createPrintDocumentAdapter(jobname), pdfFolder, fileName, new Runnable() {
            @Override
            public void run() {
                try {
                    if (share) {
                        UiUtils.shareFile(activity, pdfFile, "application/pdf");
                    }
                    else
                    {
                        UiUtils.openFile(activity, pdfFile);
                    }
                }
                catch (Exception exc)
                {
                    UiUtils.showToast(activity, "Unable to open! error:" + exc.getMessage());
                }
            }
        });
    }
    public void exportAndOpen(final Activity activity, final String fileName, final File fileDirectory, final String html)
    {
        renderHtml(activity, fileName, fileDirectory, html, false);
    }
    public void exportAndShare(final Activity activity, final String fileName, final File fileDirectory, final String html)
    {
        renderHtml(activity, fileName, fileDirectory, html, true);
    }
    public void renderHtml(final Activity activity, final String fileName, final File fileDirectory, final String html, final boolean share)
    {
        final AlertDialog dialog = UiUtils.createLoadingDialog(activity);

        final WebView mWebView=new WebView(activity);
        WebSettings settings = mWebView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        settings.setMinimumFontSize(18);
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(false);
        settings.setAllowFileAccess(true);

        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                dialog.dismiss();
                savePdf(view, activity, fileName, fileDirectory, share);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every navigation itself.
                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

        });


        // The base URL points into fileDirectory, so the "./" paths produced below resolve to
        // files stored beside the note.
        String url= "file:///" + fileDirectory.getAbsolutePath() + "/note.html";
        String htmlContent = html;

        htmlContent = htmlContent.replaceAll("dmafile://image/png://","./");
        htmlContent = htmlContent.replaceAll("dmafile://image/PNG://","./");

        htmlContent = htmlContent.replaceAll("dmafile://image/jpeg://","./");
        htmlContent = htmlContent.replaceAll("dmafile://image/JPEG://","./");

        htmlContent = htmlContent.replaceAll("dmafile://image/jpg://","./");
        htmlContent = htmlContent.replaceAll("dmafile://image/JPG://","./");

        // Width is the display width in pixels capped at 700: a 1080-pixel display gives 700,
        // while a 600-pixel display stays 600.
        int displayW = mWebView.getResources().getDisplayMetrics().widthPixels;
        if (displayW>700)  displayW = 700;

        // Attachments that are not images lose their src, and the dmafile reference moves into
        // alt, so the tag shows as a box of the capped width and 100 pixels high.
        htmlContent = htmlContent.replaceAll("<img src=\"dmafile://audio/mp3://","<img width='"+displayW+"' height='100' \" alt=\"");
        htmlContent = htmlContent.replaceAll("<img src=\"dmafile://audio/wav://","<img width='"+displayW+"' height='100' \" alt=\"");
        htmlContent = htmlContent.replaceAll("<img src=\"dmafile://audio/mp4://","<img width='"+displayW+"' height='100' \" alt=\"");
        htmlContent = htmlContent.replaceAll("<img src=\"dmafile://video/mp4://","<img width='"+displayW+"' height='100' \" alt=\"");
        htmlContent = htmlContent.replaceAll("<img src=\"dmafile://application/pdf://","<img width='"+displayW+"' height='100' \" alt=\"");
        htmlContent = htmlContent.replaceAll("<img src=\"dmafile://text/plain://","<img width='"+displayW+"' height='100' \" alt=\"");
        htmlContent = htmlContent.replaceAll("<img src=\"dmafile://text/html://","<img width='"+displayW+"' height='100' \" alt=\"");
        htmlContent = htmlContent.replaceAll("<img src=\"dmafile://text/xml://","<img width='"+displayW+"' height='100' \" alt=\"");

        // Runs on every img tag, including the ones just rewritten, so pictures are also sized to
        // the capped width.
        htmlContent = htmlContent.replaceAll("<img ","<img width='"+displayW+"' ");

        String htmlHead = "<head>\n" +
                "    <title>" + fileDirectory.getName() + "</title>\n" +
                "</head>";

        String stringHTML = "<html>" + htmlHead + "<body>" + htmlContent + "</body></html>";

        // The dialog stays up until onPageFinished dismisses it.
        dialog.show();

        mWebView.loadDataWithBaseURL(url, stringHTML, "text/HTML", "UTF-8", null);
    }
}
