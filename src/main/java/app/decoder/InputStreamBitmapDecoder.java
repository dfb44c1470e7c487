/*
 * Decodes an InputStream into a Bitmap through the platform ImageDecoder. The stream is first read
 * fully into a ByteBuffer, then handed to Glide's BitmapImageDecoderResourceDecoder together with
 * the requested size and options.
 */
package app.decoder;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapImageDecoderResourceDecoder;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamBitmapDecoder implements ResourceDecoder<InputStream, Bitmap> {

    private final BitmapImageDecoderResourceDecoder resourceDecoder;

    public InputStreamBitmapDecoder() {
        resourceDecoder = new BitmapImageDecoderResourceDecoder();
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height,
                                   Options options) throws IOException {
        // ImageDecoder.createSource takes a ByteBuffer here, so the whole stream is loaded into
        // memory before decoding begins.
        final ImageDecoder.Source source2 = ImageDecoder.createSource(
                ByteBufferUtil.fromStream(source));
        return resourceDecoder.decode(source2, width, height, options);
    }

    @Override
    public boolean handles(InputStream source, Options options) {
        // Accepts every stream, so unsupported or corrupt data only shows up as a failure inside
        // decode.
        return true;
    }
}
