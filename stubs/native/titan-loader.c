/*
 * Stand-in for libtitan-loader.so, the SDK's native core, which can't be had here.
 *
 * It exports the native methods that vip.z4k.android.sdk.wrapper.CoreApi declares and answers
 * from what it was given: initCoreV5 keeps the package, dirs and config JSON (its data port is
 * the config's httpd_port, its quota the config's disk_quota); each setter keeps its value and
 * returns the one it replaces; isP2pEnable is 1 once inited while the network type is not 0; the
 * peer id is a hex id of the package and customer id; releaseCore clears the init. It has no
 * proxy and no threads: getUrlV3 gives the url back, isConvertUrl is false and no thread is the
 * core's. Each call writes one line to stderr.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_vip_z4k_android_sdk_wrapper_CoreApi_##name

static int inited;
static char pkg[256], libDir[1024], rootDir[1024], config[4096];
static int dataPort, quota, network, battery, uploadLimit, javadns;

static void say(const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    fputs("titan-loader stub: ", stderr);
    vfprintf(stderr, fmt, args);
    fputc('\n', stderr);
    va_end(args);
}

static void copyString(JNIEnv *env, jstring from, char *to, size_t size) {
    to[0] = '\0';
    if (from == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, from, chars);
}

/* The integer after "key": in the config JSON, or 0 when the key is missing. */
static int configInt(const char *key) {
    char quoted[64];
    snprintf(quoted, sizeof quoted, "\"%s\"", key);
    const char *at = strstr(config, quoted);
    if (at == NULL) return 0;
    at += strlen(quoted);
    while (*at == ' ' || *at == ':') at++;
    return (int) strtol(at, NULL, 10);
}

static int replace(int *field, int value) {
    int old = *field;
    *field = value;
    return old;
}

JNIEXPORT jint JNICALL FN(initCoreV5)(JNIEnv *env, jobject self, jstring p, jstring lib, jstring dir, jstring configs) {
    copyString(env, p, pkg, sizeof pkg);
    copyString(env, lib, libDir, sizeof libDir);
    copyString(env, dir, rootDir, sizeof rootDir);
    copyString(env, configs, config, sizeof config);
    dataPort = configInt("httpd_port");
    quota = configInt("disk_quota");
    inited = 1;
    say("initCoreV5(%s, %s, %s, %s) -> 0", pkg, libDir, rootDir, config);
    return 0;
}

JNIEXPORT jint JNICALL FN(releaseCore)(JNIEnv *env, jobject self) {
    inited = 0;
    say("releaseCore() -> 0");
    return 0;
}

JNIEXPORT jint JNICALL FN(setNetWork)(JNIEnv *env, jobject self, jint type) {
    say("setNetWork(%d)", type);
    return replace(&network, type);
}

JNIEXPORT jint JNICALL FN(setBattery)(JNIEnv *env, jobject self, jint level) {
    say("setBattery(%d)", level);
    return replace(&battery, level);
}

JNIEXPORT jint JNICALL FN(setQuota)(JNIEnv *env, jobject self, jint value) {
    say("setQuota(%d)", value);
    return replace(&quota, value);
}

JNIEXPORT jint JNICALL FN(setJavadns)(JNIEnv *env, jobject self, jboolean enable, jobject cm) {
    say("setJavadns(%d)", enable);
    return replace(&javadns, enable);
}

JNIEXPORT void JNICALL FN(setUploadRlim)(JNIEnv *env, jobject self, jint rate) {
    say("setUploadRlim(%d)", rate);
    uploadLimit = rate;
}

JNIEXPORT jint JNICALL FN(getUploadRlim)(JNIEnv *env, jobject self) {
    say("getUploadRlim() -> %d", uploadLimit);
    return uploadLimit;
}

JNIEXPORT jint JNICALL FN(clearUploadRlim)(JNIEnv *env, jobject self) {
    say("clearUploadRlim()");
    return replace(&uploadLimit, 0);
}

JNIEXPORT jint JNICALL FN(getDataPort)(JNIEnv *env, jobject self) {
    say("getDataPort() -> %d", dataPort);
    return dataPort;
}

JNIEXPORT jint JNICALL FN(isP2pEnable)(JNIEnv *env, jobject self) {
    int enabled = inited && network != 0;
    say("isP2pEnable() -> %d", enabled);
    return enabled;
}

JNIEXPORT jstring JNICALL FN(getPeerId)(JNIEnv *env, jobject self) {
    char id[32] = "";
    if (inited) {
        /* FNV-1a of the package, then the customer id. */
        unsigned int hash = 2166136261u;
        for (const char *c = pkg; *c; c++) hash = (hash ^ (unsigned char) *c) * 16777619u;
        snprintf(id, sizeof id, "%08x%08x", hash, (unsigned int) configInt("customer_id"));
    }
    say("getPeerId() -> %s", id);
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL FN(getUrlV3)(JNIEnv *env, jobject self, jstring url, jstring a, jstring b, jstring c, jstring d) {
    say("getUrlV3(...) -> url unchanged");
    return url;
}

JNIEXPORT jboolean JNICALL FN(isConvertUrl)(JNIEnv *env, jobject self) {
    say("isConvertUrl() -> 0");
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(checkIsCoreThread)(JNIEnv *env, jobject self, jstring name) {
    say("checkIsCoreThread() -> 0");
    return 0;
}

JNIEXPORT jstring JNICALL FN(versionJni)(JNIEnv *env, jobject self) {
    say("versionJni()");
    return (*env)->NewStringUTF(env, "titan-loader stub jni 1");
}

JNIEXPORT jstring JNICALL FN(versionCore)(JNIEnv *env, jobject self) {
    say("versionCore()");
    return (*env)->NewStringUTF(env, "titan-loader stub core 1");
}
