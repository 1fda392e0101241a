/*
 * Stand-in for the native duo host library (duo_host), which renders the companion on a device.
 * It renders nothing: each call writes one line to stderr with what it received, so a run can be
 * followed. stdout is left alone, as it carries the test runner's channel.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_torvovik_totk_companion_DuoSurfaceView_nativeSurface(
        JNIEnv *env, jclass cls, jobject surface, jint width, jint height) {
    if (width == 0 && height == 0) {
        fprintf(stderr, "duo_host: surface gone\n");
    } else {
        fprintf(stderr, "duo_host: surface %dx%d\n", (int) width, (int) height);
    }
}

JNIEXPORT void JNICALL Java_com_torvovik_totk_companion_DuoSurfaceView_nativeTouch(
        JNIEnv *env, jclass cls, jintArray ids, jfloatArray xs, jfloatArray ys, jint count) {
    jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
    jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
    fprintf(stderr, "duo_host: touch count=%d", (int) count);
    for (jint i = 0; i < count; i++) {
        fprintf(stderr, " [id=%d x=%.1f y=%.1f]", (int) id[i], x[i], y[i]);
    }
    fprintf(stderr, "\n");
    (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
}

JNIEXPORT jboolean JNICALL Java_com_torvovik_totk_companion_CompanionNative_nativeLogCover(
        JNIEnv *env, jclass cls, jstring message) {
    const char *line = (*env)->GetStringUTFChars(env, message, NULL);
    fprintf(stderr, "duo_host: log %s\n", line);
    (*env)->ReleaseStringUTFChars(env, message, line);
    return JNI_TRUE;
}
