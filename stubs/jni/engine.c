/*
 * Stand-in for the app's native engine and renderer, which is not rebuilt here. It implements every
 * native method of com.calvivel.nuts.androidframe under its JNI name, prints each call with its
 * arguments to stdout as "ENGINE Class.method arg=value ...", and returns plain values: false or 0,
 * except nutsRegisterProvider, which accepts the registration.
 */
#include <jni.h>
#include <stdio.h>

static void begin(const char *name)
{
    printf("ENGINE %s", name);
}

static void end(void)
{
    printf("\n");
    fflush(stdout);
}

static void string_arg(JNIEnv *env, const char *name, jstring value)
{
    if (value == NULL) {
        printf(" %s=null", name);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    printf(" %s=\"%s\"", name, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void bytes_arg(JNIEnv *env, const char *name, jbyteArray value)
{
    if (value == NULL) {
        printf(" %s=null", name);
        return;
    }
    jsize length = (*env)->GetArrayLength(env, value);
    jbyte buffer[16];
    jsize shown = length < 16 ? length : 16;
    (*env)->GetByteArrayRegion(env, value, 0, shown, buffer);
    printf(" %s=[%d bytes:", name, (int)length);
    for (jsize i = 0; i < shown; i++) {
        printf(" %02x", (unsigned char)buffer[i]);
    }
    printf("%s]", shown < length ? " ..." : "");
}

static void strings_arg(JNIEnv *env, const char *name, jobjectArray value)
{
    if (value == NULL) {
        printf(" %s=null", name);
        return;
    }
    jsize length = (*env)->GetArrayLength(env, value);
    printf(" %s=[", name);
    for (jsize i = 0; i < length; i++) {
        jstring item = (jstring)(*env)->GetObjectArrayElement(env, value, i);
        string_arg(env, "", item);
        (*env)->DeleteLocalRef(env, item);
    }
    printf(" ]");
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsActivityContainer_nutsActivityDeleted(JNIEnv *env, jclass clazz, jobject activity)
{
    begin("NutsActivityContainer.nutsActivityDeleted");
    printf(" activity=%s", activity ? "object" : "null");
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
    printf(" event=%d", (int)event);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsAndroidActivity_realdashChargingChanged(JNIEnv *env, jclass clazz, jint event)
{
    begin("NutsAndroidActivity.realdashChargingChanged");
    printf(" event=%d", (int)event);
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
    printf(" focus=%d", (int)focus);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsAndroidFrameView_nutsScreenStatusChanged(JNIEnv *env, jclass clazz, jint screenOn)
{
    begin("NutsAndroidFrameView.nutsScreenStatusChanged");
    printf(" screenOn=%d", (int)screenOn);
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
    printf(" isSaveOperation=%s", isSaveOperation ? "true" : "false");
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsKeyboard_nutsVKBClosed(JNIEnv *env, jclass clazz, jstring text, jlong sessionId)
{
    begin("NutsKeyboard.nutsVKBClosed");
    string_arg(env, "text", text);
    printf(" sessionId=%lld", (long long)sessionId);
    end();
}

JNIEXPORT jboolean JNICALL Java_com_calvivel_nuts_androidframe_NutsKeyboard_nutsChar(JNIEnv *env, jclass clazz, jint character)
{
    begin("NutsKeyboard.nutsChar");
    printf(" character=%d", (int)character);
    end();
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calvivel_nuts_androidframe_NutsKeyboard_nutsKeyDown(JNIEnv *env, jclass clazz, jint virtualKey, jint character)
{
    begin("NutsKeyboard.nutsKeyDown");
    printf(" virtualKey=%d", (int)virtualKey);
    printf(" character=%d", (int)character);
    end();
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_calvivel_nuts_androidframe_NutsKeyboard_nutsKeyUp(JNIEnv *env, jclass clazz, jint virtualKey, jint character)
{
    begin("NutsKeyboard.nutsKeyUp");
    printf(" virtualKey=%d", (int)virtualKey);
    printf(" character=%d", (int)character);
    end();
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsLocation_nutsLocationUpdate(JNIEnv *env, jclass clazz, jfloat speed, jdouble latitude, jdouble longitude, jdouble altitude, jlong timestamp)
{
    begin("NutsLocation.nutsLocationUpdate");
    printf(" speed=%f", (double)speed);
    printf(" latitude=%f", latitude);
    printf(" longitude=%f", longitude);
    printf(" altitude=%f", altitude);
    printf(" timestamp=%lld", (long long)timestamp);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsMusicTracker_nutsMusicTrackChanged(JNIEnv *env, jclass clazz, jstring artist, jstring albumart, jstring trackname, jint trackTimeMs)
{
    begin("NutsMusicTracker.nutsMusicTrackChanged");
    string_arg(env, "artist", artist);
    string_arg(env, "albumart", albumart);
    string_arg(env, "trackname", trackname);
    printf(" trackTimeMs=%d", (int)trackTimeMs);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsMusicTracker2_nutsMusicTrackAlbumArtUpdated(JNIEnv *env, jclass clazz, jint a, jint b, jbyteArray data)
{
    begin("NutsMusicTracker2.nutsMusicTrackAlbumArtUpdated");
    printf(" a=%d", (int)a);
    printf(" b=%d", (int)b);
    bytes_arg(env, "data", data);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsMusicTracker2_nutsMusicTrackPositionChanged(JNIEnv *env, jclass clazz, jlong durationMs)
{
    begin("NutsMusicTracker2.nutsMusicTrackPositionChanged");
    printf(" durationMs=%lld", (long long)durationMs);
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
    printf(" state=%d", (int)state);
    printf(" reason=%d", (int)reason);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsUsbManager_nutsAddUsbDevice(JNIEnv *env, jobject self, jstring name, jstring productName, jstring serialNumber, jint vid, jint pid, jint deviceType, jboolean hasPermission, jint fd)
{
    begin("NutsUsbManager.nutsAddUsbDevice");
    string_arg(env, "name", name);
    string_arg(env, "productName", productName);
    string_arg(env, "serialNumber", serialNumber);
    printf(" vid=%d", (int)vid);
    printf(" pid=%d", (int)pid);
    printf(" deviceType=%d", (int)deviceType);
    printf(" hasPermission=%s", hasPermission ? "true" : "false");
    printf(" fd=%d", (int)fd);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsUsbManager_nutsRemoveUsbDevice(JNIEnv *env, jobject self, jstring name, jstring productName, jstring serialNumber, jint vid, jint pid, jint deviceType)
{
    begin("NutsUsbManager.nutsRemoveUsbDevice");
    string_arg(env, "name", name);
    string_arg(env, "productName", productName);
    string_arg(env, "serialNumber", serialNumber);
    printf(" vid=%d", (int)vid);
    printf(" pid=%d", (int)pid);
    printf(" deviceType=%d", (int)deviceType);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsVideoPlayer_nutsVideoInit(JNIEnv *env, jclass clazz, jlong nativeUserData, jboolean ok)
{
    begin("NutsVideoPlayer.nutsVideoInit");
    printf(" nativeUserData=%lld", (long long)nativeUserData);
    printf(" ok=%s", ok ? "true" : "false");
    end();
}

JNIEXPORT jboolean JNICALL Java_com_calvivel_nuts_androidframe_NutsVideoPlayer_nutsVideoStopped(JNIEnv *env, jclass clazz, jlong nativeUserData)
{
    begin("NutsVideoPlayer.nutsVideoStopped");
    printf(" nativeUserData=%lld", (long long)nativeUserData);
    end();
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsVideoPlayer_nutsCaptureImageData(JNIEnv *env, jclass clazz, jlong nativeUserData, jbyteArray jpegData, jint count)
{
    begin("NutsVideoPlayer.nutsCaptureImageData");
    printf(" nativeUserData=%lld", (long long)nativeUserData);
    bytes_arg(env, "jpegData", jpegData);
    printf(" count=%d", (int)count);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_NutsVideoPlayer_nutsVideoRecordingStopped(JNIEnv *env, jclass clazz, jlong nativeUserData)
{
    begin("NutsVideoPlayer.nutsVideoRecordingStopped");
    printf(" nativeUserData=%lld", (long long)nativeUserData);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_RealDashSerialCommon_nutsSerialError(JNIEnv *env, jclass clazz, jlong userData, jstring errorMessage)
{
    begin("RealDashSerialCommon.nutsSerialError");
    printf(" userData=%lld", (long long)userData);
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
    printf(" dataLen=%d", (int)dataLen);
    printf(" userData=%lld", (long long)userData);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_RealDashSerialCommon_nutsSerialOpenImmediate(JNIEnv *env, jclass clazz, jlong userData, jint status)
{
    begin("RealDashSerialCommon.nutsSerialOpenImmediate");
    printf(" userData=%lld", (long long)userData);
    printf(" status=%d", (int)status);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_RealDashSerialCommon_nutsQueueBleData(JNIEnv *env, jclass clazz, jbyteArray data, jlong userData)
{
    begin("RealDashSerialCommon.nutsQueueBleData");
    bytes_arg(env, "data", data);
    printf(" userData=%lld", (long long)userData);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_RealDashSerialCommon_nutsCloseBleReceive(JNIEnv *env, jclass clazz, jlong userData)
{
    begin("RealDashSerialCommon.nutsCloseBleReceive");
    printf(" userData=%lld", (long long)userData);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_SpeechRecognition_nutsSpeechLog(JNIEnv *env, jclass clazz, jint mInstanceId, jstring s)
{
    begin("SpeechRecognition.nutsSpeechLog");
    printf(" mInstanceId=%d", (int)mInstanceId);
    string_arg(env, "s", s);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_SpeechRecognition_nutsSpeechInit(JNIEnv *env, jclass clazz, jint mInstanceId, jboolean isSupported)
{
    begin("SpeechRecognition.nutsSpeechInit");
    printf(" mInstanceId=%d", (int)mInstanceId);
    printf(" isSupported=%s", isSupported ? "true" : "false");
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_SpeechRecognition_nutsSpeechResult(JNIEnv *env, jclass clazz, jint mInstanceId, jboolean isPartial, jstring jsonResult)
{
    begin("SpeechRecognition.nutsSpeechResult");
    printf(" mInstanceId=%d", (int)mInstanceId);
    printf(" isPartial=%s", isPartial ? "true" : "false");
    string_arg(env, "jsonResult", jsonResult);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_SpeechRecognition_nutsSpeechRms(JNIEnv *env, jclass clazz, jint mInstanceId, jfloat rms)
{
    begin("SpeechRecognition.nutsSpeechRms");
    printf(" mInstanceId=%d", (int)mInstanceId);
    printf(" rms=%f", (double)rms);
    end();
}

JNIEXPORT void JNICALL Java_com_calvivel_nuts_androidframe_SpeechRecognition_nutsSpeechStatus(JNIEnv *env, jclass clazz, jint mInstanceId, jint mStatus)
{
    begin("SpeechRecognition.nutsSpeechStatus");
    printf(" mInstanceId=%d", (int)mInstanceId);
    printf(" mStatus=%d", (int)mStatus);
    end();
}

