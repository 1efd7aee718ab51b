/*
 * Loads the microbes_jni library when the class initialises and exposes its scene calls as static
 * methods, synchronized on the class so UI-thread and GL-thread calls never overlap.
 */
package com.android.livewallpaper.microbesgl;

public class Native {
    static {
        System.loadLibrary("microbes_jni");
    }

    public static synchronized native void initRenderer();
    public static synchronized native void initScene();
    public static synchronized native void setScrollInfo(int vw, int vh, int w, int h, int x);
    public static synchronized native void step(float elapsedSeconds);
    public static synchronized native void render();
    public static synchronized native void touch(float x, float y);
    public static synchronized native void motion(float x, float y);
}
