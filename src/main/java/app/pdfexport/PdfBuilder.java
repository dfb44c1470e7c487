/*
 * Builds a multi-page A4 PDF with PDFBox, one page per list entry, from image files or Drawables.
 * buildPdf adds each page, sends File entries to drawFilePage and Drawable entries to
 * drawBitmapPage, and saves the document to the given file. Both draw methods scale the image to
 * fit the page less a 40-point margin, centre it, and add a small "Scanned by" line at the
 * bottom-left corner. buildPdfInBackground and buildPdfAndShare run buildPdf in an AsyncTask
 * behind a progress dialog, then open or share the output file.
 */
package app.pdfexport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.zalterex.notepad.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.ui.UiUtils;

import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

public class PdfBuilder {

    public static PdfBuilder instance = new PdfBuilder();

    /**
     * Entries other than File or Drawable still get an empty page. An exception on one entry is
     * printed and the loop moves to the next, keeping the page already added.
     */
    public static void buildPdf(ArrayList filePaths, Context context, File pdfFile) throws IOException {

        PDDocument pdfWriter = new PDDocument();

        for (int ndx = 0; ndx< filePaths.size(); ndx++)
        {
            try {
                PDPage pdfPage = new PDPage(PDRectangle.A4);
                pdfWriter.addPage(pdfPage);
                Object pageContent = filePaths.get(ndx);

                if (pageContent instanceof File)
                {
                    drawFilePage(context, pdfWriter, pdfPage, (File) pageContent);

                }
                else if (pageContent instanceof  Drawable)
                {
                    Drawable drawable = (Drawable)pageContent;
                    Bitmap bitmap = UiUtils.drawableToBitmap(drawable);
                    drawBitmapPage(context, pdfWriter, pdfPage, bitmap);
                }

            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }
        }

        // Closing in finally releases the document even when saving fails; the save exception
        // still propagates to the caller.
        try {
            pdfWriter.save(pdfFile);
        } finally {
            pdfWriter.close();
        }

    }
    public static void drawBitmapPage(Context context, PDDocument pdfWriter, PDPage pdfPage, Bitmap bitmap)
    {
        try
        {
            PDPageContentStream pdfCanvas = new PDPageContentStream(pdfWriter, pdfPage);
            try {

            // Fits to the usable width first: A4 is about 595 by 841 points, so drawW is 555. A
            // 1000x2000 bitmap gives drawH 1110, which is over the 801-point limit, so height is
            // clamped to 801 and width becomes 400.
            int drawW = (int)PDRectangle.A4.getWidth() - 40;
            double xscale = (double)drawW/(double)bitmap.getWidth();
            int drawH = (int)(xscale * (double)bitmap.getHeight());

            if (drawH>((int)PDRectangle.A4.getHeight() - 40))
            {
                drawH = (int)PDRectangle.A4.getHeight() - 40;
                xscale = (double)drawH/(double)bitmap.getHeight();
                drawW = (int)(xscale * (double)bitmap.getWidth());
            }


            PDImageXObject images = LosslessFactory.createFromImage(pdfWriter, bitmap);
            // Centring uses integer halves; for the 400x801 case above, x = 297 - 200 = 97 and y =
            // 420 - 400 = 20.
            int alignCenterH  = ((int) PDRectangle.A4.getWidth()/2) - drawW/2;
            int alignCenterV  = ((int) PDRectangle.A4.getHeight()/2) - drawH/2;
            pdfCanvas.drawImage(images, alignCenterH, alignCenterV, drawW, drawH);

            // Footer text is black 8-point Helvetica, starting two points above the page's
            // bottom-left corner.
            pdfCanvas.beginText();
            pdfCanvas.setNonStrokingColor(0, 0, 0);
            pdfCanvas.setFont(PDType1Font.HELVETICA, 8);
            pdfCanvas.newLineAtOffset(0,2);
            pdfCanvas.showText("Scanned by " + context.getString(R.string.app_name));
            pdfCanvas.endText();
            } finally {
                pdfCanvas.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static void drawFilePage(Context context, PDDocument pdfWriter, PDPage pdfPage, File scanFile)
    {
        try {
            PDPageContentStream pdfCanvas = new PDPageContentStream(pdfWriter, pdfPage);
            try {
            // First pass decodes only the bounds into options, so the drawn size is computed
            // without loading pixels.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            InputStream is = null;
            try {
                is = new FileInputStream(scanFile);
                // only reads the image dimensions into options
                BitmapFactory.decodeStream(is, null, options);
            } catch (FileNotFoundException e) {
            }
            finally
            {
                // If the file could not be opened, is is still null and the exception from close
                // is swallowed here. The missing file then surfaces when the second stream is
                // opened below, which ends in the outer catch.
                try {
                    is.close();
                } catch (Exception exc) {
                }
            }

            // Same fit-to-page math as drawBitmapPage, using the decoded bounds instead of a
            // bitmap's size.
            int drawW = (int)PDRectangle.A4.getWidth() - 40;
            double xscale = (double)drawW/(double)options.outWidth;
            int drawH = (int)(xscale * (double)options.outHeight);

            if (drawH>((int)PDRectangle.A4.getHeight() - 40))
            {
                drawH = (int)PDRectangle.A4.getHeight() - 40;
                xscale = (double)drawH/(double)options.outHeight;
                drawW = (int)(xscale * (double)options.outWidth);
            }

            InputStream fullStream = new FileInputStream(scanFile);
            final Bitmap thumbnail;
            try {
                // Second pass decodes the full image, which is embedded losslessly and drawn at
                // the computed size.
                thumbnail = BitmapFactory.decodeStream(fullStream);
            } finally {
                fullStream.close();
            }
            PDImageXObject images = LosslessFactory.createFromImage(pdfWriter, thumbnail);
            int alignCenterH  = ((int) PDRectangle.A4.getWidth()/2) - drawW/2;
            int alignCenterV  = ((int) PDRectangle.A4.getHeight()/2) - drawH/2;
            pdfCanvas.drawImage(images, alignCenterH, alignCenterV, drawW, drawH);

            pdfCanvas.beginText();
            pdfCanvas.setNonStrokingColor(0, 0, 0);
            pdfCanvas.setFont(PDType1Font.HELVETICA, 8);
            pdfCanvas.newLineAtOffset(0,2);
            pdfCanvas.showText("Scanned by " + context.getString(R.string.app_name));
            pdfCanvas.endText();
            } finally {
                pdfCanvas.close();
            }
        }
        catch (IOException exc)
        {
            exc.printStackTrace();
        }
    }

    /**
     * folder is passed to buildPdf as the output PDF file and afterwards opened as that file.
     */
    public void buildPdfInBackground(final ArrayList files, final Activity activity, final File folder)
    {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            private ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... arg0) {
                try
                {
                    // PDFBox on Android needs its resource loader initialised before building
                    // documents; here that runs on the background thread, right before buildPdf.
                    PDFBoxResourceLoader.init(activity.getApplicationContext());
                    buildPdf(files, activity, folder);
                }
                catch (Exception exc)
                {
                    // Failures are only printed, so onPostExecute still runs and opens the file
                    // whatever happened.
                    exc.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // onPreExecute runs on the UI thread before doInBackground, so the dialog is
                // visible for the whole build.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Generating PDF...");
                progressDialog.show();

            }

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                progressDialog.dismiss();

                UiUtils.openFile(activity, folder);

            }

        };

        task.execute();
    }

    public void buildPdfAndShare(final ArrayList files, final Activity activity, final File folder, final String target)
    {
        // Same flow as buildPdfInBackground, but the dialog has no message and the result is
        // shared rather than opened.
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
        {
            private ProgressDialog progressDialog;

            @Override
            protected Void doInBackground(Void... arg0) {
                try
                {
                    PDFBoxResourceLoader.init(activity.getApplicationContext());
                    buildPdf(files, activity, folder);
                }
                catch (Exception exc)
                {
                    exc.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = new ProgressDialog(activity);
                progressDialog.show();

            }

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                progressDialog.dismiss();

                String mime = "application/pdf";
                // A target of "Email" in any letter case shares with the email MIME type
                // message/rfc822; any other value uses application/pdf.
                if (target.equalsIgnoreCase("Email"))
                {
                    mime = "message/rfc822";
                }
                UiUtils.shareFile(activity, folder, mime);

            }

        };

        task.execute();

    }
}
