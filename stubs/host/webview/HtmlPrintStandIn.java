/*
 * Turns the HTML into wrapped text lines in onLayout, and onWrite prints the lines from the last
 * onLayout.
 */
package host.webview;

// Stand-in for the WebView's renderer (Chromium) printing a page, which Robolectric doesn't have:
// there a WebView renders nothing and createPrintDocumentAdapter gives null. This print adapter
// reads the page's HTML with android.text.Html, wraps its text in lines on A4 pages and writes them
// as a PDF file (text only, in Helvetica; an image stands as "[image]"). Handed out by a test's
// WebView shadow for the HTML last loaded, not by the app: on a device the WebView prints the page.

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HtmlPrintStandIn extends PrintDocumentAdapter {
    private static final int PAGE_WIDTH = 595, PAGE_HEIGHT = 842, MARGIN = 50;
    private static final int FONT_SIZE = 11, LEADING = 14, CHARS_PER_LINE = 88;
    private static final int LINES_PER_PAGE = (PAGE_HEIGHT - 2 * MARGIN) / LEADING;

    private final String html;
    private final List<String> lines = new ArrayList<>();

    public HtmlPrintStandIn(String html) {
        this.html = html;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
            CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // The new attributes are not read, so pages are always A4 with fixed margins, whereas the
        // WebView's adapter lays out for the chosen media size and margins.
        lines.clear();
        String text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT, source -> {
            ColorDrawable image = new ColorDrawable(Color.LTGRAY);
            image.setBounds(0, 0, 1, 1);
            return image;
        }, null).toString().replace("\ufffc", "[image]").replaceAll("\n+$", "");
        for (String paragraph : text.split("\n", -1)) {
            do {
                int end = Math.min(paragraph.length(), CHARS_PER_LINE);
                int space = paragraph.lastIndexOf(' ', end);
                if (end < paragraph.length() && space > 0) {
                    end = space + 1;
                }
                lines.add(paragraph.substring(0, end));
                paragraph = paragraph.substring(end);
            } while (!paragraph.isEmpty());
        }
        callback.onLayoutFinished(new PrintDocumentInfo.Builder("document.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount())
                .build(), true);
    }

    private int pageCount() {
        return Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
            CancellationSignal cancellationSignal, WriteResultCallback callback) {
        try {
            // The descriptor stays open: the caller closes it.
            FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
            out.write(pdf());
            out.flush();
            // The requested page ranges are not read and all pages are written and reported,
            // whereas an adapter is asked to write just the pages given.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException e) {
            callback.onWriteFailed(e.getMessage());
        }
    }

    /** Objects: 1 catalog, 2 page tree, 3 font, then a page and its content stream for each page. */
    private byte[] pdf() throws IOException {
        int pageCount = pageCount();
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pageCount; p++) {
            kids.append(4 + 2 * p).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int p = 0; p < pageCount; p++) {
            StringBuilder content = new StringBuilder("BT /F1 " + FONT_SIZE + " Tf " + LEADING + " TL "
                    + MARGIN + " " + (PAGE_HEIGHT - MARGIN) + " Td\n");
            int first = p * LINES_PER_PAGE;
            for (int i = first; i < Math.min(lines.size(), first + LINES_PER_PAGE); i++) {
                content.append('(').append(escape(lines.get(i))).append(") Tj T*\n");
            }
            content.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * p) + " 0 R >>");
            objects.add("<< /Length " + latin1(content.toString()).length + " >>\nstream\n" + content
                    + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(latin1("%PDF-1.4\n"));
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.size();
            out.write(latin1((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n"));
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            tail.append(String.format("%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write(latin1(tail.toString()));
        return out.toByteArray();
    }

    private static String escape(String line) {
        StringBuilder out = new StringBuilder();
        for (char c : line.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') {
                out.append('\\').append(c);
            } else if (c < ' ' || c > 0xFF) {
                out.append(c == '\t' ? ' ' : '?');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static byte[] latin1(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
