// Stand-in for the WebRTC library's CameraEnumerationAndroid (org.webrtc_lmi): only CaptureFormat.
package org.webrtc_lmi;

/**
 * Keeps only CaptureFormat, a value type whose equality and hash use width, height and the
 * frame-rate range's min and max, so equal formats also hash alike.
 */
public class CameraEnumerationAndroid {

    /**
     * A camera's frame size and frame-rate range.
     */
    public static class CaptureFormat {
        public final int width;
        public final int height;
        public final FramerateRange framerate;

        public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
            this.width = width;
            this.height = height;
            this.framerate = new FramerateRange(minFramerate, maxFramerate);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CaptureFormat)) return false;
            CaptureFormat that = (CaptureFormat) o;
            return width == that.width && height == that.height && framerate.equals(that.framerate);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * width + height) + framerate.hashCode();
        }

        @Override
        public String toString() {
            return width + "x" + height + "@" + framerate;
        }

        public static class FramerateRange {
            public final int min;
            public final int max;

            public FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }

            @Override
            public boolean equals(Object o) {
                if (!(o instanceof FramerateRange)) return false;
                FramerateRange that = (FramerateRange) o;
                return min == that.min && max == that.max;
            }

            @Override
            public int hashCode() {
                return 31 * min + max;
            }

            @Override
            public String toString() {
                return "[" + min + ":" + max + "]";
            }
        }
    }
}
