/*
 * Stand-in for the native crypto plug-in libcripto that ralterex.JNIPlugin loads; the real
 * library can't be had. It holds only the two JNI functions JNIPlugin calls, and hands the
 * cipher to OpenSSL's libcrypto. Built by the project's pom.xml into target/libcripto.so.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/des.h>

#define STUB_VERSION 1

JNIEXPORT jint JNICALL Java_ralterex_JNIPlugin_getPluginVersion(JNIEnv *env, jobject self)
{
    return STUB_VERSION;
}

/* Hex text to bytes; returns the byte count, or -1 on an odd length or a non-hex digit. */
static int unhex(const char *hex, unsigned char *out)
{
    size_t len = strlen(hex);
    unsigned int byte;
    if (len % 2) return -1;
    for (size_t ix = 0; ix < len; ix += 2) {
        if (!isxdigit((unsigned char) hex[ix]) || !isxdigit((unsigned char) hex[ix + 1])) return -1;
        sscanf(hex + ix, "%2x", &byte);
        out[ix / 2] = (unsigned char) byte;
    }
    return (int) (len / 2);
}

/*
 * Function "DES" encrypts the hex Data (ECB, 8-byte blocks, a short last block padded with
 * zeros) under the single-length hex key k1; "3DES" under the double-length key k1 k2. The
 * result is upper-case hex; any other Function, or a key or Data that is not hex, gives "".
 */
JNIEXPORT jstring JNICALL Java_ralterex_JNIPlugin_getCriptoFunction(JNIEnv *env, jobject self,
        jstring function, jstring buffer, jstring data, jstring k1, jstring k2)
{
    const char *fn = (*env)->GetStringUTFChars(env, function, NULL);
    const char *hex = (*env)->GetStringUTFChars(env, data, NULL);
    const char *key1 = (*env)->GetStringUTFChars(env, k1, NULL);
    const char *key2 = (*env)->GetStringUTFChars(env, k2, NULL);
    int triple = strcmp(fn, "3DES") == 0;
    size_t blocks = (strlen(hex) / 2 + 7) / 8;
    unsigned char *in = calloc(blocks * 8 + 1, 1);
    char *result = calloc(blocks * 16 + 1, 1);
    DES_cblock kb1, kb2;
    DES_key_schedule ks1, ks2;

    if ((triple || strcmp(fn, "DES") == 0) && unhex(hex, in) >= 0
            && strlen(key1) == 16 && unhex(key1, kb1) == 8
            && (!triple || (strlen(key2) == 16 && unhex(key2, kb2) == 8))) {
        DES_set_key_unchecked(&kb1, &ks1);
        if (triple) DES_set_key_unchecked(&kb2, &ks2);
        for (size_t b = 0; b < blocks; b++) {
            DES_cblock out;
            if (triple) DES_ecb2_encrypt((const_DES_cblock *) (in + 8 * b), &out, &ks1, &ks2, DES_ENCRYPT);
            else DES_ecb_encrypt((const_DES_cblock *) (in + 8 * b), &out, &ks1, DES_ENCRYPT);
            for (int ix = 0; ix < 8; ix++) sprintf(result + 16 * b + 2 * ix, "%02X", out[ix]);
        }
    }
    jstring answer = (*env)->NewStringUTF(env, result);
    free(in);
    free(result);
    (*env)->ReleaseStringUTFChars(env, function, fn);
    (*env)->ReleaseStringUTFChars(env, data, hex);
    (*env)->ReleaseStringUTFChars(env, k1, key1);
    (*env)->ReleaseStringUTFChars(env, k2, key2);
    return answer;
}
