/*
 * Stand-in for the native engine libhyperjgx, which is not part of this project.
 * It implements every native method that the Java files declare, prints one line per call on
 * System.out (prefix "hyperjgx: "), counts frames, fills audio buffers with a plain square-wave
 * tone, and calls nothing in the app.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static int frames = 0;
static int phase = 0;

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[1024];
	va_list ap;
	int n = snprintf(line, sizeof(line), "hyperjgx: ");
	va_start(ap, fmt);
	vsnprintf(line + n, sizeof(line) - n, fmt, ap);
	va_end(ap);
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, sys,
		(*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static const char *chars(JNIEnv *env, jstring s)
{
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c)
{
	if (s) (*env)->ReleaseStringUTFChars(env, s, c);
}

#define APP(name) JNICALL Java_com_zennobex_android_galaxy_HyperApp_##name

JNIEXPORT void APP(nativeInit)(JNIEnv *env, jclass c, jint w, jint h, jint o)
{
	frames = 0;
	say(env, "init %dx%d orientation=%d", w, h, o);
}

JNIEXPORT void APP(nativeAddProperty)(JNIEnv *env, jclass c, jstring name, jstring value)
{
	const char *n = chars(env, name), *v = chars(env, value);
	say(env, "property %s=%s", n ? n : "(null)", v ? v : "(null)");
	release(env, name, n);
	release(env, value, v);
}

JNIEXPORT void APP(nativeFree)(JNIEnv *env, jclass c)
{
	say(env, "free frames=%d", frames);
}

JNIEXPORT void APP(nativeUpdate)(JNIEnv *env, jclass c)
{
}

JNIEXPORT void APP(nativeDraw)(JNIEnv *env, jclass c)
{
	frames++;
}

JNIEXPORT void APP(nativeKeyEvent)(JNIEnv *env, jclass c, jint type, jint value)
{
	say(env, "key type=%d value=%d", type, value);
}

JNIEXPORT void APP(nativePenEvent)(JNIEnv *env, jclass c, jint id, jint type, jint x, jint y, jint size)
{
	say(env, "pen id=%d type=%d x=%d y=%d size=%d", id, type, x, y, size);
}

JNIEXPORT void APP(nativeAccEvent)(JNIEnv *env, jclass c, jdouble x, jdouble y, jdouble z)
{
	say(env, "acc x=%.2f y=%.2f z=%.2f", x, y, z);
}

JNIEXPORT void APP(nativeOnSizeChanged)(JNIEnv *env, jclass c, jint w, jint h)
{
	say(env, "size %dx%d", w, h);
}

JNIEXPORT void APP(nativeAppBack)(JNIEnv *env, jclass c)
{
	say(env, "back");
}

JNIEXPORT void APP(nativeOnResume)(JNIEnv *env, jclass c)
{
	say(env, "resume");
}

JNIEXPORT void APP(nativeOnPause)(JNIEnv *env, jclass c)
{
	say(env, "pause");
}

JNIEXPORT void APP(nativeOnLineInput)(JNIEnv *env, jclass c, jint code, jstring text)
{
	const char *t = chars(env, text);
	say(env, "lineinput code=%d text=%s", code, t ? t : "(null)");
	release(env, text, t);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_galaxy_JNIAudio_nativeCopyBuffer(JNIEnv *env, jclass c, jbyteArray buf)
{
	jsize n = (*env)->GetArrayLength(env, buf);
	jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
	for (jsize i = 0; i + 1 < n; i += 2, phase++) {
		short s = (phase / 20) % 2 ? 4000 : -4000;
		b[i] = s & 0xff;
		b[i + 1] = (s >> 8) & 0xff;
	}
	(*env)->ReleaseByteArrayElements(env, buf, b, 0);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_galaxy_JNIDataChannel_nativeOnRecvData(JNIEnv *env, jobject o, jint cobj, jbyteArray data, jint len)
{
	say(env, "recv cobj=%d bytes=%d", cobj, len);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_galaxy_JNIDataChannel_nativeOnStateChange(JNIEnv *env, jobject o, jint cobj, jint state)
{
	say(env, "state cobj=%d state=%d", cobj, state);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_galaxy_JNIFileLoader_nativeOnFileDone(JNIEnv *env, jclass c, jint cobj, jbyteArray data, jstring ctype)
{
	const char *t = chars(env, ctype);
	say(env, "filedone cobj=%d bytes=%d type=%s", cobj, data ? (*env)->GetArrayLength(env, data) : 0, t ? t : "(null)");
	release(env, ctype, t);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_galaxy_JNIFileLoader_nativeOnFileError(JNIEnv *env, jclass c, jint cobj)
{
	say(env, "fileerror cobj=%d", cobj);
}
