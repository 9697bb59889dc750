/*
 * Picks a camera capture format for a requested resolution. Each candidate is wrapped in an
 * AspectFormat holding its aspect ratio and pixel count. Formats whose height is not a multiple of
 * 8, or that exceed the resolution in either dimension, are dropped. The rest are sorted by
 * ascending pixel count and then reduced to the one whose aspect ratio is nearest the provider's,
 * with ties going to the later, larger format. selectDefault applies the same rule with a 1280x720
 * limit, and null is returned when nothing passes the filters.
 */
package com.mivilin.rescuesdk.internal;

import com.annimon.stream.Stream;
import com.annimon.stream.function.BiFunction;
import com.google.inject.Inject;
import com.mivilin.mediaclientlibjava.Resolution;

import java.util.List;

import org.webrtc_lmi.CameraEnumerationAndroid.CaptureFormat;

public class CaptureFormatSelector implements FormatSelector {

    private static final Resolution DEFAULT_RESOLUTION = new ResolutionImpl(1280, 720);

    private AspectRatioProvider aspectRatioProvider;

    @Inject
    public CaptureFormatSelector(AspectRatioProvider aspectRatioProvider) {
        this.aspectRatioProvider = aspectRatioProvider;
    }

    @Override
    public CaptureFormat select(List<? extends CaptureFormat> formats, final Resolution resolution) {
        // The target ratio is read on each call rather than cached at construction.
        final float aspectRatio = aspectRatioProvider.getAspectRatio();
        // Example with a target of about 1.778 and a 1280x720 limit: 640x480 (1.333), 960x540
        // (1.778) and 1280x720 (1.778) all pass. Sorted by size, the reduce keeps 960x540 over
        // 640x480, then keeps 1280x720 on the tie.
        return toAspectFormats(formats)
                .filter(captureFormat -> fitsWithin(captureFormat, resolution))
                .sorted()
                .reduce(closestAspectOperator(aspectRatio))
                .map(AspectFormat::getFormat).orElse(null);
    }

    @Override
    public CaptureFormat selectDefault(List<? extends CaptureFormat> formats) {
        return select(formats, DEFAULT_RESOLUTION);
    }

    private boolean fitsWithin(AspectFormat captureFormat, Resolution resolution) {
        // Both bounds are inclusive, so a format exactly equal to the resolution fits.
        return captureFormat.width <= resolution.getWidth()
                && captureFormat.height <= resolution.getHeight();
    }

    private Stream<AspectFormat> toAspectFormats(List<? extends CaptureFormat> formats) {
        return Stream.of(formats)
                .map(AspectFormat::new)
                .filter(format -> hasHeightMultipleOf8(format));
    }

    private BiFunction<AspectFormat, AspectFormat, AspectFormat> closestAspectOperator(final float aspectRatio) {
        return (f1, f2) -> {
            return pickCloserAspect(aspectRatio, f1, f2);
        };
    }

    private static AspectFormat pickCloserAspect(float aspectRatio, AspectFormat aspectFormat1, AspectFormat aspectFormat2) {
        // The comparison is strict, so at equal distance the second argument, the later element in
        // the reduce, wins.
        if (Math.abs(aspectFormat1.aspectRatio - aspectRatio) < Math.abs(aspectFormat2.aspectRatio - aspectRatio)) {
            return aspectFormat1;
        }
        return aspectFormat2;
    }

    private boolean hasHeightMultipleOf8(AspectFormat captureFormat) {
        return captureFormat.height % 8 == 0;
    }

    /**
     * Copies the wrapped format's size and frame rates into the superclass and keeps the original,
     * so select can hand back the caller's own object through getFormat. Its natural order is by
     * pixel count alone.
     */
    static class AspectFormat extends CaptureFormat implements Comparable {

        private final float aspectRatio;
        private final long size;
        private final CaptureFormat format;

        AspectFormat(CaptureFormat format) {
            super(format.width, format.height, format.framerate.min, format.framerate.max);
            // The cast makes this a float division, so 1280/720 gives about 1.778 instead of
            // truncating to 1.
            aspectRatio = (float) format.width / format.height;
            size = format.width * format.height;
            this.format = format;
        }

        public CaptureFormat getFormat() {
            return format;
        }

        long getSize() {
            return size;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AspectFormat)) return false;
            // Superclass equality is checked first, then the derived ratio and the size.
            if (!super.equals(o)) return false;

            AspectFormat that = (AspectFormat) o;

            if (Float.compare(that.aspectRatio, aspectRatio) != 0) return false;
            return size == that.size;

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Mirrors equals: the superclass hash is combined with the ratio bits and the size
            // folded to 32 bits, with +0.0 mapped to 0.
            result = 31 * result + (aspectRatio != +0.0f ? Float.floatToIntBits(aspectRatio) : 0);
            result = 31 * result + (int) (size ^ (size >>> 32));
            return result;
        }

        public int compareSize(AspectFormat o) {
            // Returns the difference of the pixel counts, which is negative when this format is
            // smaller. For example, 640x480 against 1280x720 gives 307200 - 921600 = -614400.
            return (int) (this.size - o.getSize());
        }

        @Override
        public int compareTo(Object o) {
            // The unchecked cast means comparing against anything that is not an AspectFormat
            // throws ClassCastException.
            return compareSize((AspectFormat) o);
        }
    }
}
