package app.noteeditor;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The part of the note HTML that android.text.Html leaves out: the font size of the size tool
 * (an AbsoluteSizeSpan in pixels). HtmlParser.toHtml writes it through this handler as
 * &lt;span style="font-size:..px;"&gt; in CSS pixels (pixels over the screen density), so a
 * browser shows it at the same size. Html.fromHtml hands no attributes to a tag handler, so
 * HtmlParser.fromHtml puts the MARKER tag first: on it the handler steps in front of the parser's
 * content handler, reads the font size of each span element, and hands every event on.
 */
public class HtmlTagHandler implements Html.TagHandler, ContentHandler {
  public static final String MARKER = "notehtmltags";
  private static final Pattern FONT_SIZE = Pattern.compile("font-size\\s*:\\s*([0-9]*\\.?[0-9]+)px");

  private final float density;
  private ContentHandler parser;
  private Editable output;
  /** One entry for each open span element: its FontSize mark, or NO_SIZE. */
  private final ArrayDeque<Object> openSpans = new ArrayDeque<>();
  private static final Object NO_SIZE = new Object();

  private static class FontSize {
    final int px;

    FontSize(int px) {
      this.px = px;
    }
  }

  public HtmlTagHandler(Context context) {
    density = context.getResources().getDisplayMetrics().density;
  }

  /** The opening tag for a span this handler writes, or null. */
  public String openTag(Object span) {
    if (span instanceof AbsoluteSizeSpan) {
      AbsoluteSizeSpan size = (AbsoluteSizeSpan) span;
      float cssPx = size.getDip() ? size.getSize() : size.getSize() / density;
      return String.format(Locale.US, "<span style=\"font-size:%.2fpx;\">", cssPx);
    }
    return null;
  }

  /** The closing tag for a span this handler writes, or null. */
  public String closeTag(Object span) {
    if (span instanceof AbsoluteSizeSpan) {
      return "</span>";
    }
    return null;
  }

  @Override
  public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
    if (opening && MARKER.equalsIgnoreCase(tag) && parser == null) {
      this.output = output;
      parser = xmlReader.getContentHandler();
      xmlReader.setContentHandler(this);
    }
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    if ("span".equalsIgnoreCase(localName)) {
      String style = atts.getValue("", "style");
      Matcher m = style == null ? null : FONT_SIZE.matcher(style);
      if (m != null && m.find()) {
        FontSize mark = new FontSize(Math.round(Float.parseFloat(m.group(1)) * density));
        output.setSpan(mark, output.length(), output.length(), Spanned.SPAN_MARK_MARK);
        openSpans.push(mark);
      } else {
        openSpans.push(NO_SIZE);
      }
    }
    parser.startElement(uri, localName, qName, atts);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    parser.endElement(uri, localName, qName);
    if ("span".equalsIgnoreCase(localName) && !openSpans.isEmpty()) {
      Object mark = openSpans.pop();
      if (mark instanceof FontSize) {
        int start = output.getSpanStart(mark);
        output.removeSpan(mark);
        if (start >= 0 && start < output.length()) {
          output.setSpan(new AbsoluteSizeSpan(((FontSize) mark).px), start, output.length(),
              Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
      }
    }
  }

  @Override
  public void setDocumentLocator(Locator locator) {
    parser.setDocumentLocator(locator);
  }

  @Override
  public void startDocument() throws SAXException {
    parser.startDocument();
  }

  @Override
  public void endDocument() throws SAXException {
    parser.endDocument();
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    parser.startPrefixMapping(prefix, uri);
  }

  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    parser.endPrefixMapping(prefix);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    parser.characters(ch, start, length);
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    parser.ignorableWhitespace(ch, start, length);
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    parser.processingInstruction(target, data);
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
    parser.skippedEntity(name);
  }
}
