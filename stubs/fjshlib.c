/*
 * Stand-in for the native OTA library fjshlib (libfjshlib.so), which is outside code that can't be had.
 * It is a plain stand-in, not the real upgrade engine: it keeps the devices it is given and the progress of
 * each upgrade, and reports progress and the end through the Java object's FarCallbackFn.
 * The ready firmware version for an OTA type comes from the environment: FJSHLIB_READY_VERSION_<type>
 * (e.g. FJSHLIB_READY_VERSION_1), else FJSHLIB_READY_VERSION, else 0 (no upgrade ready).
 * Callback codes: what 1 = progress (arg2 = percent), what 2 = end (arg2 = 1 success, 0 failure).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEVICES 64

static struct {
	char user[64];
	char dev[64];
	float progress;
} devices[MAX_DEVICES];
static int device_count = 0;

static int find_device(const char *dev)
{
	for (int i = 0; i < device_count; i++)
		if (strcmp(devices[i].dev, dev) == 0)
			return i;
	return -1;
}

static void callback(JNIEnv *env, jobject self, jstring dev, int what, int arg2)
{
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID mid = (*env)->GetMethodID(env, cls, "FarCallbackFn", "(Ljava/lang/String;ILjava/lang/Object;I)V");
	if (mid != NULL)
		(*env)->CallVoidMethod(env, self, mid, dev, what, NULL, arg2);
}

JNIEXPORT void JNICALL Java_com_rensabex_Fjshlib_AddUserDevice(JNIEnv *env, jobject self, jstring user, jstring devList)
{
	const char *u = (*env)->GetStringUTFChars(env, user, NULL);
	const char *d = (*env)->GetStringUTFChars(env, devList, NULL);
	int i = find_device(d);
	if (i < 0 && device_count < MAX_DEVICES)
		i = device_count++;
	if (i >= 0) {
		snprintf(devices[i].user, sizeof devices[i].user, "%s", u);
		snprintf(devices[i].dev, sizeof devices[i].dev, "%s", d);
		devices[i].progress = 0;
	}
	(*env)->ReleaseStringUTFChars(env, user, u);
	(*env)->ReleaseStringUTFChars(env, devList, d);
}

JNIEXPORT jint JNICALL Java_com_rensabex_Fjshlib_OtaDevice(JNIEnv *env, jobject self, jstring devUuid, jint port, jint otaType)
{
	const char *d = (*env)->GetStringUTFChars(env, devUuid, NULL);
	int i = find_device(d);
	(*env)->ReleaseStringUTFChars(env, devUuid, d);
	if (i < 0) {
		callback(env, self, devUuid, 2, 0);
		return -1;
	}
	for (int p = 25; p <= 100; p += 25) {
		devices[i].progress = p;
		callback(env, self, devUuid, 1, p);
	}
	callback(env, self, devUuid, 2, 1);
	return 1;
}

JNIEXPORT jlong JNICALL Java_com_rensabex_Fjshlib_OtaGetReadyVersion(JNIEnv *env, jobject self, jint otaType)
{
	char name[64];
	snprintf(name, sizeof name, "FJSHLIB_READY_VERSION_%d", otaType);
	const char *v = getenv(name);
	if (v == NULL)
		v = getenv("FJSHLIB_READY_VERSION");
	return v == NULL ? 0 : strtoll(v, NULL, 0);
}

JNIEXPORT jfloat JNICALL Java_com_rensabex_Fjshlib_OtaGetProgress(JNIEnv *env, jobject self, jstring devUuid)
{
	const char *d = (*env)->GetStringUTFChars(env, devUuid, NULL);
	int i = find_device(d);
	(*env)->ReleaseStringUTFChars(env, devUuid, d);
	return i < 0 ? 0 : devices[i].progress;
}
