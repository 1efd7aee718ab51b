/*
 * Drives the wallpaper engine through WallpaperHost and records every call reaching Native as text
 * in calls, using a shadow that replaces Native's methods. Frames arrive on the GL thread, so
 * await polls the shared buffer until an expected sequence shows up and then clears it.
 * assertQuiet checks that no frame follows a hide or surface loss, even after the clock jumps. The
 * first test follows the draw loop through hiding, showing, surface loss, destroy and preview
 * mode; the second checks the world-x mapping and tap detection of touches.
 */
package com.android.livewallpaper.microbesgl;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;

import org.junit.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@Config(shadows = MicrobesWallpaperTest.ShadowNative.class)
public class MicrobesWallpaperTest extends WallpaperHost {
    /**
     * Scroll info once sized: the 2160x1920 desired minimum from ShadowEngine, the 1080x1920
     * surface from show, and offset 0.
     */
    static final String SIZED = "scroll 2160 1920 1080 1920 0";
    /**
     * A StringBuffer, since the GL thread appends while the test thread reads and clears it.
     */
    static StringBuffer calls = new StringBuffer();
    /**
     * Set by step so the test can check that the GL thread ends after destroy.
     */
    static Thread glThread;

    @Implements(Native.class)
    public static class ShadowNative {
        @Implementation protected static void initScene() { calls.append("initScene "); }
        @Implementation protected static void setScrollInfo(int vw, int vh, int w, int h, int x) {
            calls.append(String.format("scroll %d %d %d %d %d ", vw, vh, w, h, x));
        }
        @Implementation protected static void step(float elapsedSeconds) throws Exception {
            glThread = Thread.currentThread();
            // Each frame takes at least 5 ms, which limits how many steps pile up between polls.
            Thread.sleep(5);
            calls.append("step " + elapsedSeconds + " ");
        }
        @Implementation protected static void touch(float x, float y) { calls.append("touch " + x + " " + y + " "); }
        @Implementation protected static void motion(float x, float y) { calls.append("motion " + x + " " + y + " "); }
    }

    @Before
    public void clear() {
        calls.setLength(0);
        ShadowEngine.preview = false;
    }

    // Waits for `expected`, then clears the calls.
    static void await(String expected) throws Exception {
        // At most 500 polls 10 ms apart, about 5 seconds.
        for (int i = 0; !calls.toString().contains(expected); i++) {
            assertTrue(expected + " never came", i < 500);
            Thread.sleep(10);
        }
        calls.setLength(0);
    }

    static void assertQuiet() throws Exception {
        calls.setLength(0);
        // The clock jump and sleep give a live draw loop time to append a step, so an empty buffer
        // shows the loop has stopped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        Thread.sleep(50);
        assertEquals("", calls.toString());
    }

    @Test
    public void drawsHidesShowsAndGoesAway() throws Exception {
        show();
        // Before the surface size is known the scroll info carries 0 0; the first step after the
        // scene is built has 0 elapsed.
        await("scroll 2160 1920 0 0 0 initScene " + SIZED + " step 0.0 ");
        ShadowSystemClock.advanceBy(Duration.ofMillis(40));
        await("step 0.04 ");
        engine.onVisibilityChanged(false);
        assertQuiet();
        engine.onVisibilityChanged(true);
        await(SIZED + " " + SIZED + " step 0.0 ");
        // A 5 second gap is expected to be reported as a step of 0.1.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        await("step 0.1 ");
        destroySurface();
        assertQuiet();
        destroy();
        // destroy must let the GL thread end within a second.
        glThread.join(1000);
        assertFalse(glThread.isAlive());
        // A preview builds a scene on every surface.
        ShadowEngine.preview = true;
        // start builds a fresh engine on a new holder, because the previous one was destroyed.
        start();
        show();
        destroySurface();
        show();
        await(SIZED + " initScene");
    }

    @Test
    public void scrollsTapsAndDragsWithTwoFingersInWorldX() {
        // An x pixel offset of -540 maps screen x to world x by adding 540, so 100 becomes 640.
        engine.onOffsetsChanged(0, 0, 0, 0, -540, 0);
        // An up with no prior down yields nothing.
        touch(ACTION_UP, 100, 200);
        touch(ACTION_DOWN, 100, 200);
        // Pointer 1 had no down; index 2 is out of range.
        touch(ACTION_MOVE, 100, 200, 500, 500);
        touch(ACTION_POINTER_3_DOWN, 100, 200, 500, 500);
        touch(ACTION_POINTER_2_DOWN, 100, 200, 300, 200);
        // 30 px still taps; 31 does not.
        touch(ACTION_MOVE, 130, 230, 300, 231);
        touch(ACTION_POINTER_2_UP, 130, 230, 300, 231);
        // Pointer 0 moved 30 px in both x and y and still taps at world 670, 230; pointer 1 moved
        // 31 px in y, so its pointer up gave no touch.
        touch(ACTION_UP, 130, 230);
        assertEquals("scroll 2160 1920 0 0 -540 motion 640.0 200.0 motion 640.0 200.0 motion 840.0 200.0 "
                + "motion 670.0 230.0 motion 840.0 231.0 touch 670.0 230.0 ", calls.toString());
    }
}
