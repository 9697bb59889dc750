/*
 * Tests the camera streaming parts under Robolectric, whose window here is 320x470. The first test
 * runs CameraStreamingExtension against a real view and checks both the scale it sets and the
 * events it posts on the bus. The rest give CaptureFormatSelector, ScaleFactors,
 * WindowAspectRatioProvider and StreamingFeatures fixed inputs and check the chosen format, the
 * scale factors, the window ratio and the session features.
 */
package com.mivilin.rescuesdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mivilin.mediaclientlibjava.SessionFeatures;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;
import com.mivilin.rescuesdk.api.ext.CameraStreamView;
import com.mivilin.rescuesdk.api.ext.CameraStreamView.ScaleType;
import com.mivilin.rescuesdk.api.ext.CameraStreamingExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc_lmi.CameraEnumerationAndroid.CaptureFormat;

@RunWith(RobolectricTestRunner.class)
public class CameraStreamingTest {

    @Test
    public void streamingOpensTheFormatClosestToTheWindowAndCropsTheView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraStreamView view = new CameraStreamView(activity);
        activity.setContentView(view, new FrameLayout.LayoutParams(200, 100));
        EventDispatcher bus = new EventDispatcher();
        List<String> events = new ArrayList<>();
        // Records each posted event's class name in arrival order, so the final assertion also
        // fixes the order of start and stop.
        bus.add(new Object() {
            @Subscribe
            public void onEvent(Object event) {
                events.add(event.getClass().getSimpleName());
            }
        });
        CameraStreamingExtension camera = new CameraStreamingExtension(activity, bus);

        // The 320x470 window (ratio 1.47) picks 640x480 of the camera's four formats; cropping
        // that into 200x100 stretches the height by 1.5.
        camera.startRendering(view);
        // Runs the work queued on the main looper so the view's scale is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, view.getScaleX(), 1e-4f);
        assertEquals(1.5f, view.getScaleY(), 1e-4f);
        camera.stopRendering();
        assertEquals(Arrays.asList("CapturerStartedEvent", "CapturerStoppedEvent"), events);
    }

    @Test
    public void selectionKeepsFormatsWithinTheBoundAndPrefersTheLargerOnATie() {
        List<CaptureFormat> formats = Arrays.asList(format(1920, 1080), format(1024, 576),
                format(640, 480), format(1280, 720), format(707, 404));
        // At 16:9, 1920x1080, 1280x720 and 1024x576 all match exactly; 1280x720 is expected
        // because the larger format wins a tie among those within selectDefault's bound, which
        // 1920x1080 falls outside.
        CaptureFormatSelector wide = new CaptureFormatSelector(() -> 16f / 9f);
        assertEquals(format(1280, 720), wide.selectDefault(formats));
        // A 1100x600 bound excludes 1920x1080 and 1280x720, and of the rest 1024x576 is the exact
        // 16:9 match.
        assertEquals(format(1024, 576), wide.select(formats, new ResolutionImpl(1100, 600)));
        // No format fits inside 100x100, so select returns null rather than a fallback.
        assertNull(wide.select(formats, new ResolutionImpl(100, 100)));
        // 707x404 matches 1.75 exactly but its height is not a multiple of 8.
        assertEquals(format(1280, 720), new CaptureFormatSelector(() -> 1.75f).selectDefault(formats));
    }

    @Test
    public void windowRatioIsLongSideOverShortSide() {
        Context app = RuntimeEnvironment.getApplication();
        WindowAspectRatioProvider provider = new WindowAspectRatioProvider(
                (WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        // The 320x470 portrait window.
        assertEquals(470f / 320f, provider.getAspectRatio(), 1e-4f);
    }

    @Test
    public void scaleFactorsCropOrFitKeepingTheSourceRatio() {
        // The source is 100x100. Into a 200x100 view, CENTER_CROP keeps x at 1 and stretches y by
        // the view ratio 2 over the source ratio 1, while CENTER_INSIDE shrinks x to 0.5 instead;
        // the 100x200 rows swap the axes.
        assertScale(1f, 2f, 200, 100, ScaleType.CENTER_CROP);
        assertScale(2f, 1f, 100, 200, ScaleType.CENTER_CROP);
        assertScale(0.5f, 1f, 200, 100, ScaleType.CENTER_INSIDE);
        assertScale(1f, 0.5f, 100, 200, ScaleType.CENTER_INSIDE);
        assertScale(1f, 1f, 200, 100, ScaleType.FIT_XY);
        // A zero-size source has no ratio, and the expected y scale is then 1.
        ScaleFactors noSource = new ScaleFactors(200, 100, 0, 0, ScaleType.CENTER_CROP);
        assertEquals(1f, noSource.getScaleY(), 0f);
    }

    @Test
    public void featuresCarryTheFpsLimitAndHardwareEncodingOnlyOnArm() {
        // os.arch is global to the JVM, so it is saved here and restored in finally so that the
        // change does not outlast this test.
        String arch = System.getProperty("os.arch");
        try {
            System.setProperty("os.arch", "armv7l");
            SessionFeatures arm = new StreamingFeatures().setFpsLimit(10).getFeatures();
            assertTrue(arm.hardwareEncoding);
            assertEquals(10, arm.videoConstraint.fps);
            // No fps limit is set for the x86 features, so 18 is the value they carry by default.
            System.setProperty("os.arch", "x86_64");
            SessionFeatures x86 = new StreamingFeatures().getFeatures();
            assertFalse(x86.hardwareEncoding);
            assertEquals(18, x86.videoConstraint.fps);
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    private static void assertScale(float x, float y, int viewWidth, int viewHeight, ScaleType type) {
        ScaleFactors scale = new ScaleFactors(viewWidth, viewHeight, 100, 100, type);
        assertEquals(type + " x", x, scale.getScaleX(), 1e-4f);
        assertEquals(type + " y", y, scale.getScaleY(), 1e-4f);
    }

    private static CaptureFormat format(int width, int height) {
        // assertEquals against a newly built format relies on CaptureFormat comparing by value.
        return new CaptureFormat(width, height, 15, 30);
    }
}
