/*
 * Stand-in for the native OTA library fjshlib (libfjshlib.so), which is outside code that can't be had.
 * It is a plain stand-in, not the real upgrade engine: it keeps the devices it is given and the progress of
 * each upgrade, and reports progress and the end through the Java object's FarCallbackFn.
 * The ready firmware version for an OTA type comes from the environment: FJSHLIB_READY_VERSION_<type>
 * (e.g. FJSHLIB_READY_VERSION_1), else FJSHLIB_READY_VERSION, else 0 (no upgrade ready). It is written in the
 * layout the app compares (MainApplication.toByteArray): one byte per part, its hex digits being the part's
 * decimal digits, so 0x01021003 is 1.2.10.3 (OTA type 1).
 * AddUserDevice(user, devList): the app gives the socket's ID (16 hex digits) and its IP address.
 * OtaDevice(uuid, port, otaType): the app gives the IP address, 10000 and the OTA type.
 * The upgrade itself (a stand-in choice; the real library's exchange is unknown): connect to the socket at
 * uuid:port, send one LAN envelope (BB 00 06 00 00 00 LL 00 <FE frame> 00 00) whose FE frame is laid out like
 * the switch command, order ' ' with [15..22] the socket's ID and [31..35] = 02 + the new version as the
 * socket's 4 numbers; the socket takes the version and answers 0x90 with [27]=02, [28..31] its version now.
 * Callbacks: what 1 = progress (arg1 = byte[1] percent), what 2 = end (arg1 = byte[1]: 1 success, 0 failure);
 * arg2 = the length of arg1.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/time.h>

#define MAX_DEVICES 64

static struct {
	char user[64];
	char dev[64];
	float progress;
} devices[MAX_DEVICES];
static int device_count = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int find_device(const char *dev)
{
	for (int i = 0; i < device_count; i++)
		if (strcmp(devices[i].dev, dev) == 0)
			return i;
	return -1;
}

static void copy_string(JNIEnv *env, jstring s, char *out, size_t size)
{
	out[0] = 0;
	if (s == NULL)
		return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void callback(JNIEnv *env, jobject self, jstring dev, int what, int value)
{
	jbyte b = (jbyte) value;
	jbyteArray data = (*env)->NewByteArray(env, 1);
	(*env)->SetByteArrayRegion(env, data, 0, 1, &b);
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID mid = (*env)->GetMethodID(env, cls, "FarCallbackFn", "(Ljava/lang/String;ILjava/lang/Object;I)V");
	if (mid != NULL)
		(*env)->CallVoidMethod(env, self, mid, dev, what, data, 1);
}

static void progress(JNIEnv *env, jobject self, jstring dev, int i, int percent)
{
	pthread_mutex_lock(&lock);
	devices[i].progress = percent;
	pthread_mutex_unlock(&lock);
	callback(env, self, dev, 1, percent);
}

static jlong ready_version(int otaType)
{
	char name[64];
	snprintf(name, sizeof name, "FJSHLIB_READY_VERSION_%d", otaType);
	const char *v = getenv(name);
	if (v == NULL)
		v = getenv("FJSHLIB_READY_VERSION");
	return v == NULL ? 0 : strtoll(v, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_rensabex_Fjshlib_AddUserDevice(JNIEnv *env, jobject self, jstring user, jstring devList)
{
	char u[64], d[64];
	copy_string(env, user, u, sizeof u);
	copy_string(env, devList, d, sizeof d);
	pthread_mutex_lock(&lock);
	int i = find_device(d);
	if (i < 0 && device_count < MAX_DEVICES)
		i = device_count++;
	if (i >= 0) {
		snprintf(devices[i].user, sizeof devices[i].user, "%s", u);
		snprintf(devices[i].dev, sizeof devices[i].dev, "%s", d);
		devices[i].progress = 0;
	}
	pthread_mutex_unlock(&lock);
}

/* Sends the new version to the socket and returns 1 when it answers with that version, else 0. */
static int send_version(JNIEnv *env, jobject self, jstring devUuid, int i, const char *ip, int port, const unsigned char version[4])
{
	unsigned char msg[51] = { 0xBB, 0x00, 0x06, 0, 0, 0, 41, 0 }, reply[512];
	unsigned char *fe = msg + 8;
	char id[64];
	pthread_mutex_lock(&lock);
	snprintf(id, sizeof id, "%s", devices[i].user);
	pthread_mutex_unlock(&lock);
	memcpy(fe, "\xFE\xFE\xFE\x69", 4);
	fe[4] = 34;
	fe[6] = ' ';
	for (int k = 0; k < 8 && id[2 * k] && id[2 * k + 1]; k++) {
		char hex[3] = { id[2 * k], id[2 * k + 1], 0 };
		fe[15 + k] = (unsigned char) strtol(hex, NULL, 16);
	}
	fe[31] = 0x02;
	memcpy(fe + 32, version, 4);
	fe[40] = 0x16;

	struct sockaddr_in addr = { 0 };
	addr.sin_family = AF_INET;
	addr.sin_port = htons(port);
	if (inet_pton(AF_INET, ip, &addr.sin_addr) != 1)
		return 0;
	int s = socket(AF_INET, SOCK_STREAM, 0);
	struct timeval tv = { 5, 0 };
	setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
	setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
	int ok = 0;
	if (connect(s, (struct sockaddr *) &addr, sizeof addr) == 0) {
		progress(env, self, devUuid, i, 25);
		if (write(s, msg, sizeof msg) == (ssize_t) sizeof msg) {
			progress(env, self, devUuid, i, 50);
			ssize_t n = read(s, reply, sizeof reply);
			for (ssize_t p = 0; p + 32 <= n && !ok; p++)
				ok = memcmp(reply + p, "\xFE\xFE\xFE\x69", 4) == 0 && reply[p + 6] == 0x90 && reply[p + 27] == 0x02
						&& memcmp(reply + p + 28, version, 4) == 0;
			if (ok)
				progress(env, self, devUuid, i, 75);
		}
	}
	close(s);
	return ok;
}

JNIEXPORT jint JNICALL Java_com_rensabex_Fjshlib_OtaDevice(JNIEnv *env, jobject self, jstring devUuid, jint port, jint otaType)
{
	char d[64];
	copy_string(env, devUuid, d, sizeof d);
	pthread_mutex_lock(&lock);
	int i = find_device(d);
	if (i >= 0)
		devices[i].progress = 0;
	pthread_mutex_unlock(&lock);
	jlong ready = ready_version(otaType);
	unsigned char version[4];
	for (int k = 0; k < 4; k++) {
		int b = (ready >> (8 * (3 - k))) & 0xFF;
		version[k] = (unsigned char) ((b >> 4) * 10 + (b & 0x0F));
	}
	if (i < 0 || ready == 0 || !send_version(env, self, devUuid, i, d, port, version)) {
		callback(env, self, devUuid, 2, 0);
		return -1;
	}
	progress(env, self, devUuid, i, 100);
	callback(env, self, devUuid, 2, 1);
	return 1;
}

JNIEXPORT jlong JNICALL Java_com_rensabex_Fjshlib_OtaGetReadyVersion(JNIEnv *env, jobject self, jint otaType)
{
	return ready_version(otaType);
}

JNIEXPORT jfloat JNICALL Java_com_rensabex_Fjshlib_OtaGetProgress(JNIEnv *env, jobject self, jstring devUuid)
{
	char d[64];
	copy_string(env, devUuid, d, sizeof d);
	pthread_mutex_lock(&lock);
	int i = find_device(d);
	float p = i < 0 ? 0 : devices[i].progress;
	pthread_mutex_unlock(&lock);
	return p;
}
