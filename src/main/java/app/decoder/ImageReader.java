/*
 * Lets callers read an image's header facts (orientation and type) through Glide's
 * ImageHeaderParserUtils, then decode the pixels with BitmapFactory, all from one source. There
 * are two sources: a ParcelFileDescriptor and an InputStream. Each implementation wraps its source
 * in a Glide rewinder, so a decode that follows header reads starts again from the beginning of
 * the image. close settles reader state and does not close the underlying source.
 */
package app.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.data.InputStreamRewinder;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.util.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Interface for reading image orientation/type, bounds and final pixel data.
 */
interface ImageReader {
    int getOrientation() throws IOException;

    Bitmap decode(BitmapFactory.Options options) throws IOException;

    void close();

    ImageHeaderParser.ImageType getImageType() throws IOException;

    /**
     * Descriptor-backed reader. The header helpers get the rewinder itself rather than a
     * descriptor, so they can rewind it on their own.
     */
    final  class FileDescriptorImageReader implements ImageReader {
        private final ParcelFileDescriptorRewinder rewinder;
        private final ArrayPool arrayPool;
        private final List<ImageHeaderParser> parsers;

        FileDescriptorImageReader(ParcelFileDescriptor parcelFileDescriptor,
                                  List<ImageHeaderParser> parsers, ArrayPool arrayPool) {
            this.arrayPool = Preconditions.checkNotNull(arrayPool);
            this.parsers = Preconditions.checkNotNull(parsers);
            rewinder = new ParcelFileDescriptorRewinder(parcelFileDescriptor);
        }

        @Override
        public int getOrientation() throws IOException {
            return ImageHeaderParserUtils.getOrientation(parsers, rewinder, arrayPool);
        }

        @Override
        public Bitmap decode(BitmapFactory.Options options) throws IOException {
            // rewindAndGet puts the descriptor back at the start, so bytes that header parsing
            // consumed are seen again by BitmapFactory.
            return BitmapFactory.decodeFileDescriptor(rewinder.rewindAndGet()
                    .getFileDescriptor(), null /*outPadding*/, options);
        }

        /**
         * A descriptor rewinder keeps no buffered state, so there is nothing to settle here.
         */
        @Override
        public void close() {
            // Do nothing.
        }

        @Override
        public ImageHeaderParser.ImageType getImageType() throws IOException {
            return ImageHeaderParserUtils.getType(parsers, rewinder, arrayPool);
        }
    }

    /**
     * Stream-backed reader. The InputStreamRewinder draws its buffers from the same array pool
     * that is given to the header parsers.
     */
    final static class StreamImageReader implements ImageReader {
        private final InputStreamRewinder reader;
        private final ArrayPool arrayPool;
        private final List<ImageHeaderParser> parsers;

        StreamImageReader(InputStream is, List<ImageHeaderParser> parsers,
                          ArrayPool arrayPool) {
            this.arrayPool = Preconditions.checkNotNull(arrayPool);
            this.parsers = Preconditions.checkNotNull(parsers);
            reader = new InputStreamRewinder(is, arrayPool);
        }

        @Override
        public int getOrientation() throws IOException {
            // Each header query rewinds first, so getOrientation and getImageType can be called in
            // either order.
            return ImageHeaderParserUtils.getOrientation(parsers, reader.rewindAndGet(), arrayPool);
        }

        @Override
        public Bitmap decode(BitmapFactory.Options options) throws IOException {
            // Rewinds back past the header bytes so BitmapFactory decodes the whole image.
            return BitmapFactory.decodeStream(reader.rewindAndGet(), null /*outPadding*/, options);
        }

        @Override
        public void close() {
            // Delegates to the rewinder's fixMarkLimits instead of closing the stream, which stays
            // owned by the caller.
            reader.fixMarkLimits();
        }

        @Override
        public ImageHeaderParser.ImageType getImageType() throws IOException {
            return ImageHeaderParserUtils.getType(parsers, reader.rewindAndGet(), arrayPool);
        }
    }
}
