/*
 * Stand-in for the native VoIP engine library "iptelephony" (Service's and Engine's natives): no
 * network or audio; the far end of a call answers by itself. Every callback goes to the Engine's
 * own dispatchers from inside a native call, so on the engine's working thread; later events
 * come from timers that Engine runs for it (callbackLongInt / engineFireTimer).
 */
#include <jni.h>
#include <string.h>

#define FN(name) Java_it_rentaria_mtalk_iptelephony_##name

/* MessageId ordinals */
#define ENGINE_COMMAND_SET_IN_CALL_MODE_ON 8
#define HANDLER_NOTIFY_CALL_QUALITY_UPDATE 11
#define HANDLER_SCHEDULE_TIMER 15
#define HANDLER_CANCEL_TIMER 16
#define HANDLER_NOTIFY_INCOMING_CALL 19
#define HANDLER_NOTIFY_REGISTERED 20
#define HANDLER_NOTIFY_CALL_STATUS 21

/* CallStatus ordinals */
#define CALLING 2
#define RINGING 3
#define CONNECTED 4
#define DISCONNECTED 5
#define ON_HOLD 9

/* 23 int32 values, in the order CallInfo.updateCallQuality() reads them */
#define QUALITY_INFO_SIZE (23 * 4)

/* What the progress timer does next */
enum step { NONE, OUT_CALLING, OUT_RINGING, OUT_CONNECTED, IN_INVITE };

/* One call at a time: the app never runs two Engines */
static struct {
    jmethodID callback, callbackInt, callbackLong, callbackLongInt, callbackStringString, callbackIntIntInt;
    jfieldID qualityBuffer;
    int status;
    enum step step;
    jlong stepTimer, qualityTimer;
    int connectedSeconds;
    jobject sessionId;
} call;

static jlong lastTimerId;

static int check(JNIEnv *env, int result)
{
    if ((*env)->ExceptionCheck(env))
    {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return result;
}

static jlong schedule(JNIEnv *env, jobject engine, int delayMs)
{
    jlong id = ++lastTimerId;
    check(env, (*env)->CallIntMethod(env, engine, call.callbackLongInt, HANDLER_SCHEDULE_TIMER, id, delayMs));
    return id;
}

static void cancel(JNIEnv *env, jobject engine, jlong *id)
{
    if (*id != 0)
        check(env, (*env)->CallIntMethod(env, engine, call.callbackLong, HANDLER_CANCEL_TIMER, *id));
    *id = 0;
}

static void report(JNIEnv *env, jobject engine, int status, int hasMedia)
{
    call.status = status;
    check(env, (*env)->CallIntMethod(env, engine, call.callbackIntIntInt, HANDLER_NOTIFY_CALL_STATUS, status, hasMedia, 0));
}

static void inCallMode(JNIEnv *env, jobject engine)
{
    check(env, (*env)->CallIntMethod(env, engine, call.callback, ENGINE_COMMAND_SET_IN_CALL_MODE_ON));
}

static void progress(JNIEnv *env, jobject engine, enum step step, int delayMs)
{
    call.step = step;
    call.stepTimer = schedule(env, engine, delayMs);
}

static void answered(JNIEnv *env, jobject engine)
{
    report(env, engine, CONNECTED, 1);
    call.qualityTimer = schedule(env, engine, 1000);
}

static void updateQuality(JNIEnv *env, jobject engine)
{
    jobject buffer = (*env)->GetObjectField(env, engine, call.qualityBuffer);
    jint *q = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    int frames = 50 * ++call.connectedSeconds;

    if (q == NULL)
        return;
    memset(q, 0, QUALITY_INFO_SIZE);
    q[1] = 8;                       /* codecPayloadType: PCMA */
    q[2] = 1;                       /* connectionAlive */
    q[3] = 20;                      /* rttMin */
    q[4] = 60;                      /* rttMax */
    q[5] = 40;                      /* rttAverage */
    q[7] = call.connectedSeconds;   /* numOfAliveDetections */
    q[9] = frames;                  /* sessionPacketsSent */
    q[10] = frames;                 /* sessionPacketsReceived */
    q[16] = frames;                 /* jbTotalDeliveredFrames */
    q[19] = frames;                 /* jbNormalFrames */
    check(env, (*env)->CallIntMethod(env, engine, call.callback, HANDLER_NOTIFY_CALL_QUALITY_UPDATE));
}

JNIEXPORT jlong JNICALL FN(Service_buildVersion)(JNIEnv *env, jclass cls)
{
    return 2092;
}

JNIEXPORT jint JNICALL FN(Engine_engineGetCallQualityInfoSize)(JNIEnv *env, jclass cls)
{
    return QUALITY_INFO_SIZE;
}

JNIEXPORT jint JNICALL FN(Engine_engineInit)(JNIEnv *env, jobject engine, jobject params)
{
    jclass cls = (*env)->GetObjectClass(env, engine);

    memset(&call, 0, sizeof(call));
    call.callback = (*env)->GetMethodID(env, cls, "callback", "(I)I");
    call.callbackInt = (*env)->GetMethodID(env, cls, "callbackInt", "(II)I");
    call.callbackLong = (*env)->GetMethodID(env, cls, "callbackLong", "(IJ)I");
    call.callbackLongInt = (*env)->GetMethodID(env, cls, "callbackLongInt", "(IJI)I");
    call.callbackStringString = (*env)->GetMethodID(env, cls, "callbackStringString", "(ILjava/lang/String;Ljava/lang/String;)I");
    call.callbackIntIntInt = (*env)->GetMethodID(env, cls, "callbackIntIntInt", "(IIII)I");
    call.qualityBuffer = (*env)->GetFieldID(env, cls, "mCallQualityInfoDirectBuffer", "Ljava/nio/ByteBuffer;");
    return check(env, 0);
}

JNIEXPORT void JNICALL FN(Engine_engineDestroy)(JNIEnv *env, jobject engine)
{
    if (call.sessionId != NULL)
        (*env)->DeleteGlobalRef(env, call.sessionId);
    memset(&call, 0, sizeof(call));
}

/* The far end rings, then answers; in-call mode is set first, before any routing change */
JNIEXPORT jint JNICALL FN(Engine_engineDial)(JNIEnv *env, jobject engine, jobject params)
{
    inCallMode(env, engine);
    progress(env, engine, OUT_CALLING, 200);
    return 0;
}

/* The call offered by the push arrives from the proxy once registered there; a proxy at port 0
   can't be reached, so its call never arrives */
JNIEXPORT jint JNICALL FN(Engine_engineRetrieveIncomingCall)(JNIEnv *env, jobject engine, jobject params)
{
    jclass cls = (*env)->GetObjectClass(env, params);
    jfieldID field = (*env)->GetFieldID(env, cls, "mSessionId", "Ljava/lang/String;");
    jfieldID port = (*env)->GetFieldID(env, cls, "mProxyPort", "I");
    jobject sessionId;

    if (check(env, 0) != 0)
        return -1;
    sessionId = (*env)->GetObjectField(env, params, field);
    call.sessionId = sessionId != NULL ? (*env)->NewGlobalRef(env, sessionId) : NULL;
    if ((*env)->GetIntField(env, params, port) != 0)
        progress(env, engine, IN_INVITE, 500);
    return 0;
}

JNIEXPORT void JNICALL FN(Engine_engineFireTimer)(JNIEnv *env, jobject engine, jlong id)
{
    if (id == call.qualityTimer)
    {
        if (call.status == CONNECTED)
            updateQuality(env, engine);
        call.qualityTimer = schedule(env, engine, 1000);
        return;
    }
    if (id != call.stepTimer)
        return;
    call.stepTimer = 0;
    switch (call.step)
    {
    case OUT_CALLING:
        report(env, engine, CALLING, 0);
        progress(env, engine, OUT_RINGING, 1000);
        break;
    case OUT_RINGING:
        report(env, engine, RINGING, 0);
        progress(env, engine, OUT_CONNECTED, 2000);
        break;
    case OUT_CONNECTED:
        call.step = NONE;
        answered(env, engine);
        break;
    case IN_INVITE:
    {
        jstring caller = (*env)->NewStringUTF(env, "anonymous");

        call.step = NONE;
        check(env, (*env)->CallIntMethod(env, engine, call.callbackInt, HANDLER_NOTIFY_REGISTERED, 0));
        check(env, (*env)->CallIntMethod(env, engine, call.callbackStringString, HANDLER_NOTIFY_INCOMING_CALL, caller, call.sessionId));
        (*env)->DeleteLocalRef(env, caller);
        break;
    }
    default:
        break;
    }
}

JNIEXPORT jint JNICALL FN(Engine_engineHangup)(JNIEnv *env, jobject engine)
{
    cancel(env, engine, &call.stepTimer);
    cancel(env, engine, &call.qualityTimer);
    call.step = NONE;
    call.status = DISCONNECTED;
    return 0;
}

JNIEXPORT jint JNICALL FN(Engine_engineAnswer)(JNIEnv *env, jobject engine)
{
    inCallMode(env, engine);
    answered(env, engine);
    return 0;
}

JNIEXPORT jint JNICALL FN(Engine_engineAckIncomingCall)(JNIEnv *env, jobject engine, jint flag)
{
    return 0;
}

JNIEXPORT void JNICALL FN(Engine_engineSetSpeakerphoneOn)(JNIEnv *env, jobject engine, jboolean useLoudSpeaker)
{
}

JNIEXPORT jint JNICALL FN(Engine_engineSetOnHold)(JNIEnv *env, jobject engine, jboolean status)
{
    report(env, engine, status ? ON_HOLD : CONNECTED, 1);
    return 0;
}

JNIEXPORT jint JNICALL FN(Engine_engineSetMute)(JNIEnv *env, jobject engine, jboolean isMuted)
{
    return 0;
}

JNIEXPORT jint JNICALL FN(Engine_engineSendDtmf)(JNIEnv *env, jobject engine, jchar tone)
{
    return 0;
}

JNIEXPORT jint JNICALL FN(Engine_engineUnregister)(JNIEnv *env, jobject engine)
{
    return 0;
}
