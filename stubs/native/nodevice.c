/*
 * Stand-in for the device's native libraries (libdraronex, libdavm_ncif, libserial_port, libjniselftest,
 * libjnivin), which ship with the device's build and are not in this project. Built once for each library
 * name with -DSTAND_IN_CLASS naming the class that loads it; JNI_OnLoad binds every native method of that
 * class to a function that does nothing and answers 0, false or null: no serial port or diagnosis VM.
 * The VCI: with the system property vci.serial unset, none is attached. With it set (read at each call),
 * one VCI answers as attached: initComm, initBox, its version, type, firmware download, the vehicle's
 * voltage, the self-test (items named in selftest.failing fail) and the VIN scan (vehicle.vin), with the
 * values of the properties below. The engine's vehicle program (loadDynamicLibrary) ends at once.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define QUOTE(name) #name
#define NAME(name) QUOTE(name)

static jlong none(JNIEnv *env, jobject self) { return 0; }
static jfloat none_float(JNIEnv *env, jobject self) { return 0; }
static jdouble none_double(JNIEnv *env, jobject self) { return 0; }

static jobject call(JNIEnv *env, jobject target, const char *type, const char *name, const char *sig) {
    jclass cls = (*env)->FindClass(env, type);
    return (*env)->CallObjectMethod(env, target, (*env)->GetMethodID(env, cls, name, sig));
}

/* The system property key into out (at most size bytes); 0 when it is unset. */
static int property(JNIEnv *env, const char *key, char *out, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, key));
    if (value == NULL) return 0;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    strncpy(out, chars, size - 1);
    out[size - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return 1;
}

static long number(JNIEnv *env, const char *key, long fallback) {
    char value[64];
    return property(env, key, value, sizeof value) ? strtol(value, NULL, 0) : fallback;
}

static int attached(JNIEnv *env) {
    char serial[64];
    return property(env, "vci.serial", serial, sizeof serial) && serial[0];
}

static jboolean vci_yes_with(JNIEnv *env, jclass owner, jobject arg) { return attached(env); }
static jboolean vci_yes_with2(JNIEnv *env, jclass owner, jint arg, jobject arg2) { return attached(env); }
static jboolean vci_yes_with_type(JNIEnv *env, jclass owner, jbyte type, jobject path) { return attached(env); }
static jshort vci_version(JNIEnv *env, jclass owner) { return attached(env) ? number(env, "vci.version", 0x0105) : 0; }
static jbyte vci_type(JNIEnv *env, jclass owner) { return attached(env) ? number(env, "vci.type", 0x38) : 0; }

/* Bits 16.. say that a voltage is there, bits 0..15 hold it (millivolts). */
static jint vehicle_voltage(JNIEnv *env, jclass owner) {
    return attached(env) ? 0x10000 | (number(env, "vehicle.voltage", 12600) & 0xFFFF) : 0;
}

/* The OBD pins' voltages: the battery's on pin 16, the others 0. */
static jshortArray pin_voltage(JNIEnv *env, jclass owner) {
    if (!attached(env)) return NULL;
    jshort pins[16] = {0};
    pins[15] = (jshort) number(env, "vehicle.voltage", 12600);
    jshortArray result = (*env)->NewShortArray(env, 16);
    (*env)->SetShortArrayRegion(env, result, 0, 16, pins);
    return result;
}

static void put(JNIEnv *env, jobject map, const char *key, const char *value) {
    jmethodID put = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, map), "put",
            "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallObjectMethod(env, map, put, (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, value));
}

/* The VCI's identity: {VciSN, VciType, VciModel, BootVersion}. */
static jobject init_box(JNIEnv *env, jclass owner) {
    char value[64];
    if (!property(env, "vci.serial", value, sizeof value) || !value[0]) return NULL;
    jclass type = (*env)->FindClass(env, "java/util/HashMap");
    jobject map = (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
    put(env, map, "VciSN", value);
    snprintf(value, sizeof value, "%ld", number(env, "vci.type", 0x38));
    put(env, map, "VciType", value);
    snprintf(value, sizeof value, "%ld", number(env, "vci.model", 1));
    put(env, map, "VciModel", value);
    snprintf(value, sizeof value, "%ld", number(env, "vci.boot", 1));
    put(env, map, "BootVersion", value);
    return map;
}

/* An item fails when the comma-separated list selftest.failing names it. */
static jboolean self_test(JNIEnv *env, jclass owner, jint item) {
    char failing[256], *next, *rest;
    if (!attached(env)) return 0;
    if (!property(env, "selftest.failing", failing, sizeof failing)) return 1;
    for (next = strtok_r(failing, ",", &rest); next; next = strtok_r(NULL, ",", &rest)) {
        if (atoi(next) == item) return 0;
    }
    return 1;
}

/* The self-test's own item list "id,name|id,name" (selftest.items); null lets the app take its profile's. */
static jstring self_test_items(JNIEnv *env, jclass owner) {
    char items[1024];
    return attached(env) && property(env, "selftest.items", items, sizeof items)
            ? (*env)->NewStringUTF(env, items) : NULL;
}

/* The scan finds the vehicle's VIN, then ends: VinScanner.onVinResultCallback(1, vin), (0, null). */
static void get_vin(JNIEnv *env, jclass owner, jobject path) {
    char vin[64];
    if (!attached(env)) return;
    jmethodID callback = (*env)->GetStaticMethodID(env, owner, "onVinResultCallback", "(ILjava/lang/String;)V");
    jstring found = property(env, "vehicle.vin", vin, sizeof vin) ? (*env)->NewStringUTF(env, vin) : NULL;
    (*env)->CallStaticVoidMethod(env, owner, callback, 1, found);
    (*env)->CallStaticVoidMethod(env, owner, callback, 0, NULL);
}

/* The engine runs the package's vehicle program, which here ends at once: the library closes. */
static jboolean load_dynamic(JNIEnv *env, jclass owner, jobject path) {
    (*env)->CallStaticVoidMethod(env, owner, (*env)->GetStaticMethodID(env, owner, "onCloseDynamicLibraryComplete", "()V"));
    return 1;
}

/* The answers above, by method name and signature; every other native method answers nothing. */
static const JNINativeMethod answers[] = {
    {"initComm", "(ILjava/lang/String;)Z", (void *) vci_yes_with2},
    {"initBox", "()Ljava/util/HashMap;", (void *) init_box},
    {"shareGetVciVersion", "()S", (void *) vci_version},
    {"shareGetVciType", "()B", (void *) vci_type},
    {"shareForceDownloadVci", "(BLjava/lang/String;)Z", (void *) vci_yes_with_type},
    {"shareReadVehicleVoltage", "()I", (void *) vehicle_voltage},
    {"shareReadPinVoltage", "()[S", (void *) pin_voltage},
    {"loadDynamicLibrary", "(Ljava/lang/String;)Z", (void *) load_dynamic},
    {"loadDynamicLibraryX64", "(Ljava/lang/String;)Z", (void *) load_dynamic},
    {"nativeLoadLibrary", "(Ljava/lang/String;)Z", (void *) vci_yes_with},
    {"nativeGetSelfTestItems", "()Ljava/lang/String;", (void *) self_test_items},
    {"nativeSelfTest", "(I)Z", (void *) self_test},
    {"nativeGetVin", "(Ljava/lang/String;)V", (void *) get_vin},
};

static void *answer(const char *name, const char *sig) {
    for (size_t i = 0; i < sizeof answers / sizeof answers[0]; i++) {
        if (strcmp(answers[i].name, name) == 0 && strcmp(answers[i].signature, sig) == 0) return answers[i].fnPtr;
    }
    return NULL;
}

/* The JNI descriptor of a java.lang.Class, appended to out. */
static void descriptor(JNIEnv *env, jclass type, char *out) {
    static const char *primitives[][2] = {{"int", "I"}, {"long", "J"}, {"boolean", "Z"}, {"byte", "B"},
            {"short", "S"}, {"char", "C"}, {"float", "F"}, {"double", "D"}, {"void", "V"}};
    jstring name = call(env, type, "java/lang/Class", "getName", "()Ljava/lang/String;");
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    size_t start = strlen(out);
    int primitive = 0;
    for (size_t i = 0; i < sizeof primitives / sizeof primitives[0]; i++) {
        if (strcmp(chars, primitives[i][0]) == 0) {
            strcat(out, primitives[i][1]);
            primitive = 1;
        }
    }
    if (!primitive) {
        if (chars[0] != '[') strcat(out, "L");
        strcat(out, chars);
        if (chars[0] != '[') strcat(out, ";");
        for (char *c = out + start; *c; c++) if (*c == '.') *c = '/';
    }
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass owner = (*env)->FindClass(env, NAME(STAND_IN_CLASS));
    if (owner == NULL) return JNI_ERR;
    jobjectArray methods = call(env, owner, "java/lang/Class", "getDeclaredMethods", "()[Ljava/lang/reflect/Method;");
    jclass methodClass = (*env)->FindClass(env, "java/lang/reflect/Method");
    jmethodID modifiers = (*env)->GetMethodID(env, methodClass, "getModifiers", "()I");
    jsize count = (*env)->GetArrayLength(env, methods);
    for (jsize i = 0; i < count; i++) {
        (*env)->PushLocalFrame(env, 64);
        jobject method = (*env)->GetObjectArrayElement(env, methods, i);
        if (((*env)->CallIntMethod(env, method, modifiers) & 0x100) == 0) { /* Modifier.NATIVE */
            (*env)->PopLocalFrame(env, NULL);
            continue;
        }
        char sig[2048] = "(";
        jobjectArray params = call(env, method, "java/lang/reflect/Method", "getParameterTypes", "()[Ljava/lang/Class;");
        for (jsize p = 0; p < (*env)->GetArrayLength(env, params); p++) {
            descriptor(env, (*env)->GetObjectArrayElement(env, params, p), sig);
        }
        strcat(sig, ")");
        size_t returnAt = strlen(sig);
        descriptor(env, call(env, method, "java/lang/reflect/Method", "getReturnType", "()Ljava/lang/Class;"), sig);
        jstring name = call(env, method, "java/lang/reflect/Method", "getName", "()Ljava/lang/String;");
        const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
        void *device = answer(chars, sig);
        JNINativeMethod binding = {(char *) chars, sig, device ? device : sig[returnAt] == 'F' ? (void *) none_float
                : sig[returnAt] == 'D' ? (void *) none_double : (void *) none};
        (*env)->RegisterNatives(env, owner, &binding, 1);
        (*env)->ReleaseStringUTFChars(env, name, chars);
        (*env)->PopLocalFrame(env, NULL);
    }
    return JNI_VERSION_1_6;
}
