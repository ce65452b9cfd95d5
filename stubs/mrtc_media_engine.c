/*
 * Stand-in for the native WebRTC media engine behind MRTCMedia and MRTCMediaNative. It is not the
 * engine: it keeps the media sessions, builds plain SDP offers from the stream types and answers
 * every down-call through the Java peer's up-calls, on the calling thread. No media flows.
 * The build compiles it into libminirtcsdk.so, which MiniRTCNativeLibrary.DefaultLoader loads.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SESSIONS 16
#define ID_LEN 128

typedef struct {
    int used;
    char mediaId[ID_LEN], conversationId[ID_LEN], memberId[ID_LEN], streamId[ID_LEN], rtcId[ID_LEN];
    int audio, video; /* EMRTCStreamType values, 0 = not requested */
} Session;

typedef struct {
    jobject peer; /* global reference to the MRTCMediaNative */
    Session sessions[MAX_SESSIONS];
} Engine;

static int globalsInitialized = 0;
static int nextStream = 0;

#define ENGINE(ptr) ((Engine *)(intptr_t)(ptr))

/* Calls a void method of the peer. Each argument follows the signature: a C string for
 * Ljava/lang/String;, an int for Z and I. Nothing is called while a Java exception is pending. */
static void up(JNIEnv *env, Engine *e, const char *name, const char *sig, ...) {
    jvalue args[12];
    int n = 0;
    va_list ap;
    if ((*env)->ExceptionCheck(env)) return;
    va_start(ap, sig);
    for (const char *p = sig + 1; *p != ')'; p++, n++) {
        if (*p == 'L') {
            const char *s = va_arg(ap, const char *);
            args[n].l = s ? (*env)->NewStringUTF(env, s) : NULL;
            p = strchr(p, ';');
        } else if (*p == 'Z') {
            args[n].z = (jboolean) va_arg(ap, int);
        } else {
            args[n].i = va_arg(ap, int);
        }
    }
    va_end(ap);
    jclass cls = (*env)->GetObjectClass(env, e->peer);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m) (*env)->CallVoidMethodA(env, e->peer, m, args);
}

#define S "Ljava/lang/String;"

static void error(JNIEnv *env, Engine *e, const char *type, const char *uuid, const char *description,
                  const char *mediaId) {
    char data[2 * ID_LEN + 32];
    char *d = data + sprintf(data, "{\"mediaId\":\"");
    for (const char *c = mediaId; *c; c++) {
        if (*c == '"' || *c == '\\') *d++ = '\\';
        *d++ = *c;
    }
    strcpy(d, "\"}");
    up(env, e, "onError", "(" S S S S ")V", type, uuid, description, data);
}

/* Copies a Java string into buf; an empty string for null. */
static char *str(JNIEnv *env, jstring js, char *buf) {
    buf[0] = 0;
    if (js) {
        const char *c = (*env)->GetStringUTFChars(env, js, NULL);
        snprintf(buf, ID_LEN, "%s", c);
        (*env)->ReleaseStringUTFChars(env, js, c);
    }
    return buf;
}

static Session *find(Engine *e, const char *mediaId) {
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (e->sessions[i].used && strcmp(e->sessions[i].mediaId, mediaId) == 0) return &e->sessions[i];
    }
    return NULL;
}

/* Looks the media up, reporting an unknown one through onError. */
static Session *lookup(JNIEnv *env, Engine *e, jstring jMediaId, jstring jUuid) {
    char mediaId[ID_LEN], uuid[ID_LEN];
    Session *s = find(e, str(env, jMediaId, mediaId));
    if (!s) error(env, e, "unknown_media", str(env, jUuid, uuid), "no media with this mediaId", mediaId);
    return s;
}

static const char *direction(int streamType) {
    switch (streamType) {
        case 2: return "sendonly";
        case 3: return "recvonly";
        default: return "sendrecv";
    }
}

/* An offer with an m= section for each requested kind of media. A non-null forced direction
 * replaces the stream types' own. */
static void buildSdp(Session *s, const char *forced, char *sdp) {
    sdp += sprintf(sdp, "v=0\r\no=- 0 1 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n");
    if (s->audio) {
        sdp += sprintf(sdp, "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=msid:%s audio\r\na=%s\r\n", s->streamId,
                       forced ? forced : direction(s->audio));
    }
    if (s->video) {
        sprintf(sdp, "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:%s video\r\na=%s\r\n", s->streamId,
                forced ? forced : direction(s->video));
    }
}

JNIEXPORT void JNICALL Java_com_obrenor_minirtcsdk_MRTCMedia_nativeInitializeAndroidGlobals(
        JNIEnv *env, jclass cls, jobject context) {
    globalsInitialized = 1;
}

JNIEXPORT jobject JNICALL Java_com_obrenor_minirtcsdk_MRTCMedia_nativeCreateRTCMedia(JNIEnv *env, jclass cls) {
    if (!globalsInitialized) return NULL;
    jclass peerClass = (*env)->FindClass(env, "com/obrenor/minirtcsdk/MRTCMediaNative");
    if (!peerClass) return NULL;
    Engine *e = calloc(1, sizeof(Engine));
    jobject peer = (*env)->NewObject(env, peerClass, (*env)->GetMethodID(env, peerClass, "<init>", "(J)V"),
                                     (jlong)(intptr_t) e);
    if (!peer) {
        free(e);
        return NULL;
    }
    e->peer = (*env)->NewGlobalRef(env, peer);
    return peer;
}

JNIEXPORT void JNICALL Java_com_obrenor_minirtcsdk_MRTCMediaNative_nativeEnableMedia(
        JNIEnv *env, jclass cls, jstring conversationId, jstring memberId, jstring jMediaId,
        jint enableAudio, jint enableVideo, jstring jUuid, jlong ptr) {
    Engine *e = ENGINE(ptr);
    char mediaId[ID_LEN], uuid[ID_LEN], sdp[1024];
    Session *s = find(e, str(env, jMediaId, mediaId));
    for (int i = 0; !s && i < MAX_SESSIONS; i++) {
        if (!e->sessions[i].used) s = &e->sessions[i];
    }
    if (!s) {
        error(env, e, "too_many_media", str(env, jUuid, uuid), "no room for another media", mediaId);
        return;
    }
    memset(s, 0, sizeof(Session));
    s->used = 1;
    strcpy(s->mediaId, mediaId);
    str(env, conversationId, s->conversationId);
    str(env, memberId, s->memberId);
    snprintf(s->streamId, ID_LEN, "stream-%d", ++nextStream);
    s->audio = enableAudio;
    s->video = enableVideo;
    buildSdp(s, NULL, sdp);
    up(env, e, "sendSdpOffer", "(" S S S S S "I" S ")V", sdp, s->streamId, s->conversationId, s->memberId,
       s->mediaId, 0, str(env, jUuid, uuid));
}

JNIEXPORT void JNICALL Java_com_obrenor_minirtcsdk_MRTCMediaNative_nativeSendOfferCompile(
        JNIEnv *env, jclass cls, jstring mediaId, jstring streamId, jstring rtcId, jstring uuid, jlong ptr) {
    Session *s = lookup(env, ENGINE(ptr), mediaId, uuid);
    if (s) str(env, rtcId, s->rtcId);
}

JNIEXPORT void JNICALL Java_com_obrenor_minirtcsdk_MRTCMediaNative_nativeAnswerReceived(
        JNIEnv *env, jclass cls, jstring mediaId, jstring sdp, jstring jRtcId, jstring jUuid, jlong ptr) {
    Engine *e = ENGINE(ptr);
    char rtcId[ID_LEN], uuid[ID_LEN];
    Session *s = lookup(env, e, mediaId, jUuid);
    if (!s) return;
    if (!s->rtcId[0] || strcmp(s->rtcId, str(env, jRtcId, rtcId)) != 0) {
        error(env, e, "unknown_rtc_id", str(env, jUuid, uuid), "the answer's rtcId does not match the offer",
              s->mediaId);
        return;
    }
    up(env, e, "statusUpdate", "(" S S S S ")V", "answered", s->conversationId, s->memberId, s->mediaId);
}

JNIEXPORT void JNICALL Java_com_obrenor_minirtcsdk_MRTCMediaNative_nativeSetMuteState(
        JNIEnv *env, jclass cls, jstring mediaId, jboolean isMute, jboolean audio, jboolean video, jstring jUuid,
        jlong ptr) {
    Engine *e = ENGINE(ptr);
    char uuid[ID_LEN];
    Session *s = lookup(env, e, mediaId, jUuid);
    if (!s) return;
    up(env, e, "sendMuteState", "(" S S S S "ZZZ" S ")V", s->rtcId, s->conversationId, s->memberId, s->mediaId,
       isMute, audio, video, str(env, jUuid, uuid));
}

JNIEXPORT void JNICALL Java_com_obrenor_minirtcsdk_MRTCMediaNative_nativeMuteCompleted(
        JNIEnv *env, jclass cls, jstring mediaId, jboolean isMute, jboolean isSucceeded, jboolean audio,
        jboolean video, jstring jUuid, jlong ptr) {
    Engine *e = ENGINE(ptr);
    char uuid[ID_LEN];
    Session *s = lookup(env, e, mediaId, jUuid);
    if (!s) return;
    if (!isSucceeded) {
        error(env, e, "mute_failed", str(env, jUuid, uuid), "the mute state was not sent", s->mediaId);
        return;
    }
    up(env, e, "onMuteStateChanged", "(" S S S S "ZZZ" S ")V", s->rtcId, s->conversationId, s->memberId,
       s->mediaId, isMute, audio, video, str(env, jUuid, uuid));
}

JNIEXPORT void JNICALL Java_com_obrenor_minirtcsdk_MRTCMediaNative_nativeSetHoldState(
        JNIEnv *env, jclass cls, jstring mediaId, jboolean isHold, jboolean audio, jboolean video, jstring jUuid,
        jlong ptr) {
    Engine *e = ENGINE(ptr);
    char uuid[ID_LEN], sdp[1024];
    Session *s = lookup(env, e, mediaId, jUuid);
    if (!s) return;
    str(env, jUuid, uuid);
    buildSdp(s, isHold ? "sendonly" : "sendrecv", sdp);
    up(env, e, "sendHoldState", "(" S S S S S "ZZZ" S ")V", s->rtcId, sdp, s->conversationId, s->memberId,
       s->mediaId, isHold, audio, video, uuid);
    up(env, e, "onHoldStateChanged", "(" S S S S "ZZZ" S ")V", s->rtcId, s->conversationId, s->memberId,
       s->mediaId, isHold, audio, video, uuid);
}

JNIEXPORT void JNICALL Java_com_obrenor_minirtcsdk_MRTCMediaNative_nativeSetEarmuffState(
        JNIEnv *env, jclass cls, jstring mediaId, jboolean earmuff, jboolean audio, jboolean video, jstring jUuid,
        jlong ptr) {
    Engine *e = ENGINE(ptr);
    char uuid[ID_LEN];
    Session *s = lookup(env, e, mediaId, jUuid);
    if (!s) return;
    up(env, e, "onEarmuffStateChanged", "(" S S S S "ZZZ" S ")V", s->rtcId, s->conversationId, s->memberId,
       s->mediaId, earmuff, audio, video, str(env, jUuid, uuid));
}

JNIEXPORT void JNICALL Java_com_obrenor_minirtcsdk_MRTCMediaNative_nativeSendDTMFDigits(
        JNIEnv *env, jclass cls, jstring mediaId, jstring jDigits, jint onDurationMs, jint offDurationMs,
        jstring jUuid, jlong ptr) {
    Engine *e = ENGINE(ptr);
    char uuid[ID_LEN], digits[ID_LEN];
    Session *s = lookup(env, e, mediaId, jUuid);
    if (!s) return;
    str(env, jUuid, uuid);
    for (const char *c = str(env, jDigits, digits); *c; c++) {
        char digit[2] = {*c, 0};
        if (!strchr("0123456789*#ABCD", *c)) {
            error(env, e, "invalid_dtmf_digit", uuid, digit, s->mediaId);
            return;
        }
        up(env, e, "playDTMF", "(" S S ")V", s->streamId, digit);
        up(env, e, "onSendDTMFCallback", "(" S S S ")V", s->mediaId, digit, uuid);
    }
}

JNIEXPORT void JNICALL Java_com_obrenor_minirtcsdk_MRTCMediaNative_nativeDisableMedia(
        JNIEnv *env, jclass cls, jstring mediaId, jstring jUuid, jlong ptr) {
    Engine *e = ENGINE(ptr);
    char uuid[ID_LEN];
    Session *s = lookup(env, e, mediaId, jUuid);
    if (!s) return;
    up(env, e, "sendTerminateRtc", "(" S S S S S ")V", s->rtcId, s->conversationId, s->memberId, s->mediaId,
       str(env, jUuid, uuid));
}

JNIEXPORT void JNICALL Java_com_obrenor_minirtcsdk_MRTCMediaNative_nativeSendTerminateRtcCompile(
        JNIEnv *env, jclass cls, jstring mediaId, jstring rtcId, jstring uuid, jlong ptr) {
    Engine *e = ENGINE(ptr);
    Session *s = lookup(env, e, mediaId, uuid);
    if (!s) return;
    s->used = 0;
    up(env, e, "statusUpdate", "(" S S S S ")V", "terminated", s->conversationId, s->memberId, s->mediaId);
}

JNIEXPORT void JNICALL Java_com_obrenor_minirtcsdk_MRTCMediaNative_nativeNetworkChanged(
        JNIEnv *env, jclass cls, jint networkStateIndex, jlong ptr) {
    static const char *states[] = {"connected", "disconnected", "none"};
    Engine *e = ENGINE(ptr);
    const char *state = states[networkStateIndex >= 0 && networkStateIndex < 2 ? networkStateIndex : 2];
    for (int i = 0; i < MAX_SESSIONS; i++) {
        Session *s = &e->sessions[i];
        if (s->used) up(env, e, "statusUpdate", "(" S S S S ")V", state, s->conversationId, s->memberId, s->mediaId);
    }
}
