/*
 * Asks an ordered list of image header parsers, one after another, for an image's orientation or
 * type, and stops at the first parser that gives a definite answer. Each public overload takes a
 * source (a file descriptor rewinder, an InputStream or a ByteBuffer). It wraps the work for one
 * parser in a callback that puts the source back at its start after each attempt. It then hands
 * that callback to getOrientationFromParsers or getTypeFromParsers, which run the loop, so every
 * parser reads from the same start.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.util.ByteBufferUtil;

public abstract class ImageHeaderParserUtils {
    /**
     * Runs one parser against a source the enclosing overload prepared; getTypeFromParsers calls
     * it once per parser, in list order.
     */
    public interface ImageTypeParserCallback {
        ImageHeaderParser.ImageType parseImageType(ImageHeaderParser parser)
                throws IOException;
    }

    /**
     * A return of -1 means this parser found no orientation, and the next parser is tried.
     */
    public interface OrientationParserCallback {
        int parseOrientation(ImageHeaderParser parser)
                throws IOException;
    }

    /**
     * Each parser gets a fresh FileInputStream over the rewound descriptor, buffered with arrays
     * from the given pool.
     */
    public static int getOrientation(List parsers, ParcelFileDescriptorRewinder rewinder, ArrayPool options)
            throws IOException {
        OrientationParserCallback callback = new OrientationParserCallback() {
            @Override
            public int parseOrientation(ImageHeaderParser parser)
                    throws IOException {
                RecyclableBufferedInputStream stream = null;
                try {
                    // rewindAndGet is called before the stream is built, so the stream starts at
                    // the beginning of the file even if earlier reads moved it.
                    stream = new RecyclableBufferedInputStream(
                            new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), options);
                    return parser.getOrientation(stream, options);
                } finally {
                    // The stream is null only when building it threw, so then there is no buffer
                    // to release.
                    if (stream != null) {
                        stream.release();
                    }
                    // Rewinding again in finally leaves the descriptor at the start for the next
                    // parser or the caller, even when the parser threw.
                    rewinder.rewindAndGet();
                }
            }
        };
        return getOrientationFromParsers(parsers, callback);
    }

    /**
     * A null stream gives -1, the same value as no parser finding an orientation.
     */
    public static int getOrientation(List parsers, InputStream inputStream, ArrayPool options)
            throws IOException {
        if (inputStream == null) {
            return -1;
        }
        // The loop below depends on mark and reset, so a stream without mark support is wrapped in
        // a RecyclableBufferedInputStream.
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, options);
        }
        // The mark allows 5,242,880 bytes (5 × 1024 × 1024) of reading; if a parser reads past
        // that, reset may throw IOException, as InputStream's contract allows.
        inputStream.mark(5242880);
        // The anonymous class needs a final variable, and inputStream may have been reassigned by
        // the wrapping above.
        final InputStream markedStream = inputStream;
        OrientationParserCallback callback = new OrientationParserCallback() {
            @Override
            public int parseOrientation(ImageHeaderParser parser)
                    throws IOException {
                try {
                    return parser.getOrientation(markedStream, options);
                } finally {
                    // Reset runs in finally, so the next parser starts at the mark whether this
                    // one returned or threw.
                    markedStream.reset();
                }
            }
        };
        return getOrientationFromParsers(parsers, callback);
    }

    public static int getOrientation(List parsers, ByteBuffer buffer, ArrayPool options)
            throws IOException {
        if (buffer == null) {
            return -1;
        }
        OrientationParserCallback callback = new OrientationParserCallback() {
            @Override
            public int parseOrientation(ImageHeaderParser parser)
                    throws IOException {
                try {
                    return parser.getOrientation(buffer, options);
                } finally {
                    // Rewinding puts the buffer's position back to zero, so the next parser reads
                    // from the first byte.
                    ByteBufferUtil.rewind(buffer);
                }
            }
        };
        return getOrientationFromParsers(parsers, callback);
    }

    /**
     * Returns the first result other than -1. An empty list, or parsers that all return -1, give
     * -1, and an IOException from any callback ends the loop. Example: results [-1, 6, 3] return
     * 6, and the third parser is never called.
     */
    public static int getOrientationFromParsers(List parsers, OrientationParserCallback callback)
            throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            // The list is raw, so each element is cast, and an element that is not an
            // ImageHeaderParser throws ClassCastException.
            int orientation = callback.parseOrientation((ImageHeaderParser) parsers.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Uses the same per-parser descriptor handling as the orientation overload, but getType takes
     * no array pool.
     */
    public static ImageHeaderParser.ImageType getType(List parsers, ParcelFileDescriptorRewinder rewinder, ArrayPool options)
            throws IOException {
        ImageTypeParserCallback callback = new ImageTypeParserCallback() {
            @Override
            public ImageHeaderParser.ImageType parseImageType(ImageHeaderParser parser)
                    throws IOException {
                RecyclableBufferedInputStream stream = null;
                try {
                    stream = new RecyclableBufferedInputStream(
                            new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), options);
                    return parser.getType(stream);
                } finally {
                    if (stream != null) {
                        stream.release();
                    }
                    rewinder.rewindAndGet();
                }
            }
        };
        return getTypeFromParsers(parsers, callback);
    }

    /**
     * A null stream gives UNKNOWN; otherwise the stream is wrapped, marked and reset around each
     * parser as in the orientation overload, with the same read limit.
     */
    public static ImageHeaderParser.ImageType getType(List parsers, InputStream inputStream, ArrayPool options)
            throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, options);
        }
        inputStream.mark(5242880);
        final InputStream markedStream = inputStream;
        ImageTypeParserCallback callback = new ImageTypeParserCallback() {
            @Override
            public ImageHeaderParser.ImageType parseImageType(ImageHeaderParser parser)
                    throws IOException {
                try {
                    return parser.getType(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        };
        return getTypeFromParsers(parsers, callback);
    }

    /**
     * Takes no ArrayPool. A null buffer gives UNKNOWN, and the buffer is rewound to position zero
     * after each parser's attempt.
     */
    public static ImageHeaderParser.ImageType getType(List parsers, ByteBuffer buffer)
            throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        ImageTypeParserCallback callback = new ImageTypeParserCallback() {
            @Override
            public ImageHeaderParser.ImageType parseImageType(ImageHeaderParser parser)
                    throws IOException {
                try {
                    return parser.getType(buffer);
                } finally {
                    ByteBufferUtil.rewind(buffer);
                }
            }
        };
        return getTypeFromParsers(parsers, callback);
    }

    /**
     * Runs the same first-answer loop as getOrientationFromParsers, with UNKNOWN as the no-answer
     * value. For results [UNKNOWN, X, Y] it returns X after two calls; an empty list gives
     * UNKNOWN.
     */
    public static ImageHeaderParser.ImageType getTypeFromParsers(List parsers, ImageTypeParserCallback callback)
            throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = callback.parseImageType((ImageHeaderParser) parsers.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
