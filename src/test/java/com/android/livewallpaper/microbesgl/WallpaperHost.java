/*
 * Hosts the wallpaper service under Robolectric the way the system would. It finds the service by
 * the wallpaper intent, checks its permission and metadata, creates an engine on a fake surface
 * holder and destroys it after each test. ShadowEngine fixes the desired size at 2160x1920 and
 * lets tests switch preview mode. The static holder and engine are shared with subclasses, which
 * use show, destroySurface and touch to play the system's callbacks, while run is a smoke pass
 * with no assertions.
 */
package com.android.livewallpaper.microbesgl;

import static android.view.MotionEvent.*;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.*;
import android.service.wallpaper.WallpaperService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

// The start: does the system's part for the wallpaper; the stubs/ stand-in prints what reaches Native.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperHost.ShadowEngine.class)
public class WallpaperHost {
    static FakeSurfaceHolder holder;
    static WallpaperService.Engine engine;

    @Implements(WallpaperService.Engine.class)
    public static class ShadowEngine {
        static boolean preview;
        /**
         * Twice the 1080 px surface width from show, leaving room to scroll.
         */
        @Implementation protected int getDesiredMinimumWidth() { return 2160; }
        @Implementation protected int getDesiredMinimumHeight() { return 1920; }
        @Implementation protected boolean isPreview() { return preview; }
    }

    // Finds it as the system does.
    static ServiceInfo find() throws Exception {
        // Takes the first service answering the wallpaper intent; an empty result throws.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        // Rejects a service not guarded by the bind-wallpaper permission, as the system does.
        if (!"android.permission.BIND_WALLPAPER".equals(found.serviceInfo.permission)) throw new SecurityException();
        // Building WallpaperInfo parses the service's wallpaper metadata, so a missing or broken
        // entry fails here.
        return new WallpaperInfo(RuntimeEnvironment.getApplication(), found).getServiceInfo();
    }

    @Before
    public void start() throws Exception {
        holder = new FakeSurfaceHolder();
        // Loads the class named in the manifest entry and creates it as a service before asking it
        // for an engine.
        engine = Robolectric.setupService(Class.forName(find().name).asSubclass(WallpaperService.class))
                .onCreateEngine();
        engine.onCreate(holder);
    }

    static void show() {
        // Calls every callback registered on the holder, including any the engine added in
        // onCreate.
        holder.getCallbacks().forEach(c -> c.surfaceCreated(holder));
        // Format 0 with a 1080x1920 portrait size.
        holder.emitSurfaceChanged(0, 1080, 1920);
        engine.onVisibilityChanged(true);
    }

    static void destroySurface() {
        holder.getCallbacks().forEach(c -> c.surfaceDestroyed(holder));
    }

    // Pointer 0 at xy[0], xy[1]; pointer 1, if given, at xy[2], xy[3].
    static void touch(int action, int... xy) {
        var event = obtain(0, 0, action, xy[0], xy[1], 0);
        engine.onTouchEvent(xy.length > 2 ? Shadows.shadowOf(event).setPointer2(xy[2], xy[3]) : event);
    }

    @After
    public void destroy() {
        // Runs after every test, so it also destroys an engine a test built by calling start
        // itself.
        engine.onDestroy();
    }

    @Test
    public void run() throws Exception {
        show();
        // Half-way offsets with a -540 px shift, the middle of the 2160 px width on a 1080 px
        // screen.
        engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, -540, 0);
        touch(ACTION_DOWN, 100, 200);
        // A 10 px move stays within the 30 px tap range, while the later 100 px drag does not.
        touch(ACTION_UP, 110, 200);
        touch(ACTION_DOWN, 300, 200);
        touch(ACTION_MOVE, 400, 200);
        touch(ACTION_UP, 400, 200);
        // The sleeps give the GL thread time to draw frames between changes.
        Thread.sleep(100);
        engine.onVisibilityChanged(false);
        // The clock jumps while hidden, so the resumed loop sees a long gap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        engine.onVisibilityChanged(true);
        Thread.sleep(100);
        destroySurface();
    }
}
