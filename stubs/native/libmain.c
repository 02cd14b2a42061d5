/*
 * Stand-in for the native emulator core (libmain.so), which cannot be had here.
 * It implements PEInterface's pe* natives and prints each call with the values it got, to
 * stderr and, when the environment variable PTSDK_CORE_LOG names a file, to that file too.
 * Built by the Maven build with gcc (target/native/libmain.so).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void core_log(const char *fmt, ...)
{
	va_list ap;
	const char *path = getenv("PTSDK_CORE_LOG");
	FILE *files[2] = { stderr, path ? fopen(path, "a") : NULL };
	for (int i = 0; i < 2; i++) {
		if (!files[i])
			continue;
		fputs("[core] ", files[i]);
		va_start(ap, fmt);
		vfprintf(files[i], fmt, ap);
		va_end(ap);
		fputc('\n', files[i]);
		fflush(files[i]);
	}
	if (files[1])
		fclose(files[1]);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peInjectKey(JNIEnv *env, jclass cls,
		jint deviceId, jint keyCode, jint action)
{
	core_log("peInjectKey device=%d key=%d action=%d", deviceId, keyCode, action);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peInjectMotion(JNIEnv *env, jclass cls,
		jint deviceId, jint source, jfloat x, jfloat y)
{
	core_log("peInjectMotion device=%d source=%d x=%.2f y=%.2f", deviceId, source, x, y);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peSetCoreId(JNIEnv *env, jclass cls, jint id)
{
	core_log("peSetCoreId id=%d", id);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peSetEmuType(JNIEnv *env, jclass cls, jint type)
{
	core_log("peSetEmuType type=%d", type);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peSetGamepadStat(JNIEnv *env, jclass cls,
		jintArray ids)
{
	jsize n = (*env)->GetArrayLength(env, ids);
	jint *v = (*env)->GetIntArrayElements(env, ids, NULL);
	char buf[512];
	int len = 0;
	for (jsize i = 0; i < n && len < (int)sizeof(buf) - 16; i++)
		len += snprintf(buf + len, sizeof(buf) - len, i ? ",%d" : "%d", v[i]);
	buf[len] = '\0';
	(*env)->ReleaseIntArrayElements(env, ids, v, JNI_ABORT);
	core_log("peSetGamepadStat ids=[%s]", buf);
}

JNIEXPORT void JNICALL Java_com_talsavia_ptsdk_emu_PEInterface_peSetRomFile(JNIEnv *env, jclass cls, jstring file)
{
	const char *s = (*env)->GetStringUTFChars(env, file, NULL);
	core_log("peSetRomFile file=%s", s);
	(*env)->ReleaseStringUTFChars(env, file, s);
}
