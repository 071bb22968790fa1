/*
 * Stand-in for the native VoIP engine library libvoip_client_shared.so that VoipClientWrapper
 * loads. Each native method of VoipClientWrapper is handed, with its arguments, to the static
 * method of the same name and signature in the Java class com.telvovia.stubs.engine.VoipEngine
 * (stubs/java), which plays the engine and sends its events through
 * VoipClientWrapper.onVoIPEngineAction. Built by the Maven build into target/native.
 */
#include <jni.h>

#define ENGINE "com/telvovia/stubs/engine/VoipEngine"
#define PKG "Lcom/telvovia/voipclient/common/voipcore/"
#define FN(name) Java_com_telvovia_voipclient_common_voipcore_VoipClientWrapper_##name

/* FindClass from a native method uses the class loader of VoipClientWrapper, so the engine class
 * is found in the same loader (also inside a Robolectric sandbox). */
static jmethodID method(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, ENGINE);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define CALL(kind, fail, name, sig, ...) \
    jclass cls; jmethodID m = method(env, &cls, name, sig); \
    if (!m) return fail; \
    return (*env)->CallStatic##kind##Method(env, cls, m, ##__VA_ARGS__)

#define VOID(name, sig, ...) \
    jclass cls; jmethodID m = method(env, &cls, name, sig); \
    if (m) (*env)->CallStaticVoidMethod(env, cls, m, ##__VA_ARGS__)

JNIEXPORT void JNICALL FN(jniInitEngine)(JNIEnv *env, jobject thiz, jboolean debug) {
    VOID("jniInitEngine", "(Z)V", debug);
}
JNIEXPORT void JNICALL FN(jniDestroyEngine)(JNIEnv *env, jobject thiz) {
    VOID("jniDestroyEngine", "()V");
}
JNIEXPORT void JNICALL FN(jniSetAudioParams)(JNIEnv *env, jobject thiz, jint rate, jint frames) {
    VOID("jniSetAudioParams", "(II)V", rate, frames);
}
JNIEXPORT void JNICALL FN(jniStartCall)(JNIEnv *env, jobject thiz, jstring sipUrl, jstring videoUrl) {
    VOID("jniStartCall", "(Ljava/lang/String;Ljava/lang/String;)V", sipUrl, videoUrl);
}
JNIEXPORT void JNICALL FN(jniStartCallWithMedia)(JNIEnv *env, jobject thiz, jstring sipUrl, jstring videoUrl, jint media) {
    VOID("jniStartCallWithMedia", "(Ljava/lang/String;Ljava/lang/String;I)V", sipUrl, videoUrl, media);
}
JNIEXPORT void JNICALL FN(jniEndCall)(JNIEnv *env, jobject thiz) {
    VOID("jniEndCall", "()V");
}
JNIEXPORT void JNICALL FN(jniHoldCall)(JNIEnv *env, jobject thiz, jboolean hold) {
    VOID("jniHoldCall", "(Z)V", hold);
}
JNIEXPORT void JNICALL FN(jniMuteCall)(JNIEnv *env, jobject thiz, jboolean mute) {
    VOID("jniMuteCall", "(Z)V", mute);
}
JNIEXPORT void JNICALL FN(jniSendDtmf)(JNIEnv *env, jobject thiz, jstring dtmf) {
    VOID("jniSendDtmf", "(Ljava/lang/String;)V", dtmf);
}
JNIEXPORT void JNICALL FN(jniSendMessage)(JNIEnv *env, jobject thiz, jstring message) {
    VOID("jniSendMessage", "(Ljava/lang/String;)V", message);
}
JNIEXPORT void JNICALL FN(jniAddMedia)(JNIEnv *env, jobject thiz, jint media) {
    VOID("jniAddMedia", "(I)V", media);
}
JNIEXPORT void JNICALL FN(jniRemoveMedia)(JNIEnv *env, jobject thiz, jint media) {
    VOID("jniRemoveMedia", "(I)V", media);
}
JNIEXPORT void JNICALL FN(jniRememberPlayoutVolume)(JNIEnv *env, jobject thiz) {
    VOID("jniRememberPlayoutVolume", "()V");
}
JNIEXPORT void JNICALL FN(jniAdjustPlayoutVolume)(JNIEnv *env, jobject thiz, jint value) {
    VOID("jniAdjustPlayoutVolume", "(I)V", value);
}
JNIEXPORT jobjectArray JNICALL FN(jniGetAvailableCodecs)(JNIEnv *env, jobject thiz) {
    CALL(Object, NULL, "jniGetAvailableCodecs", "()[" PKG "CodecInfo;");
}
JNIEXPORT void JNICALL FN(jniSetPreferredCodec)(JNIEnv *env, jobject thiz, jint codec) {
    VOID("jniSetPreferredCodec", "(I)V", codec);
}
JNIEXPORT jint JNICALL FN(jniGetPreferredCodec)(JNIEnv *env, jobject thiz) {
    CALL(Int, -1, "jniGetPreferredCodec", "()I");
}
JNIEXPORT jobject JNICALL FN(jniGetActiveCodec)(JNIEnv *env, jobject thiz) {
    CALL(Object, NULL, "jniGetActiveCodec", "()" PKG "CodecInfo;");
}
JNIEXPORT void JNICALL FN(jniSetEcStatus)(JNIEnv *env, jobject thiz, jboolean enabled, jint ecMode, jint aecmMode, jboolean cng) {
    VOID("jniSetEcStatus", "(ZIIZ)V", enabled, ecMode, aecmMode, cng);
}
JNIEXPORT jobject JNICALL FN(jniGetEcStatus)(JNIEnv *env, jobject thiz) {
    CALL(Object, NULL, "jniGetEcStatus", "()" PKG "EchoControlStatus;");
}
JNIEXPORT void JNICALL FN(jniSetAgcStatus)(JNIEnv *env, jobject thiz, jboolean mic, jboolean speaker) {
    VOID("jniSetAgcStatus", "(ZZ)V", mic, speaker);
}
JNIEXPORT jobject JNICALL FN(jniGetAgcStatus)(JNIEnv *env, jobject thiz) {
    CALL(Object, NULL, "jniGetAgcStatus", "()" PKG "AutoGainControlStatus;");
}
JNIEXPORT void JNICALL FN(jniSetNsStatus)(JNIEnv *env, jobject thiz, jboolean enabled) {
    VOID("jniSetNsStatus", "(Z)V", enabled);
}
JNIEXPORT jboolean JNICALL FN(jniGetNsStatus)(JNIEnv *env, jobject thiz) {
    CALL(Boolean, JNI_FALSE, "jniGetNsStatus", "()Z");
}
JNIEXPORT void JNICALL FN(jniSetCallingNumber)(JNIEnv *env, jobject thiz, jstring value) {
    VOID("jniSetCallingNumber", "(Ljava/lang/String;)V", value);
}
JNIEXPORT void JNICALL FN(jniSetCallingName)(JNIEnv *env, jobject thiz, jstring value) {
    VOID("jniSetCallingName", "(Ljava/lang/String;)V", value);
}
JNIEXPORT jlong JNICALL FN(jniGetSessionId)(JNIEnv *env, jobject thiz) {
    CALL(Long, 0, "jniGetSessionId", "()J");
}
