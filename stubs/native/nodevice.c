/*
 * Stand-in for the device's native libraries (libdraronex, libdavm_ncif, libserial_port, libjniselftest,
 * libjnivin), which ship with the device's build and are not in this project: nothing is attached, no
 * VCI, serial port, diagnosis VM, self-test or VIN scanner. Built once for each library name with
 * -DSTAND_IN_CLASS naming the class that loads it; JNI_OnLoad binds every native method of that class
 * to a function that does nothing and answers 0, false or null.
 */
#include <jni.h>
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
        JNINativeMethod binding = {(char *) chars, sig, sig[returnAt] == 'F' ? (void *) none_float
                : sig[returnAt] == 'D' ? (void *) none_double : (void *) none};
        (*env)->RegisterNatives(env, owner, &binding, 1);
        (*env)->ReleaseStringUTFChars(env, name, chars);
        (*env)->PopLocalFrame(env, NULL);
    }
    return JNI_VERSION_1_6;
}
