/*
 * Drives a PrintDocumentAdapter by hand through onStart, onLayout, onWrite and onFinish to turn a
 * document into a PDF file. print fixes the page attributes and starts layout. The layout callback
 * opens the target file, and the write callback, nested inside it, closes that same descriptor
 * through close. Each handled outcome (layout failure, file-open failure, write failure, write
 * success) calls onFinish exactly once, and onDone runs only after a finished write.
 */
package printing;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Prints a document into a PDF file without the print dialog: the adapter (e.g. a WebView's) lays
 * the document out on A4 pages, writes all of them into folder/fileName, and then onDone runs.
 * A failed layout or write is logged and onDone does not run.
 */
public class PdfPrinter {
  private static final String TAG = PdfPrinter.class.getSimpleName();

  /**
   * Returns as soon as onLayout is called; since the callbacks may come later, callers must wait
   * for onDone rather than for this method.
   */
  public void print(final PrintDocumentAdapter adapter, final File folder, final String fileName, final Runnable onDone) {
    // Fixed attributes: A4 at 600 by 600 dpi under the id "pdf", and no minimum margins, so the
    // adapter may lay content out to the paper edge.
    PrintAttributes attributes = new PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .build();
    // onStart has to come before the first onLayout in the adapter's lifecycle.
    adapter.onStart();
    // A null old-attributes argument tells the adapter there is no earlier layout to compare with.
    // The new CancellationSignal is never cancelled, so the job cannot be stopped from here.
    adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
      @Override
      public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        final ParcelFileDescriptor descriptor;
        try {
          // mkdirs' result is ignored; if the folder still can't be made, open throws and the
          // catch below handles it.
          folder.mkdirs();
          // CREATE with TRUNCATE empties an existing file first, so a shorter PDF leaves no old
          // bytes at its end.
          descriptor = ParcelFileDescriptor.open(new File(folder, fileName),
              ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
                  | ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
          Log.e(TAG, "Unable to create " + fileName, e);
          // onFinish still runs so the adapter ends its lifecycle, but onDone is skipped.
          adapter.onFinish();
          return;
        }
        // ALL_PAGES asks for every page, whatever count the layout reported in info.
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(),
            new PrintDocumentAdapter.WriteResultCallback() {
              @Override
              public void onWriteFinished(PageRange[] pages) {
                // Closed before onDone runs, so the file is complete when onDone reads it; a close
                // error is only logged and onDone still runs.
                close(descriptor);
                adapter.onFinish();
                onDone.run();
              }

              @Override
              public void onWriteFailed(CharSequence error) {
                Log.e(TAG, "Unable to write " + fileName + ": " + error);
                close(descriptor);
                adapter.onFinish();
              }
            });
      }

      @Override
      public void onLayoutFailed(CharSequence error) {
        Log.e(TAG, "Unable to lay out " + fileName + ": " + error);
        adapter.onFinish();
      }
    }, null);
  }

  /**
   * Swallows and logs an IOException so that the callers' onFinish and onDone still run.
   */
  private static void close(ParcelFileDescriptor descriptor) {
    try {
      descriptor.close();
    } catch (IOException e) {
      Log.e(TAG, "Unable to close the PDF file", e);
    }
  }
}
