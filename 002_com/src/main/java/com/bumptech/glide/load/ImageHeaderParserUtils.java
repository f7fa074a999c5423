/*
 * Asks a list of image header parsers, in list order, for an image's orientation or its format,
 * and stops at the first parser that gives a definite answer. Each public overload wraps one kind
 * of source (input stream, byte buffer or file descriptor) in an OrientationReader or TypeReader.
 * The shared getOrientationInternal and getTypeInternal loops then drive that reader over the
 * parsers. After each parser, whether it returned or threw, every reader puts its source back at
 * the starting position, so the next parser and the caller read the same bytes from the start.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;


public abstract class ImageHeaderParserUtils {
    /**
     * Runs one parser against a source the caller has already captured, so one loop can serve
     * every source kind; TypeReader below plays the same role for the image type.
     */
    public interface OrientationReader {
        int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public interface TypeReader {
        ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public static int getOrientation(List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool) throws IOException {
        // A null stream gives -1, the same value the loop returns when no parser finds an
        // orientation.
        if (is == null) {
            return -1;
        }
        // Parsers need to rewind between attempts, so a stream without mark support is wrapped in
        // a buffered stream whose buffer comes from the array pool.
        InputStream markableInputStream = is.markSupported() ? is : new RecyclableBufferedInputStream(is, byteArrayPool);
        // Marks the start with a read limit of 5,242,880 bytes (5 MiB); if a parser reads further
        // than that, reset may no longer be able to return to this mark.
        markableInputStream.mark(5242880);
        final InputStream toRestore = markableInputStream;
        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(toRestore, byteArrayPool);
                } finally {
                    // Reset runs in finally, so even when a parser throws, the stream is back at
                    // the mark before the exception leaves.
                    toRestore.reset();
                }
            }
        });
    }

    public static int getOrientation(List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer, final ArrayPool byteArrayPool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(byteBuffer, byteArrayPool);
                } finally {
                    // Rewinds the buffer after every parser, so each parser reads it from the
                    // start.
                    ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    public static int getOrientation(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool byteArrayPool) throws IOException {
        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream is = null;
                // A new buffered stream is opened on the rewound descriptor for every parser, and
                // it is released in finally so its pooled buffer returns to the array pool.
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.getOrientation(is, byteArrayPool);
                } finally {
                    if (is != null) {
                        is.release();
                    }
                    // Rewinding again after the parser leaves the descriptor at its start for the
                    // next parser or for the caller.
                    parcelFileDescriptorRewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * Returns the first orientation other than -1, and later parsers are not asked. An empty list,
     * or a list where every parser answers -1, gives -1. An IOException from any parser ends the
     * search at once.
     */
    public static int getOrientationInternal(List<ImageHeaderParser> parsers, OrientationReader reader) throws IOException {
        int parsersSize = parsers.size();
        for (int i = 0; i < parsersSize; i++) {
            int orientation = reader.getOrientation(parsers.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        InputStream markableInputStream = is.markSupported() ? is : new RecyclableBufferedInputStream(is, byteArrayPool);
        // Uses the same mark-and-reset scheme as the stream orientation overload; a null stream
        // gives UNKNOWN.
        markableInputStream.mark(5242880);
        final InputStream toRestore = markableInputStream;
        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(toRestore);
                } finally {
                    toRestore.reset();
                }
            }
        });
    }

    /**
     * Takes no array pool, unlike the other overloads, and a null buffer gives UNKNOWN.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(byteBuffer);
                } finally {
                    ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    /**
     * Each parser gets its own stream over the descriptor, opened after a rewind and released
     * afterwards, as in the descriptor orientation overload.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool byteArrayPool) throws IOException {
        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                RecyclableBufferedInputStream is = null;
                try {
                    is = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.getType(is);
                } finally {
                    if (is != null) {
                        is.release();
                    }
                    parcelFileDescriptorRewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * UNKNOWN means no answer here, as -1 does for orientation, so the loop moves on to the next
     * parser and returns the first other type; an empty list gives UNKNOWN.
     */
    public static ImageHeaderParser.ImageType getTypeInternal(List<ImageHeaderParser> parsers, TypeReader reader) throws IOException {
        int parsersSize = parsers.size();
        for (int i = 0; i < parsersSize; i++) {
            ImageHeaderParser.ImageType type = reader.getType(parsers.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
