/*
 * Stand-in for libdlna-jni, the native DLNA stack under com.zalrenex.impl.UPnP, which can't be
 * had here. It is a loopback network on one device: the renderers, media servers and controller
 * added to a stack are the only devices there are, so this device's controller finds this
 * device's renderer and media server. Every call back into Java runs on the calling thread.
 * Built into libdlna-jni.so by the Maven build (target/native).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <stdarg.h>

#include "com_zalrenex_impl_UPnP.h"

#define MAX_DEVICES 16
#define MAX_VARS 64
#define ADDRESS "127.0.0.1"
#define HTTP_PORT 8080

#define CONTROLLER "com/zalrenex/impl/UPnPMediaController"
#define RENDER "com/zalrenex/impl/UPnPMediaRender"
#define DMSERVER "com/zalrenex/impl/DMServer"

typedef struct {
	char *name, *uuid, *uri, *meta;
} renderer;

typedef struct {
	char *name, *id;
} media_server;

typedef struct {
	int has_dmc, started;
	int ndmr, ndms;
	renderer dmr[MAX_DEVICES];
	media_server dms[MAX_DEVICES];
} stack;

typedef struct {
	char *title, *url;
} item;

/* the stack most recently started: the calls without a handle go to it */
static stack *active;
static char *current_dmr, *current_dms;
/* this device's renderer state, as set by _SetStateVariable */
static char *var_names[MAX_VARS], *var_values[MAX_VARS];
static int nvars;
static item *items;
static int nitems, items_cap;
static int dms_count;

static char *dup_jstring(JNIEnv *env, jstring s) {
	if (s == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return copy;
}

static jstring jstr(JNIEnv *env, const char *s) {
	return (*env)->NewStringUTF(env, s ? s : "");
}

/* calls a static method returning void or int; returns -1 when it can't be called */
static jint call(JNIEnv *env, const char *cls, const char *name, const char *sig, ...) {
	if ((*env)->ExceptionCheck(env))
		return -1;
	jclass c = (*env)->FindClass(env, cls);
	if (c == NULL)
		return -1;
	jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
	jint ret = -1;
	if (m != NULL) {
		va_list ap;
		va_start(ap, sig);
		if (sig[strlen(sig) - 1] == 'I')
			ret = (*env)->CallStaticIntMethodV(env, c, m, ap);
		else {
			(*env)->CallStaticVoidMethodV(env, c, m, ap);
			ret = 0;
		}
		va_end(ap);
	}
	(*env)->DeleteLocalRef(env, c);
	return ret;
}

static void action_finish(JNIEnv *env, const char *action, jint result, jlong data) {
	call(env, CONTROLLER, "OnActionFinish", "(Ljava/lang/String;IJ)V", jstr(env, action), result, data);
}

static const char *get_var(const char *name) {
	for (int i = 0; i < nvars; i++)
		if (strcasecmp(var_names[i], name) == 0)
			return var_values[i];
	return NULL;
}

/* "HH:MM:SS" (seconds may have a fraction) in milliseconds */
static jlong time_ms(const char *value) {
	int h = 0, m = 0;
	double s = 0;
	if (value == NULL || sscanf(value, "%d:%d:%lf", &h, &m, &s) != 3)
		return 0;
	return (jlong)((h * 3600 + m * 60 + s) * 1000 + 0.5);
}

static renderer *find_renderer(stack *st, const char *uuid) {
	if (st == NULL || uuid == NULL)
		return NULL;
	for (int i = 0; i < st->ndmr; i++)
		if (strcasecmp(st->dmr[i].uuid, uuid) == 0)
			return &st->dmr[i];
	return NULL;
}

/* the current renderer, when it is on the started stack */
static renderer *current_renderer(void) {
	return active != NULL && active->started ? find_renderer(active, current_dmr) : NULL;
}

static int current_server_found(void) {
	if (active == NULL || !active->started || current_dms == NULL)
		return 0;
	for (int i = 0; i < active->ndms; i++)
		if (strcasecmp(active->dms[i].id, current_dms) == 0)
			return 1;
	return 0;
}

static stack *of(jlong handle) {
	return (stack *)(intptr_t)handle;
}

JNIEXPORT jlong JNICALL Java_com_zalrenex_impl_UPnP__1init(JNIEnv *env, jclass cls) {
	return (jlong)(intptr_t)calloc(1, sizeof(stack));
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1start(JNIEnv *env, jclass cls, jlong handle) {
	stack *st = of(handle);
	st->started = 1;
	active = st;
	if (st->has_dmc) {
		for (int i = 0; i < st->ndmr; i++)
			call(env, CONTROLLER, "onRenderDeviceAdd", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
					jstr(env, st->dmr[i].name), jstr(env, st->dmr[i].uuid), jstr(env, ADDRESS));
		for (int i = 0; i < st->ndms; i++)
			call(env, CONTROLLER, "onMSDeviceAdd", "(Ljava/lang/String;Ljava/lang/String;)V",
					jstr(env, st->dms[i].name), jstr(env, st->dms[i].id));
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1stop(JNIEnv *env, jclass cls, jlong handle) {
	stack *st = of(handle);
	if (st->started && st->has_dmc) {
		for (int i = 0; i < st->ndmr; i++)
			call(env, CONTROLLER, "onRenderDeviceRemove", "(Ljava/lang/String;)V", jstr(env, st->dmr[i].uuid));
		for (int i = 0; i < st->ndms; i++)
			call(env, CONTROLLER, "onMSDeviceRemove", "(Ljava/lang/String;)V", jstr(env, st->dms[i].id));
	}
	st->started = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1addDmc(JNIEnv *env, jclass cls, jlong handle) {
	of(handle)->has_dmc = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1addDms(JNIEnv *env, jclass cls, jlong handle, jstring name) {
	stack *st = of(handle);
	if (st->ndms == MAX_DEVICES)
		return -1;
	char id[64];
	snprintf(id, sizeof id, "uuid:dms-%d", ++dms_count);
	st->dms[st->ndms].name = dup_jstring(env, name);
	st->dms[st->ndms].id = strdup(id);
	st->ndms++;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1addDmr(JNIEnv *env, jclass cls, jlong handle, jstring name,
		jstring uuid) {
	stack *st = of(handle);
	if (st->ndmr == MAX_DEVICES)
		return -1;
	renderer *r = &st->dmr[st->ndmr++];
	memset(r, 0, sizeof *r);
	r->name = dup_jstring(env, name);
	r->uuid = dup_jstring(env, uuid);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1refresh(JNIEnv *env, jclass cls, jlong handle) {
	return 0;
}

/* keeps the variable and, as UPnP eventing does, sends it to the controller whose current
 * device this renderer is */
JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1SetStateVariable(JNIEnv *env, jclass cls, jstring name,
		jstring value) {
	char *n = dup_jstring(env, name), *v = dup_jstring(env, value);
	if (n == NULL || v == NULL) {
		free(n);
		free(v);
		return -1;
	}
	int i = 0;
	while (i < nvars && strcasecmp(var_names[i], n) != 0)
		i++;
	if (i == MAX_VARS) {
		free(n);
		free(v);
		return -1;
	}
	if (i == nvars) {
		var_names[nvars++] = n;
	} else {
		free(n);
		free(var_values[i]);
	}
	var_values[i] = v;
	if (active != NULL && active->has_dmc && current_renderer() != NULL)
		call(env, CONTROLLER, "OnStateVariablesChanged", "(Ljava/lang/String;Ljava/lang/String;)V", name, value);
	return 0;
}

static jint render_action(JNIEnv *env, const char *method, const char *action) {
	if (current_renderer() == NULL)
		return -1;
	call(env, RENDER, method, "()V");
	action_finish(env, action, 0, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1DMCStart(JNIEnv *env, jclass cls) {
	return render_action(env, "play", "play");
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1DMCStop(JNIEnv *env, jclass cls) {
	return render_action(env, "stop", "stop");
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1DMCPause(JNIEnv *env, jclass cls) {
	return render_action(env, "pause", "pause");
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1SetAVTransportURI(JNIEnv *env, jclass cls, jstring url,
		jstring metadata) {
	renderer *r = current_renderer();
	if (r == NULL)
		return -1;
	char *u = dup_jstring(env, url), *m = dup_jstring(env, metadata);
	free(r->uri);
	free(r->meta);
	r->uri = u;
	r->meta = m;
	jint ret = call(env, RENDER, "onSetURI", "(Ljava/lang/String;Ljava/lang/String;)I", url, metadata);
	call(env, CONTROLLER, "OnSetAVTransportURI", "(I)V", ret);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1Seek(JNIEnv *env, jclass cls, jlong position) {
	if (current_renderer() == NULL)
		return -1;
	call(env, RENDER, "seek", "(I)V", (jint)position);
	action_finish(env, "Seek", 0, position);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1Keyboard(JNIEnv *env, jclass cls, jstring code) {
	if (current_renderer() == NULL)
		return -1;
	call(env, RENDER, "keyboard", "(Ljava/lang/String;)V", code);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1StartHttpServer(JNIEnv *env, jclass cls) {
	return 0;
}

static jint set_mute(JNIEnv *env, jboolean mute) {
	if (current_renderer() == NULL)
		return -1;
	call(env, RENDER, "onSetMute", "(Z)V", mute);
	Java_com_zalrenex_impl_UPnP__1SetStateVariable(env, NULL, jstr(env, "Mute"), jstr(env, mute ? "1" : "0"));
	action_finish(env, "SetMute", 0, mute);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1SetMute(JNIEnv *env, jclass cls) {
	return set_mute(env, JNI_TRUE);
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1SetUnMute(JNIEnv *env, jclass cls) {
	return set_mute(env, JNI_FALSE);
}

static jint get_number(JNIEnv *env, const char *var, const char *action) {
	if (current_renderer() == NULL)
		return -1;
	const char *value = get_var(var);
	action_finish(env, action, 0, value ? atol(value) : 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1GetMute(JNIEnv *env, jclass cls) {
	return get_number(env, "Mute", "GetMute");
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1GetVolume(JNIEnv *env, jclass cls) {
	return get_number(env, "Volume", "GetVolume");
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1SetVolume(JNIEnv *env, jclass cls, jint volume) {
	if (current_renderer() == NULL)
		return -1;
	call(env, RENDER, "onSetVolume", "(I)V", volume);
	action_finish(env, "SetVolume", 0, volume);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1GetPosition(JNIEnv *env, jclass cls) {
	if (current_renderer() == NULL)
		return -1;
	call(env, CONTROLLER, "OnGetPosition", "(JJJ)V", time_ms(get_var("RelativeTimePosition")),
			time_ms(get_var("AbsoluteTimePosition")), time_ms(get_var("CurrentTrackDuration")));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1GetRemoteSceneInfo(JNIEnv *env, jclass cls) {
	renderer *r = current_renderer();
	if (r == NULL)
		return -1;
	call(env, CONTROLLER, "OnGetRemoteSceneInfo", "(Ljava/lang/String;Ljava/lang/String;)V", jstr(env, r->uri),
			jstr(env, r->meta));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1GetTransportInfo(JNIEnv *env, jclass cls) {
	if (current_renderer() == NULL)
		return -1;
	const char *state = get_var("TransportState");
	call(env, CONTROLLER, "OnGetTransportState", "(Ljava/lang/String;)V",
			jstr(env, state ? state : "NO_MEDIA_PRESENT"));
	return 0;
}

JNIEXPORT void JNICALL Java_com_zalrenex_impl_UPnP__1SetCurrentDms(JNIEnv *env, jclass cls, jstring id) {
	free(current_dms);
	current_dms = dup_jstring(env, id);
}

JNIEXPORT jstring JNICALL Java_com_zalrenex_impl_UPnP__1GetCurrentDms(JNIEnv *env, jclass cls) {
	return current_dms ? jstr(env, current_dms) : NULL;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1SetCurrentDmr(JNIEnv *env, jclass cls, jstring uuid) {
	free(current_dmr);
	current_dmr = dup_jstring(env, uuid);
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_zalrenex_impl_UPnP__1GetCurrentDmr(JNIEnv *env, jclass cls) {
	return current_dmr ? jstr(env, current_dmr) : NULL;
}

static void clear_items(void) {
	for (int i = 0; i < nitems; i++) {
		free(items[i].title);
		free(items[i].url);
	}
	nitems = 0;
}

/* the URL at which UPnP.StartHttpServer serves a file of this device: its path under the
 * external storage directory (root) that the server serves */
static char *file_url(const char *path, const char *root) {
	static const char *hex = "0123456789ABCDEF";
	size_t r = root ? strlen(root) : 0;
	if (r > 0 && strncmp(path, root, r) == 0 && path[r] == '/')
		path += r;
	size_t n = strlen(path);
	char *url = malloc(32 + 3 * n), *p = url;
	p += sprintf(p, "http://%s:%d", ADDRESS, HTTP_PORT);
	for (const unsigned char *c = (const unsigned char *)path; *c; c++) {
		if ((*c >= 'a' && *c <= 'z') || (*c >= 'A' && *c <= 'Z') || (*c >= '0' && *c <= '9') || strchr("/-_.~", *c)) {
			*p++ = *c;
		} else {
			*p++ = '%';
			*p++ = hex[*c >> 4];
			*p++ = hex[*c & 15];
		}
	}
	*p = 0;
	return url;
}

/* lists this device's videos, music and pictures, or those of one type when the object id
 * names it, into the most recent result */
static jint browse(JNIEnv *env, jstring objectId, jboolean sync) {
	static const char *types[] = { "video", "audio", "image" };
	if (!current_server_found())
		return -1;
	char *object = dup_jstring(env, objectId);
	jclass environment = (*env)->FindClass(env, "android/os/Environment");
	jobject dir = (*env)->CallStaticObjectMethod(env, environment, (*env)->GetStaticMethodID(env, environment,
			"getExternalStorageDirectory", "()Ljava/io/File;"));
	jclass file = (*env)->GetObjectClass(env, dir);
	char *root = dup_jstring(env, (*env)->CallObjectMethod(env, dir,
			(*env)->GetMethodID(env, file, "getPath", "()Ljava/lang/String;")));
	clear_items();
	for (int t = 0; t < 3; t++) {
		if (object != NULL && (strstr(object, "video") || strstr(object, "audio") || strstr(object, "image"))
				&& !strstr(object, types[t]))
			continue;
		jstring type = jstr(env, types[t]);
		jint count = call(env, DMSERVER, "getCount", "(Ljava/lang/String;)I", type);
		jclass server = (*env)->FindClass(env, DMSERVER);
		jmethodID getIndex = (*env)->GetStaticMethodID(env, server, "getIndex",
				"(Ljava/lang/String;I)Ljava/lang/String;");
		for (jint i = 0; i < count; i++) {
			jstring path = (*env)->CallStaticObjectMethod(env, server, getIndex, type, i);
			char *p = dup_jstring(env, path);
			if (p == NULL)
				continue;
			if (nitems == items_cap) {
				items_cap = items_cap ? 2 * items_cap : 64;
				items = realloc(items, items_cap * sizeof(item));
			}
			const char *slash = strrchr(p, '/');
			items[nitems].title = strdup(slash ? slash + 1 : p);
			items[nitems].url = file_url(p, root);
			nitems++;
			free(p);
			(*env)->DeleteLocalRef(env, path);
		}
		(*env)->DeleteLocalRef(env, server);
	}
	free(object);
	free(root);
	call(env, CONTROLLER, "OnBrowserResult", "(Z)V", sync);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1Browser(JNIEnv *env, jclass cls, jstring objectId, jint filter) {
	return browse(env, objectId, JNI_FALSE);
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1BrowserSync(JNIEnv *env, jclass cls, jstring objectId) {
	return browse(env, objectId, JNI_TRUE);
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1GetMostRecentBrowserCount(JNIEnv *env, jclass cls) {
	return nitems;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1GetMostRecentBrowserItem(JNIEnv *env, jclass cls, jint index,
		jobject vItem) {
	if (index < 0 || index >= nitems || vItem == NULL)
		return -1;
	jclass c = (*env)->GetObjectClass(env, vItem);
	(*env)->SetObjectField(env, vItem, (*env)->GetFieldID(env, c, "title", "Ljava/lang/String;"),
			jstr(env, items[index].title));
	(*env)->SetObjectField(env, vItem, (*env)->GetFieldID(env, c, "url", "Ljava/lang/String;"),
			jstr(env, items[index].url));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1CheckConnection(JNIEnv *env, jclass cls, jstring userData) {
	if (current_dmr == NULL)
		return -1;
	call(env, CONTROLLER, "OnCheckConnection", "(ILjava/lang/String;)V", current_renderer() != NULL ? 0 : 1,
			userData);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zalrenex_impl_UPnP__1SetContext(JNIEnv *env, jclass cls, jobject context) {
	return 0;
}
