/*
 * Stand-in for libRoundsMibevoClient.so, the native video-conference client and 3D renderer
 * (R3D) / sound engine (RSE) behind com.elrorel.NativeRoundsMibevoClient. The real library is
 * not in the repo and cannot be had; this one is not a conference engine or a renderer. It lets
 * the Java side run: it implements every native NativeRoundsMibevoClient declares, keeps the
 * handlers Java registers, and answers plain values.
 *
 * - NativeClientStart returns a non-zero handle; the auto-start and start calls succeed.
 * - NativeClientJoin returns true, then the registered OnConferenceEventsHandler gets
 *   onConferenceJoined(roomId); each NativeClientLeave gives one onConferenceLeft(false, "left").
 *   Both come, in order, from one callback thread attached to the JVM, so they arrive after the
 *   native call has returned to its caller. A Java exception thrown by a callback is described
 *   and cleared.
 * - No media and no peers: remote participants, messages and streams never arrive from here;
 *   tests call the registered handlers as the library would. Messages sent are accepted and
 *   dropped. Nothing is drawn.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libRoundsMibevoClient.so RoundsMibevoClient.c -lpthread
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define JNI_NAME(name) Java_com_elrorel_NativeRoundsMibevoClient_##name

/* Width answered by R3DCreateAssetTexture; Java divides by it to scale the icons. */
#define ASSET_TEXTURE_WIDTH 64
/* Entries of CallScoreEvent.native_events_order, the indexes NativeClientGetCallMediaScore takes. */
#define CALL_MEDIA_SCORE_ELEMENTS 37

static JavaVM *g_vm;

/* Guards the handler refs and the callback queue; never held while Java runs. */
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_queue_cond = PTHREAD_COND_INITIALIZER;

/* Handlers registered by the Java side (global refs). */
static jobject g_conference_events_handler; /* OnConferenceEventsHandler */
static jobject g_error_handler;             /* OnMibevoErrorHandler */
static jobject g_remote_media_handler;      /* OnNativeRegisterRemoteMediaChangedHandler */
static jobject g_messaging_listener;        /* MessagingListener */
static jobject g_media_client;              /* MediaClient */

enum callback_kind { CONFERENCE_JOINED, CONFERENCE_LEFT };

struct callback {
    enum callback_kind kind;
    jboolean flag;
    char *text;
    struct callback *next;
};

static struct callback *g_queue_head;
static struct callback *g_queue_tail;
static int g_callback_thread_started;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* Replaces a kept handler with a global ref to obj (or clears it when obj is null). */
static void keep_handler(JNIEnv *env, jobject *slot, jobject obj)
{
    jobject ref = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
    jobject old;

    pthread_mutex_lock(&g_lock);
    old = *slot;
    *slot = ref;
    pthread_mutex_unlock(&g_lock);
    if (old != NULL) {
        (*env)->DeleteGlobalRef(env, old);
    }
}

static void clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void deliver(JNIEnv *env, struct callback *cb)
{
    jobject handler;
    jclass cls;
    jmethodID method;
    jstring text;

    pthread_mutex_lock(&g_lock);
    handler = g_conference_events_handler != NULL
            ? (*env)->NewLocalRef(env, g_conference_events_handler) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (handler == NULL) {
        return;
    }

    cls = (*env)->GetObjectClass(env, handler);
    text = cb->text != NULL ? (*env)->NewStringUTF(env, cb->text) : NULL;
    if (cb->kind == CONFERENCE_JOINED) {
        method = (*env)->GetMethodID(env, cls, "onConferenceJoined", "(Ljava/lang/String;)V");
        if (method != NULL) {
            (*env)->CallVoidMethod(env, handler, method, text);
        }
    } else {
        method = (*env)->GetMethodID(env, cls, "onConferenceLeft", "(ZLjava/lang/String;)V");
        if (method != NULL) {
            (*env)->CallVoidMethod(env, handler, method, cb->flag, text);
        }
    }
    clear_exception(env);

    if (text != NULL) {
        (*env)->DeleteLocalRef(env, text);
    }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, handler);
}

static void *callback_thread(void *arg)
{
    JNIEnv *env;
    JavaVMAttachArgs args = { JNI_VERSION_1_6, "RoundsMibevoClient callbacks", NULL };

    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, &args) != JNI_OK) {
        return NULL;
    }
    for (;;) {
        struct callback *cb;

        pthread_mutex_lock(&g_lock);
        while (g_queue_head == NULL) {
            pthread_cond_wait(&g_queue_cond, &g_lock);
        }
        cb = g_queue_head;
        g_queue_head = cb->next;
        if (g_queue_head == NULL) {
            g_queue_tail = NULL;
        }
        pthread_mutex_unlock(&g_lock);

        deliver(env, cb);
        free(cb->text);
        free(cb);
    }
    return NULL;
}

/* Queues a conference event for the callback thread, starting that thread on first use. */
static void post_callback(JNIEnv *env, enum callback_kind kind, jboolean flag, jstring jtext,
        const char *text)
{
    struct callback *cb = calloc(1, sizeof(*cb));

    cb->kind = kind;
    cb->flag = flag;
    if (jtext != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, jtext, NULL);
        cb->text = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, jtext, chars);
    } else if (text != NULL) {
        cb->text = strdup(text);
    }

    pthread_mutex_lock(&g_lock);
    if (!g_callback_thread_started) {
        pthread_t thread;
        if (pthread_create(&thread, NULL, callback_thread, NULL) == 0) {
            pthread_detach(thread);
            g_callback_thread_started = 1;
        }
    }
    if (g_queue_tail != NULL) {
        g_queue_tail->next = cb;
    } else {
        g_queue_head = cb;
    }
    g_queue_tail = cb;
    pthread_cond_signal(&g_queue_cond);
    pthread_mutex_unlock(&g_lock);
}

/* ---- Client lifecycle ---- */

JNIEXPORT void JNICALL JNI_NAME(NativeClientRegisterAndroidApp)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientUnregisterAndroidApp)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jlong JNICALL JNI_NAME(NativeClientStart)(JNIEnv *env, jobject thiz,
        jstring serverAddress, jstring serverPort, jint defWidth, jint defHeight, jint defFps,
        jboolean useAcousticEchoCancellation, jstring mibevoClientPath, jstring debugClientPath,
        jstring applicationId)
{
    return 1;
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientStop)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jint JNICALL JNI_NAME(NativeClientAutoStartMicrophone)(JNIEnv *env, jobject thiz,
        jboolean mute)
{
    return 1;
}

JNIEXPORT jint JNICALL JNI_NAME(NativeClientAutoStartCamera)(JNIEnv *env, jobject thiz,
        jboolean off)
{
    return 1;
}

JNIEXPORT jint JNICALL JNI_NAME(NativeClientAutoStartSpeaker)(JNIEnv *env, jobject thiz,
        jboolean off)
{
    return 1;
}

JNIEXPORT jint JNICALL JNI_NAME(NativeClientGetError)(JNIEnv *env, jobject thiz,
        jobjectArray errLog)
{
    return 0;
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientRegisterOnErrorCallback)(JNIEnv *env, jobject thiz,
        jobject handler)
{
    keep_handler(env, &g_error_handler, handler);
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientRegisterOnConferenceEventCallback)(JNIEnv *env,
        jobject thiz, jobject handler)
{
    keep_handler(env, &g_conference_events_handler, handler);
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientRegisterRemoteMediaChangedHandler)(JNIEnv *env,
        jobject thiz, jobject handler)
{
    keep_handler(env, &g_remote_media_handler, handler);
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientSetOrientation)(JNIEnv *env, jclass cls,
        jint orientation)
{
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientSetRemoteId)(JNIEnv *env, jclass cls, jint remoteId)
{
}

/* ---- Conference ---- */

JNIEXPORT jboolean JNICALL JNI_NAME(NativeClientJoin)(JNIEnv *env, jobject thiz, jstring sHost,
        jstring sPort, jstring sRoomId)
{
    post_callback(env, CONFERENCE_JOINED, JNI_FALSE, sRoomId, NULL);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientLeave)(JNIEnv *env, jobject thiz)
{
    post_callback(env, CONFERENCE_LEFT, JNI_FALSE, NULL, "left");
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientStopConnections)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jboolean JNICALL JNI_NAME(NativeClientHasConnections)(JNIEnv *env, jobject thiz)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(NativeClientStartMic)(JNIEnv *env, jobject thiz)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientStopMic)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jboolean JNICALL JNI_NAME(NativeClientIsMicOn)(JNIEnv *env, jobject thiz)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(NativeClientStartSpeakers)(JNIEnv *env, jobject thiz)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientStopSpeakers)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jboolean JNICALL JNI_NAME(NativeClientIsSpeakersOn)(JNIEnv *env, jobject thiz)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(NativeClientStartCamera)(JNIEnv *env, jobject thiz,
        jboolean useBackCamera)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientStopCamera)(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jboolean JNICALL JNI_NAME(NativeClientIsCameraOn)(JNIEnv *env, jobject thiz)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientUseBackCamera)(JNIEnv *env, jobject thiz,
        jboolean useBackCamera, jboolean stopSession)
{
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientSetExtraVolume)(JNIEnv *env, jobject thiz,
        jint nExtraVolumeValue)
{
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientIgnoreVideoStream)(JNIEnv *env, jobject thiz,
        jstring streamId)
{
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientAcceptVideoStream)(JNIEnv *env, jobject thiz,
        jstring streamId)
{
}

JNIEXPORT jboolean JNICALL JNI_NAME(NativeClientShowAudioSource)(JNIEnv *env, jobject thiz,
        jstring id)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(NativeClientHideAudioSource)(JNIEnv *env, jobject thiz,
        jstring id)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(NativeClientShowVideoSource)(JNIEnv *env, jobject thiz,
        jstring id, jint width, jint height, jint fps)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(NativeClientHideVideoSource)(JNIEnv *env, jobject thiz,
        jstring id)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientMuteRemoteParticipant)(JNIEnv *env, jobject thiz,
        jstring userId, jboolean mute)
{
}

/* No video planes: nobody is under any point, and no participant has coordinates. */
JNIEXPORT jstring JNICALL JNI_NAME(getParticipantForCoordinates)(JNIEnv *env, jobject thiz,
        jfloat x, jfloat y)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jobject JNICALL JNI_NAME(getCoordinatesForParticipant)(JNIEnv *env, jobject thiz,
        jstring userId)
{
    return NULL;
}

JNIEXPORT jdouble JNICALL JNI_NAME(NativeClientGetCallMediaScore)(JNIEnv *env, jclass cls,
        jint index)
{
    return 0.0;
}

JNIEXPORT jint JNICALL JNI_NAME(NativeClientGetCallMaxMediaScoreElements)(JNIEnv *env,
        jclass cls)
{
    return CALL_MEDIA_SCORE_ELEMENTS;
}

/* ---- Media client, messaging ---- */

JNIEXPORT void JNICALL JNI_NAME(NativeClientSetAssetManager)(JNIEnv *env, jclass cls,
        jobject assetManager)
{
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientOnPause)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientOnResume)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientRegisterMediaClient)(JNIEnv *env, jclass cls,
        jobject client)
{
    keep_handler(env, &g_media_client, client);
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientRegisterMessagingListener)(JNIEnv *env, jclass cls,
        jobject listener)
{
    keep_handler(env, &g_messaging_listener, listener);
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientUnregisterMessagingListener)(JNIEnv *env, jclass cls)
{
    keep_handler(env, &g_messaging_listener, NULL);
}

/* No peers: messages to the conference are accepted and dropped. */
JNIEXPORT void JNICALL JNI_NAME(NativeClientSendPrivateMessage)(JNIEnv *env, jclass cls,
        jstring message, jstring destId)
{
}

JNIEXPORT void JNICALL JNI_NAME(NativeClientSendPublicMessage)(JNIEnv *env, jclass cls,
        jstring message)
{
}

/* ---- R3D renderer: nothing is drawn ---- */

JNIEXPORT void JNICALL JNI_NAME(R3DInit)(JNIEnv *env, jclass cls, jint width, jint height,
        jfloat r3dBg, jfloat r3dSpeed)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DRender)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DAttachClientVideoFrame)(JNIEnv *env, jclass cls,
        jbyteArray jData, jint width, jint height, jint format, jfloat rotationDegrees,
        jboolean bFlipHorizontally, jboolean bFlipVertically)
{
}

JNIEXPORT jint JNICALL JNI_NAME(R3DAttachBitmapImage)(JNIEnv *env, jclass cls, jint index,
        jbyteArray sData, jint width, jint height)
{
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(R3DAttachBitmapImageUserIdString)(JNIEnv *env, jclass cls,
        jstring userId, jbyteArray sData, jint width, jint height)
{
    return 0;
}

JNIEXPORT void JNICALL JNI_NAME(R3DChangeEffect)(JNIEnv *env, jclass cls, jint planeIndex,
        jint conferenceIndex)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DChangeEffectUserIdString)(JNIEnv *env, jclass cls,
        jstring planeId, jint conferenceIndex)
{
}

JNIEXPORT jint JNICALL JNI_NAME(R3DCreateAssetTexture)(JNIEnv *env, jclass cls,
        jstring assetFilename)
{
    return ASSET_TEXTURE_WIDTH;
}

JNIEXPORT void JNICALL JNI_NAME(R3DAttachImageToParticipant)(JNIEnv *env, jclass cls,
        jstring userId, jstring imageAssetFilename, jfloat radiusWidth, jfloat radiusHeight,
        jfloat offsetX, jfloat offsetY, jfloat visibility, jint zIndex)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DSetParticipantImageVisibility)(JNIEnv *env, jclass cls,
        jstring userId, jint zIndex, jfloat visibility)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DSetTabActive)(JNIEnv *env, jclass cls, jboolean active)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DAnimateTransition)(JNIEnv *env, jclass cls, jint oldState,
        jint newState)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DStartGroupConference)(JNIEnv *env, jclass cls,
        jint numViewports)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DStartGroupConferenceUserIdString)(JNIEnv *env, jclass cls,
        jstring myUserId)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DEndConferenceAnimation)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DStartSingleConference)(JNIEnv *env, jclass cls,
        jint numViewports, jint layoutType)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DJoinGroupParticipant)(JNIEnv *env, jclass cls,
        jstring userId)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DLeaveGroupParticipant)(JNIEnv *env, jclass cls,
        jstring userId)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DSetOrientation)(JNIEnv *env, jclass cls, jint orientation)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DSetDefaultOrientation)(JNIEnv *env, jclass cls,
        jint orientation)
{
}

JNIEXPORT void JNICALL JNI_NAME(R3DSetPlaneTransparency)(JNIEnv *env, jclass cls,
        jint planeIndex, jfloat alpha)
{
}

JNIEXPORT jint JNICALL JNI_NAME(R3DGetVideoPlaneX)(JNIEnv *env, jclass cls, jstring userId)
{
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(R3DGetVideoPlaneY)(JNIEnv *env, jclass cls, jstring userId)
{
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(R3DGetVideoPlaneWidth)(JNIEnv *env, jclass cls, jstring userId)
{
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(R3DGetVideoPlaneHeight)(JNIEnv *env, jclass cls, jstring userId)
{
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(R3DGetVideoPlaneCenterX)(JNIEnv *env, jclass cls,
        jstring userId)
{
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(R3DGetVideoPlaneCenterY)(JNIEnv *env, jclass cls,
        jstring userId)
{
    return 0;
}

/* null: ChatSurfaceWindow then asks R3DGetVideoPlaneCenterX/Y. */
JNIEXPORT jintArray JNICALL JNI_NAME(R3DGetVideoPlaneCenter)(JNIEnv *env, jclass cls,
        jstring userId)
{
    return NULL;
}

JNIEXPORT jboolean JNICALL JNI_NAME(R3DSetPlanePosition)(JNIEnv *env, jclass cls, jstring userId,
        jint x, jint y, jint z, jboolean isAnimated)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(R3DShiftPlane)(JNIEnv *env, jclass cls, jint conferenceId,
        jfloat x, jfloat y)
{
}

JNIEXPORT jboolean JNICALL JNI_NAME(R3DSetPlaneSize)(JNIEnv *env, jclass cls, jstring userId,
        jint width, jint height)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(R3DSetPlaneDefaultSize)(JNIEnv *env, jclass cls, jint width,
        jint height)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI_NAME(R3DFreezeSmallPlane)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jfloat JNICALL JNI_NAME(R3DGetFpsVideoRemote)(JNIEnv *env, jclass cls)
{
    return 0.0f;
}

JNIEXPORT jfloat JNICALL JNI_NAME(R3DGetFpsVideoLocal)(JNIEnv *env, jclass cls)
{
    return 0.0f;
}

JNIEXPORT jboolean JNICALL JNI_NAME(R3DLocalIsInside)(JNIEnv *env, jclass cls, jint x, jint y)
{
    return JNI_FALSE;
}

JNIEXPORT jfloat JNICALL JNI_NAME(R3DLocalGetAspectRatio)(JNIEnv *env, jclass cls)
{
    return 1.0f;
}

JNIEXPORT jint JNICALL JNI_NAME(R3DRemoteGetCenter)(JNIEnv *env, jclass cls, jboolean isX)
{
    return 0;
}

JNIEXPORT void JNICALL JNI_NAME(R3DChangeVideoPlaneViewMode)(JNIEnv *env, jclass cls,
        jint viewMode)
{
}

JNIEXPORT jint JNICALL JNI_NAME(R3DGetRemoteHeight)(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(R3DGetRemotePitch)(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL JNI_NAME(R3DGetRemoteWidth)(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jboolean JNICALL JNI_NAME(R3DSetVideoPlaneRingColor)(JNIEnv *env, jclass cls,
        jstring userId, jfloat iR, jfloat iG, jfloat iB, jfloat iA, jfloat oR, jfloat oG,
        jfloat oB)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI_NAME(R3DSetVideoPlaneTransparency)(JNIEnv *env, jclass cls,
        jstring userId, jfloat alpha)
{
    return JNI_TRUE;
}

/* ---- RSE sound engine: no audio ---- */

JNIEXPORT void JNICALL JNI_NAME(RSEEnableAudioRecorder)(JNIEnv *env, jclass cls,
        jboolean isPauseEnabled)
{
}

JNIEXPORT void JNICALL JNI_NAME(RSEEnableAudioPlaying)(JNIEnv *env, jclass cls, jint id)
{
}

JNIEXPORT void JNICALL JNI_NAME(RSESetVolume)(JNIEnv *env, jclass cls, jfloat volume)
{
}

JNIEXPORT jfloat JNICALL JNI_NAME(RSEGetFpsAudioRemote)(JNIEnv *env, jclass cls)
{
    return 0.0f;
}
