/* Stand-in for a Cocos2d-x game's C++ side (libcocos2dgame): it logs each (callback, state) that Cocos2DRecorder.onStateChange gives it. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_cn_milalia_recorder_Cocos2DRecorder_onStateChange(JNIEnv *env,
		jobject recorder, jint callback, jint state) {
	char msg[64];
	snprintf(msg, sizeof msg, "onStateChange callback=%d state=%d", callback, state);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "Cocos2dxGame"),
			(*env)->NewStringUTF(env, msg));
}
