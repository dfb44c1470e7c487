package app.html;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import app.noteeditor.HtmlImageGetter;
import app.noteeditor.HtmlTagHandler;
import app.span.BoldSpan;
import app.span.ItalicSpan;
import app.span.HighlightSpan;
import app.span.TextColorSpan;
import app.span.UnderlinedSpan;

/**
 * The note body as HTML (note.html) and back. toHtml writes each line of the text as a paragraph
 * (an empty line as &lt;br&gt;) with the spans of the editor tools: &lt;b&gt;, &lt;i&gt;,
 * &lt;u&gt;, line-through, color, background-color, the tag handler's font size, &lt;a href&gt;
 * (links and the zalterex:// checkboxes) and &lt;img src&gt; with the span's source as it is
 * (dmafile://mime://name). fromHtml reads it with android.text.Html and gives back the span
 * types the tools make, so reading what toHtml wrote gives the same text and spans.
 */
public class HtmlParser {

  public static Spanned fromHtml(String html, int flags, HtmlTagHandler tagHandler, HtmlImageGetter imageGetter) {
    Spanned parsed = Html.fromHtml("<" + HtmlTagHandler.MARKER + "></" + HtmlTagHandler.MARKER + ">" + html,
        flags, imageGetter, tagHandler);
    // The closing of the last paragraph adds a newline that the text did not have.
    int length = parsed.length();
    if (length > 0 && parsed.charAt(length - 1) == '\n') {
      length--;
    }
    char[] chars = new char[length];
    TextUtils.getChars(parsed, 0, length, chars, 0);
    String kinds = nbspKinds(html);
    int nbsp = 0;
    for (int i = 0; i < length; i++) {
      // toHtml writes a space at a line start or after a space as &nbsp; and a no-break space as &#160;
      if (chars[i] == '\u00a0') {
        chars[i] = nbsp < kinds.length() ? kinds.charAt(nbsp) : ' ';
        nbsp++;
      }
    }
    Object[] spans = parsed.getSpans(0, parsed.length(), Object.class);
    for (Object span : spans) {
      int start = parsed.getSpanStart(span);
      // An attachment stands on a zero-width space in the editor; Html puts U+FFFC for an <img>.
      if (span instanceof ImageSpan && start < length && chars[start] == '\ufffc') {
        chars[start] = '\u200b';
      }
    }
    SpannableStringBuilder text = new SpannableStringBuilder(new String(chars));
    for (Object span : spans) {
      int start = Math.min(parsed.getSpanStart(span), length);
      int end = Math.min(parsed.getSpanEnd(span), length);
      if (start == end && parsed.getSpanStart(span) != parsed.getSpanEnd(span)) {
        continue;
      }
      text.setSpan(toolSpan(span), start, end, parsed.getSpanFlags(span));
    }
    joinPieces(text);
    return text;
  }

  /** For each no-break space in the text of the html, in order: ' ' if written as &nbsp;, else itself. */
  private static String nbspKinds(String html) {
    StringBuilder kinds = new StringBuilder();
    boolean inTag = false;
    for (int i = 0; html != null && i < html.length(); i++) {
      char c = html.charAt(i);
      if (c == '<' || c == '>') {
        inTag = c == '<';
      } else if (!inTag && html.startsWith("&nbsp;", i)) {
        kinds.append(' ');
      } else if (!inTag && (c == '\u00a0' || html.startsWith("&#160;", i) || html.regionMatches(true, i, "&#xa0;", 0, 6))) {
        kinds.append('\u00a0');
      }
    }
    return kinds.toString();
  }

  /**
   * HTML tags can't overlap or cross a paragraph, so toHtml writes a span that does as several
   * pieces. Pieces of one kind and value that touch (or only line ends part) are one span again;
   * a link or checkbox is one per line.
   */
  private static void joinPieces(SpannableStringBuilder text) {
    for (CharacterStyle span : text.getSpans(0, text.length(), CharacterStyle.class)) {
      if (text.getSpanStart(span) < 0) {
        continue;
      }
      for (Object piece = nextPiece(text, span); piece != null; piece = nextPiece(text, span)) {
        int end = text.getSpanEnd(piece);
        text.removeSpan(piece);
        text.setSpan(span, text.getSpanStart(span), end, text.getSpanFlags(span));
      }
    }
  }

  private static Object nextPiece(Spanned text, CharacterStyle span) {
    int end = text.getSpanEnd(span);
    for (Object other : text.getSpans(0, text.length(), span.getClass())) {
      int start = text.getSpanStart(other);
      if (other != span && other.getClass() == span.getClass() && start >= end
          && (start == end || (!(span instanceof URLSpan) && onlyNewlines(text, end, start)))
          && sameValue(span, other)) {
        return other;
      }
    }
    return null;
  }

  /** True when the text between the pieces is line ends only (empty lines are written as <br>). */
  private static boolean onlyNewlines(Spanned text, int start, int end) {
    for (int i = start; i < end; i++) {
      if (text.charAt(i) != '\n') {
        return false;
      }
    }
    return true;
  }

  private static boolean sameValue(Object a, Object b) {
    if (a instanceof StyleSpan) {
      return ((StyleSpan) a).getStyle() == ((StyleSpan) b).getStyle();
    } else if (a instanceof ForegroundColorSpan) {
      return ((ForegroundColorSpan) a).getForegroundColor() == ((ForegroundColorSpan) b).getForegroundColor();
    } else if (a instanceof BackgroundColorSpan) {
      return ((BackgroundColorSpan) a).getBackgroundColor() == ((BackgroundColorSpan) b).getBackgroundColor();
    } else if (a instanceof AbsoluteSizeSpan) {
      return ((AbsoluteSizeSpan) a).getSize() == ((AbsoluteSizeSpan) b).getSize()
          && ((AbsoluteSizeSpan) a).getDip() == ((AbsoluteSizeSpan) b).getDip();
    } else if (a instanceof URLSpan) {
      return TextUtils.equals(((URLSpan) a).getURL(), ((URLSpan) b).getURL());
    }
    return a instanceof UnderlineSpan || a instanceof StrikethroughSpan;
  }

  /** The span of the editor tool that makes this kind of span. */
  private static Object toolSpan(Object span) {
    if (span instanceof StyleSpan && !(span instanceof BoldSpan) && !(span instanceof ItalicSpan)) {
      int style = ((StyleSpan) span).getStyle();
      if (style == Typeface.BOLD) {
        return new BoldSpan();
      } else if (style == Typeface.ITALIC) {
        return new ItalicSpan();
      }
    } else if (span instanceof UnderlineSpan && !(span instanceof UnderlinedSpan)) {
      return new UnderlinedSpan();
    } else if (span instanceof ForegroundColorSpan && !(span instanceof TextColorSpan)) {
      return new TextColorSpan(((ForegroundColorSpan) span).getForegroundColor());
    } else if (span instanceof BackgroundColorSpan && !(span instanceof HighlightSpan)) {
      return new HighlightSpan(((BackgroundColorSpan) span).getBackgroundColor());
    }
    return span;
  }

  public static String toHtml(Spanned text, int option, HtmlTagHandler tagHandler) {
    StringBuilder out = new StringBuilder();
    int end = text.length();
    if (end == 0) {
      return "";
    }
    int next;
    for (int i = 0; i <= end; i = next + 1) {
      next = TextUtils.indexOf(text, '\n', i, end);
      if (next < 0) {
        next = end;
      }
      if (next == i) {
        out.append("<br>\n");
      } else {
        out.append("<p dir=\"ltr\">");
        withinParagraph(out, text, i, next, tagHandler);
        out.append("</p>\n");
      }
    }
    return out.toString();
  }

  private static void withinParagraph(StringBuilder out, Spanned text, int start, int end, HtmlTagHandler tagHandler) {
    int next;
    for (int i = start; i < end; i = next) {
      next = text.nextSpanTransition(i, end, CharacterStyle.class);
      CharacterStyle[] spans = text.getSpans(i, next, CharacterStyle.class);
      ImageSpan image = null;
      for (CharacterStyle span : spans) {
        if (span instanceof ImageSpan) {
          image = (ImageSpan) span;
        }
        out.append(openTag(span, tagHandler));
      }
      if (image != null) {
        // The attachment's own characters are not written; the <img> stands for them.
        out.append("<img src=\"").append(escapeAttribute(image.getSource())).append("\">");
      } else {
        withinStyle(out, text, i, next, start);
      }
      for (int j = spans.length - 1; j >= 0; j--) {
        out.append(closeTag(spans[j], tagHandler));
      }
    }
  }

  private static String openTag(CharacterStyle span, HtmlTagHandler tagHandler) {
    String tag = tagHandler.openTag(span);
    if (tag != null) {
      return tag;
    }
    if (span instanceof StyleSpan) {
      int style = ((StyleSpan) span).getStyle();
      return ((style & Typeface.BOLD) != 0 ? "<b>" : "") + ((style & Typeface.ITALIC) != 0 ? "<i>" : "");
    } else if (span instanceof UnderlineSpan) {
      return "<u>";
    } else if (span instanceof StrikethroughSpan) {
      return "<span style=\"text-decoration:line-through;\">";
    } else if (span instanceof URLSpan) {
      return "<a href=\"" + escapeAttribute(((URLSpan) span).getURL()) + "\">";
    } else if (span instanceof ForegroundColorSpan) {
      return String.format("<span style=\"color:#%06X;\">", 0xFFFFFF & ((ForegroundColorSpan) span).getForegroundColor());
    } else if (span instanceof BackgroundColorSpan) {
      return String.format("<span style=\"background-color:#%06X;\">",
          0xFFFFFF & ((BackgroundColorSpan) span).getBackgroundColor());
    }
    return "";
  }

  private static String closeTag(CharacterStyle span, HtmlTagHandler tagHandler) {
    String tag = tagHandler.closeTag(span);
    if (tag != null) {
      return tag;
    }
    if (span instanceof StyleSpan) {
      int style = ((StyleSpan) span).getStyle();
      return ((style & Typeface.ITALIC) != 0 ? "</i>" : "") + ((style & Typeface.BOLD) != 0 ? "</b>" : "");
    } else if (span instanceof UnderlineSpan) {
      return "</u>";
    } else if (span instanceof URLSpan) {
      return "</a>";
    } else if (span instanceof StrikethroughSpan || span instanceof ForegroundColorSpan
        || span instanceof BackgroundColorSpan) {
      return "</span>";
    }
    return "";
  }

  /** Text with markup characters escaped; a space at the line start or after a space is &nbsp;. */
  private static void withinStyle(StringBuilder out, CharSequence text, int start, int end, int lineStart) {
    for (int i = start; i < end; i++) {
      char c = text.charAt(i);
      if (c == '<') {
        out.append("&lt;");
      } else if (c == '>') {
        out.append("&gt;");
      } else if (c == '&') {
        out.append("&amp;");
      } else if (c == ' ') {
        out.append(i == lineStart || text.charAt(i - 1) == ' ' ? "&nbsp;" : " ");
      } else if (Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(text.charAt(i + 1))) {
        out.append("&#").append(Character.toCodePoint(c, text.charAt(i + 1))).append(';');
        i++;
      } else if (c > 0x7E || c < ' ') {
        out.append("&#").append((int) c).append(';');
      } else {
        out.append(c);
      }
    }
  }

  private static String escapeAttribute(String value) {
    if (value == null) {
      return "";
    }
    return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
