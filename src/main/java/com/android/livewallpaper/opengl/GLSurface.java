/*
 * Runs an OpenGL ES renderer on a single-thread executor that owns the EGL context and window
 * surface. Surface callbacks and pause or resume all go through set, which blocks until apply has
 * run on that thread, so EGL state is only touched there. apply creates or tears down the context
 * and surface from the pause flag and size. A created surface starts drawFrame, which reposts
 * itself after each swap until the surface is gone. setRenderer and setEGLContextClientVersion
 * must come before the first unpaused nonzero size, since apply uses both when it creates the
 * surface; the renderer gets null for GL10 and config.
 */
package com.android.livewallpaper.opengl;

import static android.opengl.EGL14.*;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.SurfaceHolder;

import java.util.concurrent.*;

import javax.microedition.khronos.opengles.GL10;

// Draws on its own thread with EGL14, which has no GL10 or javax EGLConfig for the renderer.
public class GLSurface implements SurfaceHolder.Callback {
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);
        void onSurfaceChanged(GL10 gl, int width, int height);
        void onDrawFrame(GL10 gl);
        void onPause(GL10 gl);
    }

    /**
     * One thread runs every apply and every frame in queue order, so a state change queued behind
     * a frame waits for that frame to finish.
     */
    private final ExecutorService mThread = Executors.newSingleThreadExecutor();
    private final EGLDisplay mDisplay = eglGetDisplay(EGL_DEFAULT_DISPLAY);
    private final SurfaceHolder mHolder;
    private Renderer mRenderer;
    private int mVersion, mWidth, mHeight;
    private boolean mPaused;
    private EGLContext mContext;
    /**
     * EGL_NO_SURFACE marks that no context or surface is live, and drawFrame stops on it.
     */
    private EGLSurface mSurface = EGL_NO_SURFACE;

    public GLSurface(SurfaceHolder holder) {
        mHolder = holder;
        holder.addCallback(this);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Keeps the current pause flag and takes the new size; while paused this only records the size
     * for the next resume.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        set(mPaused, width, height);
    }

    /**
     * A zero size tears the surface down even when not paused.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        set(mPaused, 0, 0);
    }

    public void setEGLContextClientVersion(int version) {
        mVersion = version;
    }

    public void setRenderer(Renderer renderer) {
        mRenderer = renderer;
    }

    public void onResume() {
        set(false, mWidth, mHeight);
    }

    public void onPause() {
        set(true, mWidth, mHeight);
    }

    /**
     * Pausing first clears the surface, so any queued drawFrame returns without reposting;
     * shutdown then lets the queued tasks finish.
     */
    public void onDestroy() {
        onPause();
        mThread.shutdown();
    }

    // Waits for the GL thread; a width of 0 is no surface.
    private void set(boolean paused, int width, int height) {
        // join blocks the caller and rethrows any exception from apply, wrapped in a
        // CompletionException.
        CompletableFuture.runAsync(() -> apply(paused, width, height), mThread).join();
    }

    private void apply(boolean paused, int width, int height) {
        // Compared before the fields are overwritten; for example 1080x1920 after 0x0 counts as a
        // change.
        boolean changed = width != mWidth || height != mHeight;
        mPaused = paused;
        mWidth = width;
        mHeight = height;
        // The renderer's onPause runs while the context is still current, then the context is
        // unbound before the surface and context are destroyed.
        if (mSurface != EGL_NO_SURFACE && (paused || width == 0)) {
            mRenderer.onPause(null);
            eglMakeCurrent(mDisplay, EGL_NO_SURFACE, EGL_NO_SURFACE, EGL_NO_CONTEXT);
            eglDestroySurface(mDisplay, mSurface);
            eglDestroyContext(mDisplay, mContext);
            mSurface = EGL_NO_SURFACE;
        } else if (!paused && width > 0) {
            if (mSurface == EGL_NO_SURFACE) {
                int[] v = new int[2];
                EGLConfig[] config = new EGLConfig[1];
                // v first receives the EGL major and minor version, then is reused for the config
                // count.
                eglInitialize(mDisplay, v, 0, v, 1);
                eglChooseConfig(mDisplay, new int[] {EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL_NONE}, 0,
                        config, 0, 1, v, 0);
                mContext = eglCreateContext(mDisplay, config[0], EGL_NO_CONTEXT,
                        new int[] {EGL_CONTEXT_CLIENT_VERSION, mVersion, EGL_NONE}, 0);
                mSurface = eglCreateWindowSurface(mDisplay, config[0], mHolder, new int[] {EGL_NONE}, 0);
                eglMakeCurrent(mDisplay, mSurface, mSurface, mContext);
                mRenderer.onSurfaceCreated(null, null);
                // A new surface always reports its size, even when it equals the last one.
                changed = true;
                // Queued behind this apply, so the first frame runs only after the caller of set
                // has been released.
                mThread.execute(this::drawFrame);
            }
            if (changed) mRenderer.onSurfaceChanged(null, width, height);
        }
    }

    private void drawFrame() {
        if (mSurface == EGL_NO_SURFACE) return;
        mRenderer.onDrawFrame(null);
        // Reposting instead of looping lets queued apply calls run between frames.
        eglSwapBuffers(mDisplay, mSurface);
        mThread.execute(this::drawFrame);
    }
}
