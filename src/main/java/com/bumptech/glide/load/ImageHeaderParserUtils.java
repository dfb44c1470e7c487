/*
 * Asks an ordered list of ImageHeaderParser instances, one at a time, for an orientation or an
 * image type. The source can be a descriptor held by m_2, an InputStream or a ByteBuffer. Each
 * public entry wraps its source in a small IntParser or TypeParser callback and hands it to a
 * shared loop. The loop returns the first answer that is not the "no answer" value, which is -1
 * for orientation and UNKNOWN for type. Stream entries mark the stream once and reset it after
 * each parser, so every parser starts from the same position; descriptor entries open a new
 * FileInputStream for each parser instead.
 */
package com.bumptech.glide.load;

import e2.m_2;

import h2.b_2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import app.decoder.y_2;

public abstract class ImageHeaderParserUtils {
    /**
     * Callback that lets getOrientationFromParsers run one loop over either source kind; a return
     * of -1 counts as no answer and moves on to the next parser.
     */
    private interface IntParser {
        int parse(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    private interface TypeParser {
        ImageHeaderParser.ImageType parse(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * Each parser gets its own FileInputStream on the descriptor returned by
     * descriptorRewinder.a(), wrapped in y_2 with the pool, and the result of c is returned.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers, final m_2 descriptorRewinder, final b_2 arrayPool) throws IOException {
        return getOrientationFromParsers(parsers, new IntParser() {
            @Override
            public int parse(final ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream is = null;
                try {
                    is = new y_2(new FileInputStream(descriptorRewinder.a().getFileDescriptor()), arrayPool);
                    return imageHeaderParser.c(is, arrayPool);
                } finally {
                    if (is != null) {
                        // A failure while closing is swallowed, so it cannot replace the parse
                        // result or an exception thrown by the parse.
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    // a() is called again after the stream is closed, on both the normal and the
                    // exception path.
                    descriptorRewinder.a();
                }
            }
        });
    }

    public static int getOrientation(List<ImageHeaderParser> parsers, InputStream is, final b_2 byteArrayPool) throws IOException {
        // A null stream gives -1 without calling any parser.
        if (is == null) {
            return -1;
        }
        // The stream is wrapped in y_2 only when it lacks mark support; a stream that has it is
        // used as is.
        if (!is.markSupported()) {
            is = new y_2(is, byteArrayPool);
        }
        // The read limit is 5 × 1024 × 1024 = 5,242,880 bytes. Under the InputStream contract,
        // reset may fail with an IOException once a parser reads past this limit.
        is.mark(5242880);
        final InputStream finalIs = is;
        return getOrientationFromParsers(parsers, new IntParser() {
            @Override
            public int parse(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.c(finalIs, byteArrayPool);
                } finally {
                    // Reset runs in finally, so the next parser starts at the marked position even
                    // when this one threw. An IOException from reset itself propagates and ends
                    // the loop.
                    finalIs.reset();
                }
            }
        });
    }

    /**
     * An empty list returns -1. Parsers answering -1, 6 and 3 give 6, and the third is never
     * called. An exception from any parser stops the loop and propagates to the caller.
     */
    private static int getOrientationFromParsers(List<ImageHeaderParser> imageHeaderParsers, IntParser parser) throws IOException {
        int size = imageHeaderParsers.size();
        for (int i = 0; i < size; i++) {
            int result = parser.parse(imageHeaderParsers.get(i));
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }

    /**
     * Same pattern as the descriptor getOrientation: a fresh y_2-wrapped FileInputStream per
     * parser, closed in finally, with the result taken from b.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final m_2 descriptorRewinder, final b_2 arrayPool) throws IOException {
        return getTypeFromParsers(parsers, new TypeParser() {
            @Override
            public ImageHeaderParser.ImageType parse(final ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream is = null;
                try {
                    is = new y_2(new FileInputStream(descriptorRewinder.a().getFileDescriptor()), arrayPool);
                    return imageHeaderParser.b(is);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    descriptorRewinder.a();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, InputStream is, final b_2 byteArrayPool) throws IOException {
        // A null stream gives UNKNOWN without calling any parser.
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!is.markSupported()) {
            is = new y_2(is, byteArrayPool);
        }
        // Same 5,242,880-byte mark limit as getOrientation, with a reset after each parser.
        is.mark(5242880);
        final InputStream finalIs = is;
        return getTypeFromParsers(parsers, new TypeParser() {
            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.b(finalIs);
                } finally {
                    finalIs.reset();
                }
            }
        });
    }

    /**
     * The buffer is handed to each parser as given; this method does no mark, reset or position
     * change of its own.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return getTypeFromParsers(parsers, new TypeParser() {
            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                return parser.a(buffer);
            }
        });
    }

    /**
     * Returns the first type other than UNKNOWN, or UNKNOWN for an empty list or when every parser
     * answers UNKNOWN.
     */
    private static ImageHeaderParser.ImageType getTypeFromParsers(List<ImageHeaderParser> imageHeaderParsers, TypeParser parser) throws IOException {
        int size = imageHeaderParsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = parser.parse(imageHeaderParsers.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
