/*
 * Stand-in for the game engine (libBFG.so), which can't be had here. Each AMTRoot native records
 * its name and arguments through engine.EngineRecorder (beside this file, on the test class path)
 * and returns the plain value: init true, multiplayerNeedRunInBg 0, download callbacks true.
 */
#include <jni.h>
#include <stdarg.h>
#include <string.h>

static jobject box(JNIEnv *env, const char *cls, const char *sig, jvalue v)
{
    jclass c = (*env)->FindClass(env, cls);
    return (*env)->CallStaticObjectMethodA(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", sig), &v);
}

/* types: one letter an argument, O object, I int, J long, Z boolean, F float */
static void rec(JNIEnv *env, const char *name, const char *types, ...)
{
    jsize n = (jsize) strlen(types);
    va_list ap;
    (*env)->PushLocalFrame(env, 64);
    jobjectArray args = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/Object"), NULL);
    va_start(ap, types);
    for (jsize i = 0; i < n; i++) {
        jvalue v;
        jobject o;
        switch (types[i]) {
        case 'I': v.i = va_arg(ap, jint); o = box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", v); break;
        case 'J': v.j = va_arg(ap, jlong); o = box(env, "java/lang/Long", "(J)Ljava/lang/Long;", v); break;
        case 'Z': v.z = (jboolean) va_arg(ap, int); o = box(env, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", v); break;
        case 'F': v.f = (jfloat) va_arg(ap, double); o = box(env, "java/lang/Float", "(F)Ljava/lang/Float;", v); break;
        default: o = va_arg(ap, jobject);
        }
        (*env)->SetObjectArrayElement(env, args, i, o);
    }
    va_end(ap);
    jclass recorder = (*env)->FindClass(env, "engine/EngineRecorder");
    if (recorder != NULL)
        (*env)->CallStaticVoidMethod(env, recorder,
            (*env)->GetStaticMethodID(env, recorder, "record", "(Ljava/lang/String;[Ljava/lang/Object;)V"),
            (*env)->NewStringUTF(env, name), args);
    (*env)->PopLocalFrame(env, NULL);
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_evriren_AMTRoot_##name
#define NOARGS(name) NATIVE(void, name)(JNIEnv *env, jclass c) { rec(env, #name, ""); }

NATIVE(jboolean, init)(JNIEnv *env, jclass c, jobject assets, jstring filesDir, jstring documentsDir, jstring cacheDir,
    jstring storageDir, jstring deviceId, jstring advertisingId, jstring androidId, jstring extra, jfloat density)
{
    rec(env, "init", "OOOOOOOOOF", assets, filesDir, documentsDir, cacheDir, storageDir, deviceId, advertisingId,
        androidId, extra, density);
    return JNI_TRUE;
}

NOARGS(shutdown)
NOARGS(process)
NOARGS(onActivate)
NOARGS(onDeactivate)
NOARGS(onBackBtnPressed)
NOARGS(onEnterBackground)
NOARGS(onResumeForeground)
NOARGS(onBillingInitialized)

NATIVE(jint, multiplayerNeedRunInBg)(JNIEnv *env, jclass c) { rec(env, "multiplayerNeedRunInBg", ""); return 0; }

NATIVE(void, initFonts)(JNIEnv *env, jclass c, jobject assets) { rec(env, "initFonts", "O", assets); }

NATIVE(void, onSurfaceChanged)(JNIEnv *env, jclass c, jint w, jint h) { rec(env, "onSurfaceChanged", "II", w, h); }

NATIVE(void, onInputEvent)(JNIEnv *env, jclass c, jfloatArray pointers, jint count, jfloatArray tracked, jint trackedCount,
    jint action)
{
    rec(env, "onInputEvent", "OIOII", pointers, count, tracked, trackedCount, action);
}

NATIVE(void, onTextEntered)(JNIEnv *env, jclass c, jstring text, jlong id, jboolean completed)
{
    rec(env, "onTextEntered", "OJZ", text, id, completed);
}

NATIVE(void, onDownloadComplete)(JNIEnv *env, jclass c, jstring url, jlong id, jbyteArray data, jint length)
{
    rec(env, "onDownloadComplete", "OJOI", url, id, data, length);
}

NATIVE(jboolean, onDownloadProgress)(JNIEnv *env, jclass c, jstring url, jlong id, jint percent, jint received)
{
    rec(env, "onDownloadProgress", "OJII", url, id, percent, received);
    return JNI_TRUE;
}

NATIVE(jboolean, onDownloadStreaming)(JNIEnv *env, jclass c, jstring url, jlong id, jbyteArray data, jint length)
{
    rec(env, "onDownloadStreaming", "OJOI", url, id, data, length);
    return JNI_TRUE;
}

NATIVE(void, onSendComplete)(JNIEnv *env, jclass c, jbyteArray response, jint length, jlong tag)
{
    rec(env, "onSendComplete", "OIJ", response, length, tag);
}

NATIVE(void, onRequestDataSizeComplete)(JNIEnv *env, jclass c, jstring url, jlong tag, jint length)
{
    rec(env, "onRequestDataSizeComplete", "OJI", url, tag, length);
}

NATIVE(void, onAdPrepared)(JNIEnv *env, jclass c, jint network, jboolean prepared, jlong callback)
{
    rec(env, "onAdPrepared", "IZJ", network, prepared, callback);
}

NATIVE(void, onAdReward)(JNIEnv *env, jclass c, jint network, jint amount, jlong callback)
{
    rec(env, "onAdReward", "IIJ", network, amount, callback);
}

NATIVE(void, onTrackingAttributionDataReceived)(JNIEnv *env, jclass c, jstring data, jlong value)
{
    rec(env, "onTrackingAttributionDataReceived", "OJ", data, value);
}

NATIVE(void, onGameCenterLoggedInStatusChanged)(JNIEnv *env, jclass c, jboolean loggedIn, jboolean changed, jlong id)
{
    rec(env, "onGameCenterLoggedInStatusChanged", "ZZJ", loggedIn, changed, id);
}

NATIVE(void, onReceiveLocalNotification)(JNIEnv *env, jclass c, jint tag) { rec(env, "onReceiveLocalNotification", "I", tag); }

NATIVE(void, onReceivePushNotification)(JNIEnv *env, jclass c, jstring id) { rec(env, "onReceivePushNotification", "O", id); }

NATIVE(void, nativeAnalyticsLogEvent)(JNIEnv *env, jclass c, jint provider, jstring event, jstring params)
{
    rec(env, "analyticsLogEvent", "IOO", provider, event, params);
}

NATIVE(void, nativeAnalyticsSetCustomParam)(JNIEnv *env, jclass c, jint provider, jstring name, jstring value)
{
    rec(env, "analyticsSetCustomParam", "IOO", provider, name, value);
}

NATIVE(void, crashlyticsLogMessage)(JNIEnv *env, jclass c, jstring message) { rec(env, "crashlyticsLogMessage", "O", message); }

NATIVE(void, showMessageBox)(JNIEnv *env, jclass c, jstring title, jstring message, jlong id)
{
    rec(env, "showMessageBox", "OOJ", title, message, id);
}

NATIVE(void, onProductInfoComplete)(JNIEnv *env, jclass c, jobjectArray skus, jobjectArray titles, jobjectArray prices,
    jbooleanArray purchased, jlong address)
{
    rec(env, "onProductInfoComplete", "OOOOJ", skus, titles, prices, purchased, address);
}

NATIVE(void, onPurchasesComplete)(JNIEnv *env, jclass c, jobjectArray skus, jintArray statuses, jobjectArray payloads,
    jobjectArray data, jobjectArray signatures, jlong address)
{
    rec(env, "onPurchasesComplete", "OOOOOJ", skus, statuses, payloads, data, signatures, address);
}

NATIVE(void, onConsumeComplete)(JNIEnv *env, jclass c, jstring sku, jboolean success, jstring payload, jlong address)
{
    rec(env, "onConsumeComplete", "OZOJ", sku, success, payload, address);
}
