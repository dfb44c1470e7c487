/*
 * Adapts Glide's Downsampler to the ResourceDecoder contract for ParcelFileDescriptor sources.
 * Both decode and handles pass straight through to it, so sizing and sampling follow Downsampler's
 * rules.
 */
package app.decoder;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.Downsampler;

import java.io.IOException;

/**
 * Decodes {@link ParcelFileDescriptor}s by delegating to a {@link Downsampler}.
 */
public final class ParcelFileDescriptorDecoder implements ResourceDecoder<ParcelFileDescriptor, Bitmap> {

  private final Downsampler downsampler;

  /**
   * The downsampler is stored without a null check, so a null one fails on the first call.
   */
  public ParcelFileDescriptorDecoder(Downsampler downsampler) {
    this.downsampler = downsampler;
  }

  @Override
  public Resource decode(ParcelFileDescriptor source, int width, int height,
      Options options) throws IOException {
    return downsampler.decode(source, width, height, options);
  }

  @Override
  public boolean handles(ParcelFileDescriptor source, Options options) {
    // Whether descriptor decoding is possible is left entirely to Downsampler.
    return downsampler.handles(source);
  }
}
