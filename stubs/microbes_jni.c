/* Stand-in for the renderer microbes_jni: draws nothing, prints each call with its arguments to stderr. */
#include <jni.h>
#include <stdio.h>
#include <time.h>

#define FN(name, ...) JNIEXPORT void JNICALL \
    Java_com_android_livewallpaper_microbesgl_Native_##name(JNIEnv *env, jclass c, ##__VA_ARGS__)
#define SAY(...) fprintf(stderr, __VA_ARGS__)

FN(initRenderer) { SAY("initRenderer\n"); }
FN(initScene) { SAY("initScene\n"); }
FN(setScrollInfo, jint vw, jint vh, jint w, jint h, jint x) { SAY("setScrollInfo %d %d %d %d %d\n", vw, vh, w, h, x); }
FN(step, jfloat elapsedSeconds) { SAY("step %f\n", elapsedSeconds); }
FN(render) {
    nanosleep(&(struct timespec) {0, 16000000}, NULL);
    SAY("render\n");
}
FN(touch, jfloat x, jfloat y) { SAY("touch %f %f\n", x, y); }
FN(motion, jfloat x, jfloat y) { SAY("motion %f %f\n", x, y); }
