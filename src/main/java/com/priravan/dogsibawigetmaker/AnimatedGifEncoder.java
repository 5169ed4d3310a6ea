package com.priravan.dogsibawigetmaker;

import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.MedianCutQuantizer;
import com.squareup.gifencoder.UniformQuantizer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

/**
 * Writes bitmaps as the frames of an animated GIF. The logical screen takes the size of the
 * first frame, so the encoder itself is made when that frame arrives.
 */
public class AnimatedGifEncoder {
    private OutputStream out = null;
    private GifEncoder encoder = null;
    private ImageOptions options = new ImageOptions();
    private int repeat = 0;

    // Delay of every following frame, in milliseconds.
    public void setDelay(int ms) {
        options.setDelay(ms, TimeUnit.MILLISECONDS);
    }

    // 0 loops for ever, n plays the animation n more times.
    public void setRepeat(int iter) {
        repeat = iter;
    }

    // 1 is the best; above 10 the colours are picked faster and coarser.
    public void setQuality(int quality) {
        options.setColorQuantizer(quality > 10 ? UniformQuantizer.INSTANCE : MedianCutQuantizer.INSTANCE);
    }

    public void start(OutputStream os) {
        out = os;
    }

    public void addFrame(Bitmap im) {
        int width = im.getWidth();
        int height = im.getHeight();
        int[] pixels = new int[width * height];
        im.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            if (encoder == null) {
                encoder = new GifEncoder(out, width, height, repeat);
            }
            encoder.addImage(pixels, width, options);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void finish() {
        try {
            if (encoder != null) {
                encoder.finishEncoding();
            }
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
