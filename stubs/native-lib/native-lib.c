/*
 * Stands in for the app's native library native-lib (the JNI side of
 * ir.co.quaberex.dastine.SecHelper), which cannot be had. It gives no key: the key getters return
 * null, so the licence check (PiracyChecker with SecHelper.getSKey()) refuses, and the device
 * checks answer false. Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 * -o libnative-lib.so native-lib.c, then run the JVM with -Djava.library.path at its folder.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_ir_co_quaberex_dastine_SecHelper_getKey(JNIEnv *env, jclass cls) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_ir_co_quaberex_dastine_SecHelper_getSKey(JNIEnv *env, jclass cls) {
    return NULL;
}

JNIEXPORT jstring JNICALL Java_ir_co_quaberex_dastine_SecHelper_getAviationKey(JNIEnv *env, jclass cls) {
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_ir_co_quaberex_dastine_SecHelper_isDeviceRooted(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_ir_co_quaberex_dastine_SecHelper_isFridaRunning(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}
