/*
 * Stand-in for Titanium, the host program, which is not part of these sources: a plain replacement
 * for the binding glue Titanium generates for a module's native library. That glue registers the
 * module's proxies with the script engine; here there is no script engine, so it registers
 * nothing. It only implements the three nativeBootstrap() methods of ti.imsdk.AndimsdkBootstrap,
 * ti.andrecoder.AndrecoderBootstrap and ti.extaudiorecorder.AndrecoderBootstrap, each of which
 * just returns.
 *
 * JNI_OnLoad binds them to their classes explicitly, because a library found by name serves only
 * classes of the class loader that called System.load, and a host such as jshell calls it from a
 * loader of its own, a child of the one holding the module's classes.
 */
#include <jni.h>

static void nativeBootstrap(JNIEnv *env, jobject self)
{
	(void) env;
	(void) self;
}

JNIEXPORT void JNICALL Java_ti_imsdk_AndimsdkBootstrap_nativeBootstrap(JNIEnv *env, jobject self)
{
	nativeBootstrap(env, self);
}

JNIEXPORT void JNICALL Java_ti_andrecoder_AndrecoderBootstrap_nativeBootstrap(JNIEnv *env, jobject self)
{
	nativeBootstrap(env, self);
}

JNIEXPORT void JNICALL Java_ti_extaudiorecorder_AndrecoderBootstrap_nativeBootstrap(JNIEnv *env, jobject self)
{
	nativeBootstrap(env, self);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	static const char *classes[] = {
		"ti/imsdk/AndimsdkBootstrap",
		"ti/andrecoder/AndrecoderBootstrap",
		"ti/extaudiorecorder/AndrecoderBootstrap",
	};
	JNINativeMethod method = { "nativeBootstrap", "()V", (void *) nativeBootstrap };
	JNIEnv *env;
	(void) reserved;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
		return JNI_ERR;
	}
	for (unsigned i = 0; i < sizeof classes / sizeof classes[0]; i++) {
		/* FindClass here uses the loader that called System.load; a class it can't see is skipped */
		jclass c = (*env)->FindClass(env, classes[i]);
		if (c == NULL) {
			(*env)->ExceptionClear(env);
			continue;
		}
		if ((*env)->RegisterNatives(env, c, &method, 1) != 0) {
			(*env)->ExceptionClear(env);
		}
		(*env)->DeleteLocalRef(env, c);
	}
	return JNI_VERSION_1_6;
}
