/*
 * Stand-in for the game engine (native library "main", not to be had here). It defines every native
 * method of the app, keeps a global reference to each object handed to it, and records each call it
 * receives (name and arguments) in order, printing each as one line on stdout; host.Engine reads
 * them. It computes nothing of the game: ConstText and Define keys come back as themselves,
 * WebViewSelectLink answers false, mainRend answers 60 frames a second, and audio capture reports
 * 44100 Hz, 2 channels of 2 bytes, with silence ready between start and stop.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char **calls;
static int call_count, call_cap;
static jobject objects[64];
static int object_count;
static int capturing;

/* Appends s to the growing buffer *buf. */
static void put(char **buf, size_t *len, const char *s, size_t n)
{
	*buf = realloc(*buf, *len + n + 1);
	memcpy(*buf + *len, s, n);
	*len += n;
	(*buf)[*len] = 0;
}

/*
 * Records name(args). sig has one letter an argument: I int, J long, Z boolean, F float, S String,
 * B byte[], H short[], O object.
 */
static void rec(JNIEnv *env, const char *name, const char *sig, ...)
{
	char *line = NULL, num[64];
	size_t len = 0;
	va_list ap;
	va_start(ap, sig);
	put(&line, &len, name, strlen(name));
	put(&line, &len, "(", 1);
	for (const char *c = sig; *c; c++) {
		if (c != sig) put(&line, &len, ", ", 2);
		switch (*c) {
		case 'I': case 'Z': snprintf(num, sizeof num, "%d", va_arg(ap, int)); put(&line, &len, num, strlen(num)); break;
		case 'J': snprintf(num, sizeof num, "%lld", (long long)va_arg(ap, jlong)); put(&line, &len, num, strlen(num)); break;
		case 'F': snprintf(num, sizeof num, "%g", va_arg(ap, double)); put(&line, &len, num, strlen(num)); break;
		case 'S': {
			jstring s = va_arg(ap, jstring);
			if (!s) { put(&line, &len, "null", 4); break; }
			const char *u = (*env)->GetStringUTFChars(env, s, NULL);
			put(&line, &len, u, strlen(u));
			(*env)->ReleaseStringUTFChars(env, s, u);
			break;
		}
		case 'B': {
			jbyteArray a = va_arg(ap, jbyteArray);
			if (!a) { put(&line, &len, "null", 4); break; }
			jsize n = (*env)->GetArrayLength(env, a);
			jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
			for (jsize i = 0; i < n; i++) {
				unsigned char ch = (unsigned char)b[i];
				if (ch >= 32 && ch < 127 && ch != '\\') put(&line, &len, (char *)&ch, 1);
				else { snprintf(num, sizeof num, "\\x%02x", ch); put(&line, &len, num, 4); }
			}
			(*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
			break;
		}
		case 'H': {
			jshortArray a = va_arg(ap, jshortArray);
			snprintf(num, sizeof num, "short[%d]", a ? (int)(*env)->GetArrayLength(env, a) : -1);
			put(&line, &len, num, strlen(num));
			break;
		}
		default: {
			jobject o = va_arg(ap, jobject);
			if (!o) { put(&line, &len, "null", 4); break; }
			jclass cls = (*env)->GetObjectClass(env, o);
			jclass clscls = (*env)->GetObjectClass(env, cls);
			jmethodID getName = (*env)->GetMethodID(env, clscls, "getName", "()Ljava/lang/String;");
			jstring cname = (*env)->CallObjectMethod(env, cls, getName);
			const char *u = (*env)->GetStringUTFChars(env, cname, NULL);
			put(&line, &len, u, strlen(u));
			(*env)->ReleaseStringUTFChars(env, cname, u);
		}
		}
	}
	va_end(ap);
	put(&line, &len, ")", 1);
	printf("engine: %s\n", line);
	fflush(stdout);
	pthread_mutex_lock(&lock);
	if (call_count == call_cap) {
		call_cap = call_cap ? call_cap * 2 : 256;
		calls = realloc(calls, call_cap * sizeof *calls);
	}
	calls[call_count++] = line;
	pthread_mutex_unlock(&lock);
}

static void keep(JNIEnv *env, jobject o)
{
	pthread_mutex_lock(&lock);
	if (object_count < 64) objects[object_count++] = (*env)->NewGlobalRef(env, o);
	pthread_mutex_unlock(&lock);
}

#define APP(cls, name) Java_jp_jalrito_ubimemo_##cls##_##name
#define E JNIEnv *env, jobject thiz
#define SET(cls, name) JNIEXPORT void JNICALL APP(cls, name)(E) { keep(env, thiz); rec(env, #name, ""); }
#define VOID0(cls, name) JNIEXPORT void JNICALL APP(cls, name)(E) { rec(env, #name, ""); }
#define TOUCH(cls) JNIEXPORT void JNICALL APP(cls, setTouch)(E, jint a, jint b, jint c) { rec(env, "setTouch", "III", a, b, c); }

/* Registration of the app's objects */
SET(ActivityGroupActivity, SetActivityJavaObject)
SET(SubViewActivity, SetViewActivityJavaObject)
SET(network_HTTPConnectActivity, SetNetworkJavaObject)
SET(sound_SoundActivity, SetSoundActivityJavaObject)
SET(PostActivity, SetPostJavaObject)
SET(purchase_PurchaseActivity, SetPurchaseGatewayJavaObject)
SET(purchase_UtilPurchaseActivity, SetUtilPurchaseJavaObject)

JNIEXPORT void JNICALL APP(MainActivity, SetMainJavaObject)(E, jobject assets, jobject sql)
{
	keep(env, assets);
	keep(env, sql);
	rec(env, "SetMainJavaObject", "OO", assets, sql);
}

/* Touches and keys */
TOUCH(ActivityGroupActivity)
TOUCH(SubViewActivity)
TOUCH(network_HTTPConnectActivity)
TOUCH(sound_SoundActivity)
VOID0(ActivityGroupActivity, SetMainTouchOn)

/* Texts and settings: the key itself, never a decoded text */
JNIEXPORT jstring JNICALL Java_jp_jalrito_ubimemo_ConstText_Gettext(JNIEnv *env, jclass cls, jstring key)
{
	rec(env, "Gettext", "S", key);
	return key;
}

JNIEXPORT jstring JNICALL Java_jp_jalrito_ubimemo_Define_Getdefinestr(JNIEnv *env, jclass cls, jstring key)
{
	rec(env, "Getdefinestr", "S", key);
	return key;
}

/* Rendering */
JNIEXPORT void JNICALL APP(GLRenderer, mainInit)(E, jint w, jint h, jstring zip)
{
	rec(env, "mainInit", "IIS", w, h, zip);
}

JNIEXPORT jfloat JNICALL APP(GLRenderer, mainRend)(E)
{
	rec(env, "mainRend", "");
	return 60.0f;
}

/* Audio capture */
#define CAPTURE_SAMPLES 441

JNIEXPORT jint JNICALL APP(MemoriesAudioSource, GetCriCaptureSampleRate)(E) { rec(env, "GetCriCaptureSampleRate", ""); return 44100; }
JNIEXPORT jint JNICALL APP(MemoriesAudioSource, GetCriCaptureNumChannels)(E) { rec(env, "GetCriCaptureNumChannels", ""); return 2; }
JNIEXPORT jint JNICALL APP(MemoriesAudioSource, GetCriCaptureNumBytesPerChannel)(E) { rec(env, "GetCriCaptureNumBytesPerChannel", ""); return 2; }
JNIEXPORT void JNICALL APP(MemoriesAudioSource, StartCriCapture)(E) { capturing = 1; rec(env, "StartCriCapture", ""); }
JNIEXPORT void JNICALL APP(MemoriesAudioSource, StopCriCapture)(E) { capturing = 0; rec(env, "StopCriCapture", ""); }
VOID0(MemoriesAudioSource, SkipCriCapture)

JNIEXPORT jint JNICALL APP(MemoriesAudioSource, GetCriNumAudioSamplesReady)(E)
{
	rec(env, "GetCriNumAudioSamplesReady", "");
	return capturing ? CAPTURE_SAMPLES : 0;
}

JNIEXPORT void JNICALL APP(MemoriesAudioSource, GetCriPlaySamples)(E, jshortArray out, jint channels, jint samples)
{
	jsize n = (*env)->GetArrayLength(env, out);
	jshort *s = (*env)->GetShortArrayElements(env, out, NULL);
	memset(s, 0, n * sizeof *s);
	(*env)->ReleaseShortArrayElements(env, out, s, 0);
	rec(env, "GetCriPlaySamples", "HII", out, channels, samples);
}

/* Web views and text boxes */
JNIEXPORT void JNICALL APP(SubViewActivity, TextViewEdit)(E, jint id, jstring text, jboolean edit)
{
	rec(env, "TextViewEdit", "ISZ", id, text, (int)edit);
}

VOID0(SubViewActivity, OnWebViewCancel)
VOID0(SubViewActivity, LobiReturn)

JNIEXPORT jboolean JNICALL APP(SubViewActivity, WebViewSelectLink)(E, jstring url, jboolean action)
{
	rec(env, "WebViewSelectLink", "SZ", url, (int)action);
	return JNI_FALSE;
}

/* HTTP and downloads */
JNIEXPORT void JNICALL APP(network_HTTPConnectActivity, GetRequestEnd)(E, jint type, jstring response, jint id, jint status, jbyteArray data, jint size)
{
	rec(env, "GetRequestEnd", "ISIIBI", type, response, id, status, data, size);
}

JNIEXPORT void JNICALL APP(network_HTTPConnectActivity, PostRequestEnd)(E, jint type, jstring response, jint id, jint status, jbyteArray data, jint size)
{
	rec(env, "PostRequestEnd", "ISIIBI", type, response, id, status, data, size);
}

JNIEXPORT void JNICALL APP(network_DownloadService, FileReciveError)(E, jint id, jint type)
{
	rec(env, "FileReciveError", "II", id, type);
}

JNIEXPORT void JNICALL APP(network_DownloadProgressBroadcastReceiver, FileReciveProgress)(E, jint percent, jint total, jint size, jint id, jint read)
{
	rec(env, "FileReciveProgress", "IIIII", percent, total, size, id, read);
}

JNIEXPORT void JNICALL APP(network_DownloadProgressBroadcastReceiver, FileReciveComplete)(E, jint id)
{
	rec(env, "FileReciveComplete", "I", id);
}

/* Sound */
VOID0(sound_SoundActivity, PlayMovieEnd)

/* Posts and Facebook */
JNIEXPORT void JNICALL APP(PostActivity, AddDevice)(E, jstring os, jstring hardware)
{
	rec(env, "AddDevice", "SS", os, hardware);
}

JNIEXPORT void JNICALL APP(PostActivity, AddLanguage)(E, jstring id, jstring name)
{
	rec(env, "AddLanguage", "SS", id, name);
}

JNIEXPORT void JNICALL APP(PostActivity, SetFacebookData)(E, jstring relationship, jstring gender, jlong min, jlong max)
{
	rec(env, "SetFacebookData", "SSJJ", relationship, gender, min, max);
}

VOID0(PostActivity, PostFacebookData)

/* Purchases */
VOID0(purchase_PurchaseActivity, initializeInventryData)
VOID0(purchase_PurchaseActivity, getInventryEnd)
VOID0(purchase_PurchaseActivity, checkReceiptEnd)
VOID0(purchase_PurchaseActivity, purchaseCancel)
VOID0(purchase_PurchaseActivity, purchaseOwnedError)
VOID0(purchase_PurchaseActivity, purchaseError)
VOID0(purchase_PurchaseActivity, fetchProductsFromGameserver)
VOID0(purchase_UtilPurchaseActivity, checkUtilRemainReceiptEnd)

JNIEXPORT void JNICALL APP(purchase_PurchaseActivity, addInventryData)(E, jint id, jint num, jint price, jstring description, jstring name, jboolean special, jint count, jboolean last, jstring priceName)
{
	rec(env, "addInventryData", "IIISSZIZS", id, num, price, description, name, (int)special, count, (int)last, priceName);
}

#define RECEIPT(cls, name) JNIEXPORT void JNICALL APP(cls, name)(E, jstring receipt, jstring order, jstring price, jstring signature) \
	{ rec(env, #name, "SSSS", receipt, order, price, signature); }
RECEIPT(purchase_PurchaseActivity, sendReceiptToGameserver)
RECEIPT(purchase_PurchaseActivity, sendRemainReceiptToGameserver)
RECEIPT(purchase_UtilPurchaseActivity, sendRemainReceiptToGameserver)

/* host.Engine: the recorded calls, for the host and the tests */
JNIEXPORT jobjectArray JNICALL Java_host_Engine_calls(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	jobjectArray out = (*env)->NewObjectArray(env, call_count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < call_count; i++) (*env)->SetObjectArrayElement(env, out, i, (*env)->NewStringUTF(env, calls[i]));
	pthread_mutex_unlock(&lock);
	return out;
}

JNIEXPORT void JNICALL Java_host_Engine_clear(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	for (int i = 0; i < call_count; i++) free(calls[i]);
	call_count = 0;
	pthread_mutex_unlock(&lock);
}
