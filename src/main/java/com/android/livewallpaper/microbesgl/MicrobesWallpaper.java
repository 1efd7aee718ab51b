/*
 * Runs a live wallpaper whose engine drives a native OpenGL ES 2.0 scene through the static Native
 * calls. Each engine wraps its surface holder in a GLSurface and installs a SceneRenderer. The
 * renderer sets up native rendering when the surface is created, resends size and scroll data when
 * they change, and advances and draws the scene on every frame. Touches are tracked per pointer id
 * and sent in scene coordinates: each down and move reports motion, and an up reports a touch only
 * if that pointer stayed within 30 pixels of its start.
 */
package com.android.livewallpaper.microbesgl;

import android.graphics.Point;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.android.livewallpaper.opengl.GLSurface;

import java.util.TreeMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MicrobesWallpaper extends WallpaperService {
    // Set when an engine is created; tells the renderer to build a new scene.
    static boolean mSceneNeedsReset = false;

    public MicrobesWallpaper() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new GLEngine();
    }

    class GLEngine extends Engine {
        private GLSurface mGLSurface;
        private SceneRenderer mRenderer;
        public int mWidth, mHeight;
        public int mOffsetX;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            // The flag is static, so any newly created engine makes the next onSurfaceCreated, in
            // whichever engine runs it, call Native.initScene.
            mSceneNeedsReset = true;

            setTouchEventsEnabled(true);

            mGLSurface = new GLSurface(surfaceHolder);
            // Requests an OpenGL ES 2.0 context for the native renderer.
            mGLSurface.setEGLContextClientVersion(2);
            mRenderer = new SceneRenderer();
            mGLSurface.setRenderer(mRenderer);
        }

        @Override
        public void onDestroy() {
            mGLSurface.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // The GL surface is resumed and paused with visibility, so frames are produced only
            // while the wallpaper is shown.
            if (visible) {
                mGLSurface.onResume();
            } else {
                mGLSurface.onPause();
            }
        }

        /**
         * Subtracts the current pixel scroll offset, so with mOffsetX = -200 a tap at x = 50 maps
         * to scene x 250.
         */
        float toWorldX(float x) {
            return x - mOffsetX;
        }

        float toWorldY(float y) {
            return y;
        }

        /**
         * Keyed by pointer id rather than index, because indices shift as other pointers go down
         * or up.
         */
        private TreeMap<Integer, PointerInfo> mPointerInfo = new TreeMap<>();
        
        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            // The pointer index is packed into the action bits for pointer down and up events; for
            // other actions the decoded index is 0.
            int index = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            if (index < event.getPointerCount()) {
                int id = event.getPointerId(index);
                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    {
                        PointerInfo p = new PointerInfo();
                        // A new down for an id replaces any earlier entry for that id.
                        mPointerInfo.put(id, p);
                        p.down((int)event.getX(index), (int)event.getY(index));
                    } break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    {
                        PointerInfo p = mPointerInfo.get(id);
                        if (p != null) p.up((int)event.getX(index), (int)event.getY(index));
                        // The entry is removed even if none was found, so later moves for this id
                        // are ignored.
                        mPointerInfo.remove(id);
                    } break;
                    case MotionEvent.ACTION_MOVE:
                        // A move event carries every active pointer, so each one found in the map
                        // is updated.
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            PointerInfo p = mPointerInfo.get(event.getPointerId(i));
                            if (p != null)
                                p.move((int)event.getX(i), (int)event.getY(i));
                        }
                        break;
                }
            }
        }
        
        public void sendScrollInfo() {
            // Also called by the renderer, so mWidth and mHeight stay 0 until onSurfaceChanged has
            // run.
            Native.setScrollInfo(getDesiredMinimumWidth(), getDesiredMinimumHeight(), mWidth, mHeight, mOffsetX);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                         float xOffsetStep, float yOffsetStep,
                         int xPixelOffset, int yPixelOffset) {
            mOffsetX = xPixelOffset;

            sendScrollInfo();
        }

        class SceneRenderer
            implements GLSurface.Renderer
        {
            private long mLastTime;

            @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // Starting the clock here keeps the first frame's step from covering the time
                // before the surface existed.
                mLastTime = SystemClock.elapsedRealtime();
                sendScrollInfo();
                Native.initRenderer();
                if (mSceneNeedsReset) {
                    Native.initScene();

                    // A preview always builds a fresh scene; otherwise the reset
                    // happens only once.
                    if (!isPreview())
                        mSceneNeedsReset = false;
                }
            }

            @Override public void onSurfaceChanged(GL10 gl, int width, int height) {
                mWidth = width;
                mHeight = height;
                sendScrollInfo();
            }

            @Override public void onDrawFrame(GL10 gl) {
                long now = SystemClock.elapsedRealtime();
                // Capped at 0.1 s so a long gap between frames does not produce one huge step:
                // 2500 ms gives 0.1, 16 ms gives 0.016.
                float elapsed = Math.min(.1f, (now - mLastTime) / 1000f);
                mLastTime = now;
                Native.step(elapsed);
                Native.render();
            }

            @Override public void onPause(GL10 gl) {
            }
        }

        private class PointerInfo {
            public Point start;
            public boolean hasLeftThreshold = false;

            public void down(int x, int y) {
                start = new Point(x, y);
                Native.motion(toWorldX(x), toWorldY(y));
            }
            public void up(int x, int y) {
                if (!hasLeftThreshold)
                    Native.touch(toWorldX(x), toWorldY(y));
            }
            public void move(int x, int y) {
                // Once either axis moves more than 30 pixels from the down point, the flag stays
                // set and the later up no longer counts as a touch.
                if (Math.abs(x - start.x) > 30|| Math.abs(y - start.y) > 30)
                    hasLeftThreshold = true;
                Native.motion(toWorldX(x), toWorldY(y));
            }
        }
    }
}
