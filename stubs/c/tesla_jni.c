/*
 * Stand-in for the native library tesla-jni (libtesla-jni.so): the control point, media server and
 * ADM client that PlatinumService, the action and media wrappers and adm1.Constants reach through
 * their native methods. Each native method only forwards its receiver and arguments to a static
 * method of the Java stand-in standin.tesla.Jni (stubs/java), which holds the in-process devices.
 * No logic lives here; a Java exception thrown there stays pending and reaches the caller.
 */
#include <jni.h>

/* Finds the static method on the Java stand-in. FindClass resolves through the class loader of the
 * class whose native method is running, so the stand-in is taken from the same loader as the app. */
static jmethodID target(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, "standin/tesla/Jni");
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define O "Ljava/lang/Object;"
#define S "Ljava/lang/String;"
#define VOID_CALL(name, sig, ...) \
    jclass c; jmethodID m = target(env, &c, name, sig); \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, __VA_ARGS__);

#define PS(name) Java_com_zenlabex_android_upnp_platinum_PlatinumService_##name
#define PAW(name) Java_com_zenlabex_android_upnp_platinum_PlatinumActionWrapper_##name
#define AAW(name) Java_us_bridanix_android_adm1_AdmActionWrapper_##name
#define MO(name) Java_com_zenlabex_android_upnp_platinum_MediaObject_##name
#define MI(name) Java_com_zenlabex_android_upnp_platinum_MediaItem_##name
#define PBR(name) Java_com_zenlabex_android_upnp_platinum_PlatinumBrowseRequest_##name

/* PlatinumService */
JNIEXPORT jlong JNICALL PS(createUpnp)(JNIEnv *env, jobject self) {
    jclass c; jmethodID m = target(env, &c, "createUpnp", "(" O ")J");
    return m == NULL ? 0 : (*env)->CallStaticLongMethod(env, c, m, self);
}
JNIEXPORT void JNICALL PS(destroyUpnp)(JNIEnv *env, jobject self, jlong h) {
    VOID_CALL("destroyUpnp", "(" O "J)V", self, h)
}
JNIEXPORT void JNICALL PS(search)(JNIEnv *env, jobject self, jlong h, jstring type) {
    VOID_CALL("search", "(" O "J" S ")V", self, h, type)
}
JNIEXPORT void JNICALL PS(errorOnDevice)(JNIEnv *env, jobject self, jlong h, jstring udn) {
    VOID_CALL("errorOnDevice", "(" O "J" S ")V", self, h, udn)
}
JNIEXPORT void JNICALL PS(injectDevice)(JNIEnv *env, jobject self, jlong h, jstring url, jstring udn) {
    VOID_CALL("injectDevice", "(" O "J" S S ")V", self, h, url, udn)
}
JNIEXPORT void JNICALL PS(invokeAction)(JNIEnv *env, jobject self, jlong h, jstring udn, jstring serviceId,
                                        jstring action, jobject listener) {
    VOID_CALL("invokeAction", "(" O "J" S S S O ")V", self, h, udn, serviceId, action, listener)
}
JNIEXPORT void JNICALL PS(admDiscover)(JNIEnv *env, jobject self, jlong h) {
    VOID_CALL("admDiscover", "(" O "J)V", self, h)
}
JNIEXPORT void JNICALL PS(admDisconnect)(JNIEnv *env, jobject self, jlong h) {
    VOID_CALL("admDisconnect", "(" O "J)V", self, h)
}
JNIEXPORT void JNICALL PS(setMediaServerEnabled)(JNIEnv *env, jobject self, jlong h, jboolean on, jstring name,
                                                 jstring folder) {
    VOID_CALL("setMediaServerEnabled", "(" O "JZ" S S ")V", self, h, on, name, folder)
}
JNIEXPORT void JNICALL PS(subscribeToService)(JNIEnv *env, jobject self, jlong h, jstring udn, jstring serviceId) {
    VOID_CALL("subscribeToService", "(" O "J" S S ")V", self, h, udn, serviceId)
}
JNIEXPORT void JNICALL PS(sendRawAdmCommand)(JNIEnv *env, jobject self, jlong h, jstring raw, jobject callback) {
    VOID_CALL("sendRawAdmCommand", "(" O "J" S O ")V", self, h, raw, callback)
}
JNIEXPORT void JNICALL PS(accessPointChanged)(JNIEnv *env, jobject self, jlong h, jstring bssid) {
    VOID_CALL("accessPointChanged", "(" O "J" S ")V", self, h, bssid)
}

/* PlatinumActionWrapper and AdmActionWrapper share the argument access of one action call */
static jboolean hasInput(JNIEnv *env, jobject self, jstring name) {
    jclass c; jmethodID m = target(env, &c, "hasInputParam", "(" O S ")Z");
    return m == NULL ? JNI_FALSE : (*env)->CallStaticBooleanMethod(env, c, m, self, name);
}
static jstring getArg(JNIEnv *env, jobject self, jstring name) {
    jclass c; jmethodID m = target(env, &c, "getArgumentValue", "(" O S ")" S);
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, c, m, self, name);
}
static void setArg(JNIEnv *env, jobject self, jstring name, jstring value) {
    VOID_CALL("setArgumentValue", "(" O S S ")V", self, name, value)
}
JNIEXPORT jboolean JNICALL PAW(hasInputParam)(JNIEnv *env, jobject self, jstring n) { return hasInput(env, self, n); }
JNIEXPORT jstring JNICALL PAW(getArgumentValue)(JNIEnv *env, jobject self, jstring n) { return getArg(env, self, n); }
JNIEXPORT void JNICALL PAW(setArgumentValue)(JNIEnv *env, jobject self, jstring n, jstring v) { setArg(env, self, n, v); }
JNIEXPORT jboolean JNICALL AAW(hasInputParam)(JNIEnv *env, jobject self, jstring n) { return hasInput(env, self, n); }
JNIEXPORT jstring JNICALL AAW(getArgumentValue)(JNIEnv *env, jobject self, jstring n) { return getArg(env, self, n); }
JNIEXPORT void JNICALL AAW(setArgumentValue)(JNIEnv *env, jobject self, jstring n, jstring v) { setArg(env, self, n, v); }

/* MediaObject / MediaContainer / MediaItem: each setter names its DIDL field */
static void setText(JNIEnv *env, jobject self, const char *field, jstring value) {
    jstring f = (*env)->NewStringUTF(env, field);
    VOID_CALL("setMediaField", "(" O S S ")V", self, f, value)
}
static void setInt(JNIEnv *env, jobject self, const char *field, jint value) {
    jstring f = (*env)->NewStringUTF(env, field);
    VOID_CALL("setMediaInt", "(" O S "I)V", self, f, value)
}
#define TEXT_SETTER(P, name, field) \
    JNIEXPORT void JNICALL P(name)(JNIEnv *env, jobject self, jstring v) { setText(env, self, field, v); }
TEXT_SETTER(MO, setObjectClass, "upnp:class")
TEXT_SETTER(MO, setObjectId, "id")
TEXT_SETTER(MO, setParentId, "parentID")
TEXT_SETTER(MO, setArtist, "upnp:artist")
TEXT_SETTER(MO, setCreator, "dc:creator")
TEXT_SETTER(MO, setIconUri, "upnp:icon")
TEXT_SETTER(MO, setTitle, "dc:title")
TEXT_SETTER(MI, setAlbum, "upnp:album")
TEXT_SETTER(MI, setComposer, "upnp:author")
JNIEXPORT void JNICALL Java_com_zenlabex_android_upnp_platinum_MediaContainer_setChildrenCount(JNIEnv *env, jobject self, jint v) {
    setInt(env, self, "childCount", v);
}
JNIEXPORT void JNICALL MI(setTrackNumber)(JNIEnv *env, jobject self, jint v) { setInt(env, self, "upnp:originalTrackNumber", v); }
JNIEXPORT void JNICALL MI(setYear)(JNIEnv *env, jobject self, jint v) { setInt(env, self, "dc:date", v); }
JNIEXPORT void JNICALL MI(setEnabled)(JNIEnv *env, jobject self, jboolean v) { setInt(env, self, "enabled", v ? 1 : 0); }
JNIEXPORT void JNICALL MI(setResource)(JNIEnv *env, jobject self, jstring a, jstring b, jint n) {
    VOID_CALL("setMediaResource", "(" O S S "I)V", self, a, b, n)
}

/* PlatinumBrowseRequest */
static jobject create(JNIEnv *env, jobject self, jboolean container) {
    jclass c; jmethodID m = target(env, &c, "createMediaObject", "(" O "Z)" O);
    return m == NULL ? NULL : (*env)->CallStaticObjectMethod(env, c, m, self, container);
}
JNIEXPORT jobject JNICALL PBR(createContainer)(JNIEnv *env, jobject self) { return create(env, self, JNI_TRUE); }
JNIEXPORT jobject JNICALL PBR(createItem)(JNIEnv *env, jobject self) { return create(env, self, JNI_FALSE); }
JNIEXPORT void JNICALL PBR(addMediaObject)(JNIEnv *env, jobject self, jobject o) {
    VOID_CALL("addMediaObject", "(" O O ")V", self, o)
}
JNIEXPORT void JNICALL PBR(setTotalMatches)(JNIEnv *env, jobject self, jint n) {
    VOID_CALL("setTotalMatches", "(" O "I)V", self, n)
}
JNIEXPORT void JNICALL PBR(releaseMediaObject)(JNIEnv *env, jobject self, jobject o) {
    VOID_CALL("releaseMediaObject", "(" O O ")V", self, o)
}

/* us.bridanix.android.adm1.Constants (static native) */
JNIEXPORT jstring JNICALL Java_us_bridanix_android_adm1_Constants_getZoneIconsAsJson(JNIEnv *env, jclass cls) {
    jclass c; jmethodID m = target(env, &c, "getZoneIconsAsJson", "()" S);
    return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, c, m);
}
