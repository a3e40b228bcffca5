/*
 * Stand-in for the app's native engine and renderer, which is not rebuilt here. It implements every
 * native method of com.calvivel.nuts.androidframe under its JNI name, prints each call with its
 * arguments as a line "ENGINE Class.method arg=value ..." to stdout (and appends it to the file
 * named by the environment variable NUTS_ENGINE_LOG, when set), and returns plain values: false or
 * 0, except nutsRegisterProvider, which accepts the registration.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <pthread.h>
#include <stdlib.h>

/* One call is printed at a time: begin takes the lock and end gives it back. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file;

static void emit(const char *format, ...)
{
    va_list args;
    va_start(args, format);
    vprintf(format, args);
    va_end(args);
    if (log_file != NULL) {
        va_start(args, format);
        vfprintf(log_file, format, args);
        va_end(args);
    }
}

static void begin(const char *name)
{
    pthread_mutex_lock(&lock);
    const char *log_path = getenv("NUTS_ENGINE_LOG");
    log_file = log_path != NULL ? fopen(log_path, "a") : NULL;
    emit("ENGINE %s", name);
}

static void end(void)
{
    emit("\n");
    fflush(stdout);
    if (log_file != NULL) {
        fclose(log_file);
        log_file = NULL;
    }
    pthread_mutex_unlock(&lock);
}

static void string_arg(JNIEnv *env, const char *name, jstring value)
{
    if (value == NULL) {
        emit(" %s=null", name);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    emit(" %s=\"%s\"", name, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void bytes_arg(JNIEnv *env, const char *name, jbyteArray value)
{
    if (value == NULL) {
        emit(" %s=null", name);
        return;
    }
    jsize length = (*env)->GetArrayLength(env, value);
    jbyte buffer[16];
    jsize shown = length < 16 ? length : 16;
    (*env)->GetByteArrayRegion(env, value, 0, shown, buffer);
    emit(" %s=[%d bytes:", name, (int)length);
    for (jsize i = 0; i < shown; i++) {
        emit(" %02x", (unsigned char)buffer[i]);
    }
    emit("%s]", shown < length ? " ..." : "");
}

static void strings_arg(JNIEnv *env, const char *name, jobjectArray value)
{
    if (value == NULL) {
        emit(" %s=null", name);
        return;
    }
    jsize length = (*env)->GetArrayLength(env, value);
    emit(" %s=[", name);
    for (jsize i = 0; i < length; i++) {
        jstring item = (jstring)(*env)->GetObjectArrayElement(env, value, i);
        string_arg(env, "", item);
        (*env)->DeleteLocalRef(env, item);
    }
    emit(" ]");
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsActivityContainer_nutsActivityDeleted(JNIEnv *env, jclass clazz, jobject activity)
{
    begin("NutsActivityContainer.nutsActivityDeleted");
    emit(" activity=%s", activity ? "object" : "null");
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsAndroidActivity_nutsShowMessage(JNIEnv *env, jclass clazz, jstring msg)
{
    begin("NutsAndroidActivity.nutsShowMessage");
    string_arg(env, "msg", msg);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsAndroidActivity_nutsNotification(JNIEnv *env, jclass clazz, jstring subject, jstring text, jstring titleIn)
{
    begin("NutsAndroidActivity.nutsNotification");
    string_arg(env, "subject", subject);
    string_arg(env, "text", text);
    string_arg(env, "titleIn", titleIn);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsAndroidActivity_realdashHeadsetChanged(JNIEnv *env, jclass clazz, jint event)
{
    begin("NutsAndroidActivity.realdashHeadsetChanged");
    emit(" event=%d", (int)event);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsAndroidActivity_realdashChargingChanged(JNIEnv *env, jclass clazz, jint event)
{
    begin("NutsAndroidActivity.realdashChargingChanged");
    emit(" event=%d", (int)event);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsAndroidFrameView_nutsPause(JNIEnv *env, jclass clazz)
{
    begin("NutsAndroidFrameView.nutsPause");
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsAndroidFrameView_nutsResume(JNIEnv *env, jclass clazz)
{
    begin("NutsAndroidFrameView.nutsResume");
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsAndroidFrameView_nutsFocusChanged(JNIEnv *env, jclass clazz, jint focus)
{
    begin("NutsAndroidFrameView.nutsFocusChanged");
    emit(" focus=%d", (int)focus);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsAndroidFrameView_nutsScreenStatusChanged(JNIEnv *env, jclass clazz, jint screenOn)
{
    begin("NutsAndroidFrameView.nutsScreenStatusChanged");
    emit(" screenOn=%d", (int)screenOn);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsBluetoothScanner_nutsBluetoothDeviceScanResults(JNIEnv *env, jclass clazz, jobjectArray data)
{
    begin("NutsBluetoothScanner.nutsBluetoothDeviceScanResults");
    strings_arg(env, "data", data);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsBluetoothScanner_nutsBluetoothDeviceScanStopped(JNIEnv *env, jclass clazz)
{
    begin("NutsBluetoothScanner.nutsBluetoothDeviceScanStopped");
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsFilePicker_nutsFileSelectPath(JNIEnv *env, jclass clazz, jstring path)
{
    begin("NutsFilePicker.nutsFileSelectPath");
    string_arg(env, "path", path);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsFilePicker_nutsFileSelectUri(JNIEnv *env, jclass clazz, jstring path, jboolean isSaveOperation)
{
    begin("NutsFilePicker.nutsFileSelectUri");
    string_arg(env, "path", path);
    emit(" isSaveOperation=%s", isSaveOperation ? "true" : "false");
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsKeyboard_nutsVKBClosed(JNIEnv *env, jclass clazz, jstring text, jlong sessionId)
{
    begin("NutsKeyboard.nutsVKBClosed");
    string_arg(env, "text", text);
    emit(" sessionId=%lld", (long long)sessionId);
    end();
}

JNIEXPORT jboolean JNICALL Java_com_calvivel_nuts_androidframe_NutsKeyboard_nutsChar(JNIEnv *env, jclass clazz, jint character)
{
    begin("NutsKeyboard.nutsChar");
    emit(" character=%d", (int)character);
    end();
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calvivel_nuts_androidframe_NutsKeyboard_nutsKeyDown(JNIEnv *env, jclass clazz, jint virtualKey, jint character)
{
    begin("NutsKeyboard.nutsKeyDown");
    emit(" virtualKey=%d", (int)virtualKey);
    emit(" character=%d", (int)character);
    end();
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calvivel_nuts_androidframe_NutsKeyboard_nutsKeyUp(JNIEnv *env, jclass clazz, jint virtualKey, jint character)
{
    begin("NutsKeyboard.nutsKeyUp");
    emit(" virtualKey=%d", (int)virtualKey);
    emit(" character=%d", (int)character);
    end();
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsLocation_nutsLocationUpdate(JNIEnv *env, jclass clazz, jfloat speed, jdouble latitude, jdouble longitude, jdouble altitude, jlong timestamp)
{
    begin("NutsLocation.nutsLocationUpdate");
    emit(" speed=%f", (double)speed);
    emit(" latitude=%f", latitude);
    emit(" longitude=%f", longitude);
    emit(" altitude=%f", altitude);
    emit(" timestamp=%lld", (long long)timestamp);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsMusicTracker_nutsMusicTrackChanged(JNIEnv *env, jclass clazz, jstring artist, jstring albumart, jstring trackname, jint trackTimeMs)
{
    begin("NutsMusicTracker.nutsMusicTrackChanged");
    string_arg(env, "artist", artist);
    string_arg(env, "albumart", albumart);
    string_arg(env, "trackname", trackname);
    emit(" trackTimeMs=%d", (int)trackTimeMs);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsMusicTracker2_nutsMusicTrackAlbumArtUpdated(JNIEnv *env, jclass clazz, jint a, jint b, jbyteArray data)
{
    begin("NutsMusicTracker2.nutsMusicTrackAlbumArtUpdated");
    emit(" a=%d", (int)a);
    emit(" b=%d", (int)b);
    bytes_arg(env, "data", data);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsMusicTracker2_nutsMusicTrackPositionChanged(JNIEnv *env, jclass clazz, jlong durationMs)
{
    begin("NutsMusicTracker2.nutsMusicTrackPositionChanged");
    emit(" durationMs=%lld", (long long)durationMs);
    end();
}

JNIEXPORT jboolean JNICALL Java_com_calvivel_nuts_androidframe_NutsNetworkManager_nutsRegisterProvider(JNIEnv *env, jclass clazz)
{
    begin("NutsNetworkManager.nutsRegisterProvider");
    end();
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsNetworkManager_nutsNetworkStateChanged(JNIEnv *env, jclass clazz, jint state, jint reason)
{
    begin("NutsNetworkManager.nutsNetworkStateChanged");
    emit(" state=%d", (int)state);
    emit(" reason=%d", (int)reason);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsUsbManager_nutsAddUsbDevice(JNIEnv *env, jobject self, jstring name, jstring productName, jstring serialNumber, jint vid, jint pid, jint deviceType, jboolean hasPermission, jint fd)
{
    begin("NutsUsbManager.nutsAddUsbDevice");
    string_arg(env, "name", name);
    string_arg(env, "productName", productName);
    string_arg(env, "serialNumber", serialNumber);
    emit(" vid=%d", (int)vid);
    emit(" pid=%d", (int)pid);
    emit(" deviceType=%d", (int)deviceType);
    emit(" hasPermission=%s", hasPermission ? "true" : "false");
    emit(" fd=%d", (int)fd);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsUsbManager_nutsRemoveUsbDevice(JNIEnv *env, jobject self, jstring name, jstring productName, jstring serialNumber, jint vid, jint pid, jint deviceType)
{
    begin("NutsUsbManager.nutsRemoveUsbDevice");
    string_arg(env, "name", name);
    string_arg(env, "productName", productName);
    string_arg(env, "serialNumber", serialNumber);
    emit(" vid=%d", (int)vid);
    emit(" pid=%d", (int)pid);
    emit(" deviceType=%d", (int)deviceType);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsVideoPlayer_nutsVideoInit(JNIEnv *env, jclass clazz, jlong nativeUserData, jboolean ok)
{
    begin("NutsVideoPlayer.nutsVideoInit");
    emit(" nativeUserData=%lld", (long long)nativeUserData);
    emit(" ok=%s", ok ? "true" : "false");
    end();
}

JNIEXPORT jboolean JNICALL Java_com_calvivel_nuts_androidframe_NutsVideoPlayer_nutsVideoStopped(JNIEnv *env, jclass clazz, jlong nativeUserData)
{
    begin("NutsVideoPlayer.nutsVideoStopped");
    emit(" nativeUserData=%lld", (long long)nativeUserData);
    end();
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsVideoPlayer_nutsCaptureImageData(JNIEnv *env, jclass clazz, jlong nativeUserData, jbyteArray jpegData, jint count)
{
    begin("NutsVideoPlayer.nutsCaptureImageData");
    emit(" nativeUserData=%lld", (long long)nativeUserData);
    bytes_arg(env, "jpegData", jpegData);
    emit(" count=%d", (int)count);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsVideoPlayer_nutsVideoRecordingStopped(JNIEnv *env, jclass clazz, jlong nativeUserData)
{
    begin("NutsVideoPlayer.nutsVideoRecordingStopped");
    emit(" nativeUserData=%lld", (long long)nativeUserData);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_RealDashSerialCommon_nutsSerialError(JNIEnv *env, jclass clazz, jlong userData, jstring errorMessage)
{
    begin("RealDashSerialCommon.nutsSerialError");
    emit(" userData=%lld", (long long)userData);
    string_arg(env, "errorMessage", errorMessage);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_RealDashSerialCommon_nutsSerialLog(JNIEnv *env, jclass clazz, jstring logMessage)
{
    begin("RealDashSerialCommon.nutsSerialLog");
    string_arg(env, "logMessage", logMessage);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_RealDashSerialCommon_nutsSerialDataImmediate(JNIEnv *env, jclass clazz, jbyteArray data, jint dataLen, jlong userData)
{
    begin("RealDashSerialCommon.nutsSerialDataImmediate");
    bytes_arg(env, "data", data);
    emit(" dataLen=%d", (int)dataLen);
    emit(" userData=%lld", (long long)userData);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_RealDashSerialCommon_nutsSerialOpenImmediate(JNIEnv *env, jclass clazz, jlong userData, jint status)
{
    begin("RealDashSerialCommon.nutsSerialOpenImmediate");
    emit(" userData=%lld", (long long)userData);
    emit(" status=%d", (int)status);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_RealDashSerialCommon_nutsQueueBleData(JNIEnv *env, jclass clazz, jbyteArray data, jlong userData)
{
    begin("RealDashSerialCommon.nutsQueueBleData");
    bytes_arg(env, "data", data);
    emit(" userData=%lld", (long long)userData);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_RealDashSerialCommon_nutsCloseBleReceive(JNIEnv *env, jclass clazz, jlong userData)
{
    begin("RealDashSerialCommon.nutsCloseBleReceive");
    emit(" userData=%lld", (long long)userData);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_SpeechRecognition_nutsSpeechLog(JNIEnv *env, jclass clazz, jint mInstanceId, jstring s)
{
    begin("SpeechRecognition.nutsSpeechLog");
    emit(" mInstanceId=%d", (int)mInstanceId);
    string_arg(env, "s", s);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_SpeechRecognition_nutsSpeechInit(JNIEnv *env, jclass clazz, jint mInstanceId, jboolean isSupported)
{
    begin("SpeechRecognition.nutsSpeechInit");
    emit(" mInstanceId=%d", (int)mInstanceId);
    emit(" isSupported=%s", isSupported ? "true" : "false");
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_SpeechRecognition_nutsSpeechResult(JNIEnv *env, jclass clazz, jint mInstanceId, jboolean isPartial, jstring jsonResult)
{
    begin("SpeechRecognition.nutsSpeechResult");
    emit(" mInstanceId=%d", (int)mInstanceId);
    emit(" isPartial=%s", isPartial ? "true" : "false");
    string_arg(env, "jsonResult", jsonResult);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_SpeechRecognition_nutsSpeechRms(JNIEnv *env, jclass clazz, jint mInstanceId, jfloat rms)
{
    begin("SpeechRecognition.nutsSpeechRms");
    emit(" mInstanceId=%d", (int)mInstanceId);
    emit(" rms=%f", (double)rms);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_SpeechRecognition_nutsSpeechStatus(JNIEnv *env, jclass clazz, jint mInstanceId, jint mStatus)
{
    begin("SpeechRecognition.nutsSpeechStatus");
    emit(" mInstanceId=%d", (int)mInstanceId);
    emit(" mStatus=%d", (int)mStatus);
    end();
}

