/*
 * libMQ: the native side of info.emm.messenger.VYService, over libmosquitto.
 * One client per process: the natives may be called on different VYService objects (init,
 * disconnect and mqdestroy run on a second one made with new), so the state is global. Callbacks
 * go to the VYService that called mqnew, from libmosquitto's network thread.
 */
#include <jni.h>
#include <mosquitto.h>
#include <stdlib.h>
#include <string.h>

static JavaVM *jvm;
static struct mosquitto *mosq;
static jobject service;
static jmethodID onConnectId, onDisConnectId, onMessageId, onPublishId, onLogId;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
	jvm = vm;
	return JNI_VERSION_1_6;
}

/* A Java char[] as a new UTF-8 C string; free() it. */
static char *utf8(JNIEnv *env, jcharArray chars) {
	jsize len = (*env)->GetArrayLength(env, chars);
	jchar *elems = (*env)->GetCharArrayElements(env, chars, NULL);
	jstring s = (*env)->NewString(env, elems, len);
	(*env)->ReleaseCharArrayElements(env, chars, elems, JNI_ABORT);
	const char *u = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	(*env)->DeleteLocalRef(env, s);
	return copy;
}

/* The JNIEnv of this thread, attaching it when it is libmosquitto's; *attached says to detach. */
static JNIEnv *env_for_callback(int *attached) {
	JNIEnv *env = NULL;
	*attached = 0;
	if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED) {
		(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
		*attached = 1;
	}
	return env;
}

static void done_callback(JNIEnv *env, int attached) {
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	if (attached) {
		(*jvm)->DetachCurrentThread(jvm);
	}
}

static void call_int(jmethodID method, int value) {
	int attached;
	JNIEnv *env = env_for_callback(&attached);
	if (service) {
		(*env)->CallVoidMethod(env, service, method, (jint)value);
	}
	done_callback(env, attached);
}

static void on_connect(struct mosquitto *m, void *obj, int rc) {
	call_int(onConnectId, rc);
}

static void on_disconnect(struct mosquitto *m, void *obj, int rc) {
	call_int(onDisConnectId, rc);
}

static void on_publish(struct mosquitto *m, void *obj, int mid) {
	call_int(onPublishId, mid);
}

static void on_message(struct mosquitto *m, void *obj, const struct mosquitto_message *msg) {
	int attached;
	JNIEnv *env = env_for_callback(&attached);
	if (service) {
		jstring topic = (*env)->NewStringUTF(env, msg->topic);
		jbyteArray payload = (*env)->NewByteArray(env, msg->payloadlen);
		(*env)->SetByteArrayRegion(env, payload, 0, msg->payloadlen, (const jbyte *)msg->payload);
		(*env)->CallVoidMethod(env, service, onMessageId, topic, payload, (jint)msg->payloadlen);
		(*env)->DeleteLocalRef(env, topic);
		(*env)->DeleteLocalRef(env, payload);
	}
	done_callback(env, attached);
}

static void on_log(struct mosquitto *m, void *obj, int level, const char *text) {
	int attached;
	JNIEnv *env = env_for_callback(&attached);
	if (service) {
		jstring s = (*env)->NewStringUTF(env, text);
		(*env)->CallVoidMethod(env, service, onLogId, (jint)level, s);
		(*env)->DeleteLocalRef(env, s);
	}
	done_callback(env, attached);
}

JNIEXPORT jint JNICALL Java_info_emm_messenger_VYService_init(JNIEnv *env, jobject self) {
	return mosquitto_lib_init();
}

JNIEXPORT jint JNICALL Java_info_emm_messenger_VYService_cleanup(JNIEnv *env, jobject self) {
	return mosquitto_lib_cleanup();
}

JNIEXPORT void JNICALL Java_info_emm_messenger_VYService_mqdestroy(JNIEnv *env, jobject self) {
	if (mosq) {
		mosquitto_loop_stop(mosq, false);
		mosquitto_destroy(mosq);
		mosq = NULL;
	}
	if (service) {
		(*env)->DeleteGlobalRef(env, service);
		service = NULL;
	}
}

JNIEXPORT jint JNICALL Java_info_emm_messenger_VYService_mqnew(JNIEnv *env, jobject self, jcharArray clientId, jboolean cleanSession) {
	Java_info_emm_messenger_VYService_mqdestroy(env, self);
	char *id = utf8(env, clientId);
	mosq = mosquitto_new(id, cleanSession, NULL);
	free(id);
	if (!mosq) {
		return -1;
	}
	service = (*env)->NewGlobalRef(env, self);
	jclass cls = (*env)->GetObjectClass(env, service);
	onConnectId = (*env)->GetMethodID(env, cls, "onConnect", "(I)V");
	onDisConnectId = (*env)->GetMethodID(env, cls, "onDisConnect", "(I)V");
	onMessageId = (*env)->GetMethodID(env, cls, "onMessageArrival", "(Ljava/lang/String;[BI)V");
	onPublishId = (*env)->GetMethodID(env, cls, "onPublish", "(I)V");
	onLogId = (*env)->GetMethodID(env, cls, "onLog", "(ILjava/lang/String;)V");
	mosquitto_connect_callback_set(mosq, on_connect);
	mosquitto_disconnect_callback_set(mosq, on_disconnect);
	mosquitto_message_callback_set(mosq, on_message);
	mosquitto_publish_callback_set(mosq, on_publish);
	mosquitto_log_callback_set(mosq, on_log);
	return 0;
}

JNIEXPORT jint JNICALL Java_info_emm_messenger_VYService_setnp(JNIEnv *env, jobject self, jcharArray name, jcharArray passwd) {
	if (!mosq) {
		return MOSQ_ERR_INVAL;
	}
	char *n = utf8(env, name), *p = utf8(env, passwd);
	int rc = mosquitto_username_pw_set(mosq, n, p);
	free(n);
	free(p);
	return rc;
}

/* Connects and starts the client's network thread, which also reconnects after a drop. */
JNIEXPORT jint JNICALL Java_info_emm_messenger_VYService_connect(JNIEnv *env, jobject self, jcharArray address, jint port, jint keepAlive) {
	if (!mosq) {
		return MOSQ_ERR_INVAL;
	}
	char *host = utf8(env, address);
	int rc = mosquitto_connect_async(mosq, host, port, keepAlive);
	free(host);
	mosquitto_loop_start(mosq);
	return rc;
}

/* One pass of the network loop's housekeeping: sends the keep-alive ping when it is due. */
JNIEXPORT jint JNICALL Java_info_emm_messenger_VYService_mqloop(JNIEnv *env, jobject self, jint timeout, jint unused) {
	return mosq ? mosquitto_loop_misc(mosq) : MOSQ_ERR_INVAL;
}

JNIEXPORT jint JNICALL Java_info_emm_messenger_VYService_disconnect(JNIEnv *env, jobject self) {
	return mosq ? mosquitto_disconnect(mosq) : MOSQ_ERR_INVAL;
}

JNIEXPORT jint JNICALL Java_info_emm_messenger_VYService_reconnect(JNIEnv *env, jobject self) {
	return mosq ? mosquitto_reconnect_async(mosq) : MOSQ_ERR_INVAL;
}

/* Returns the message id (> 0) that onPublish reports once the server has it, or -error. */
JNIEXPORT jint JNICALL Java_info_emm_messenger_VYService_publish(JNIEnv *env, jobject self, jcharArray topic, jint payloadlen, jbyteArray payload, jint qos, jboolean retained) {
	if (!mosq) {
		return -MOSQ_ERR_INVAL;
	}
	char *t = utf8(env, topic);
	jbyte *bytes = (*env)->GetByteArrayElements(env, payload, NULL);
	int mid = 0;
	int rc = mosquitto_publish(mosq, &mid, t, payloadlen, bytes, qos, retained);
	(*env)->ReleaseByteArrayElements(env, payload, bytes, JNI_ABORT);
	free(t);
	return rc == MOSQ_ERR_SUCCESS ? mid : -rc;
}

JNIEXPORT jint JNICALL Java_info_emm_messenger_VYService_subscribe(JNIEnv *env, jobject self, jcharArray topic, jint qos) {
	if (!mosq) {
		return MOSQ_ERR_INVAL;
	}
	char *t = utf8(env, topic);
	int rc = mosquitto_subscribe(mosq, NULL, t, qos);
	free(t);
	return rc;
}

JNIEXPORT jint JNICALL Java_info_emm_messenger_VYService_unsubscribe(JNIEnv *env, jobject self, jcharArray topic) {
	if (!mosq) {
		return MOSQ_ERR_INVAL;
	}
	char *t = utf8(env, topic);
	int rc = mosquitto_unsubscribe(mosq, NULL, t);
	free(t);
	return rc;
}
