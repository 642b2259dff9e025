/* audio.c: the natives of the Audio classes (file and speaker dests, the file source) and of MMDevice. */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "speech.h"

#define AUDIO(obj) audio_t *a = peer_of(env, obj, K_AUDIO); if (!a) return

JNIEXPORT jint JNICALL Java_com_veldetix_speech_Audio_getLevel(JNIEnv *env, jobject obj)
{
    AUDIO(obj) 0;
    return a->level;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_Audio_setLevel(JNIEnv *env, jobject obj, jint level)
{
    AUDIO(obj);
    if (level < 0 || level > 0xffff)
        throw_speech(env, "The level is not between 0 and 0xffff", E_INVALIDARG_);
    else
        a->level = level;
}

JNIEXPORT jlong JNICALL Java_com_veldetix_speech_Audio_getPosn(JNIEnv *env, jobject obj)
{
    AUDIO(obj) 0;
    return a->posn;
}

JNIEXPORT jlong JNICALL Java_com_veldetix_speech_Audio_getTotal(JNIEnv *env, jobject obj)
{
    AUDIO(obj) 0;
    return a->total;
}

/* the format as a WAVEFORMATEX: tag, channels, rate, bytes per second, block align, bits, cbSize */
JNIEXPORT jbyteArray JNICALL Java_com_veldetix_speech_Audio_getWaveFormat(JNIEnv *env, jobject obj)
{
    unsigned char h[44];
    jbyteArray r;
    AUDIO(obj) NULL;
    wav_header(h, &a->fmt, 0);
    h[36] = h[37] = 0;
    r = (*env)->NewByteArray(env, 18);
    (*env)->SetByteArrayRegion(env, r, 0, 18, (jbyte *)h + 20);
    return r;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_Audio_setWaveFormat(JNIEnv *env, jobject obj, jbyteArray format)
{
    unsigned char w[16];
    AUDIO(obj);
    if (!format || (*env)->GetArrayLength(env, format) < 16) {
        throw_speech(env, "The format is not a WAVEFORMATEX", E_INVALIDARG_);
        return;
    }
    (*env)->GetByteArrayRegion(env, format, 0, 16, (jbyte *)w);
    if (w[0] != 1 || w[1] || (w[2] != 1 && w[2] != 2) || w[3] || (w[14] != 8 && w[14] != 16) || w[15]) {
        throw_speech(env, "Only PCM with 1 or 2 channels of 8 or 16 bits is supported", E_INVALIDARG_);
        return;
    }
    a->fmt.channels = w[2];
    a->fmt.rate = w[4] | w[5] << 8 | w[6] << 16 | w[7] << 24;
    a->fmt.bits = w[14];
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_Audio_claim(JNIEnv *env, jobject obj)
{
    AUDIO(obj);
    if (a->claimed)
        throw_speech(env, "The audio object is already claimed", E_FAIL_);
    a->claimed = 1;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_Audio_unClaim(JNIEnv *env, jobject obj)
{
    AUDIO(obj);
    a->claimed = 0;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_Audio_Stop(JNIEnv *env, jobject obj)
{
    AUDIO(obj);
    a->stopped = 1;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_Audio_flush(JNIEnv *env, jobject obj)
{
    AUDIO(obj);
    if (a->type == A_SOURCE)
        a->readpos = a->nheld;
    else
        a->nheld = 0;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_Audio_start(JNIEnv *env, jobject obj)
{
    AUDIO(obj);
    audio_start(a);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_AudioDest_insertPause(JNIEnv *env, jobject obj, jint ms)
{
    size_t len;
    unsigned char *silence;
    AUDIO(obj);
    len = (size_t)((double)(ms > 0 ? ms : 0) * a->fmt.rate / 1000) * a->fmt.channels * a->fmt.bits / 8;
    silence = calloc(1, len + 1);
    audio_write(a, silence, len);
    free(silence);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_AudioDest_insertData(JNIEnv *env, jobject obj, jbyteArray data)
{
    jsize len;
    jbyte *d;
    AUDIO(obj);
    len = (*env)->GetArrayLength(env, data);
    d = (*env)->GetByteArrayElements(env, data, NULL);
    audio_write(a, (unsigned char *)d, len);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
}

static void create_file(JNIEnv *env, jobject obj, jstring name, int type)
{
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    audio_t *a = audio_new(type);
    int ok;
    if (type == A_SOURCE) {
        ok = !wav_read(path, &a->fmt, &a->held, &a->nheld);
        a->total = a->nheld;
    } else {
        unsigned char h[44] = {0};
        ok = (a->file = fopen(path, "w+b")) && fwrite(h, 1, 44, a->file) == 44;
    }
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (ok) {
        set_obj_id(env, obj, peer_new(K_AUDIO, a));
    } else {
        audio_free(a);
        throw_speech(env, type == A_SOURCE ? "The file is not a PCM WAV file" : "The file cannot be written", E_FAIL_);
    }
}

static void destroy(JNIEnv *env, jobject obj)
{
    audio_t *a = peer_detach(env, obj, K_AUDIO);
    if (a)
        audio_free(a);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_AudioDestFile_create(JNIEnv *env, jobject obj, jstring name)
{
    create_file(env, obj, name, A_FILE);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_AudioDestFile_flushFile(JNIEnv *env, jobject obj)
{
    AUDIO(obj);
    audio_flush_file(a);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_AudioDestFile_destroy(JNIEnv *env, jobject obj)
{
    destroy(env, obj);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_AudioDestMultimedia_create(JNIEnv *env, jobject obj)
{
    set_obj_id(env, obj, peer_new(K_AUDIO, audio_new(A_MM)));
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_AudioDestMultimedia_destroy(JNIEnv *env, jobject obj)
{
    destroy(env, obj);
}

JNIEXPORT jint JNICALL Java_com_veldetix_speech_AudioDestMultimedia_getDeviceNum(JNIEnv *env, jobject obj)
{
    AUDIO(obj) 0;
    return a->device;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_AudioDestMultimedia_setDeviceNum(JNIEnv *env, jobject obj, jint n)
{
    AUDIO(obj);
    if (speaker_open(n))
        throw_speech(env, "There is no such multimedia device", E_INVALIDARG_);
    else
        a->device = n;
}

JNIEXPORT jint JNICALL Java_com_veldetix_speech_AudioSource_getDataAvailable(JNIEnv *env, jobject obj)
{
    AUDIO(obj) 0;
    return a->type == A_SOURCE ? a->nheld - a->readpos : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_veldetix_speech_AudioSource_getData(JNIEnv *env, jobject obj, jint bytes)
{
    jbyteArray r;
    size_t n;
    AUDIO(obj) NULL;
    n = a->type == A_SOURCE ? a->nheld - a->readpos : 0;
    if (bytes < 0)
        bytes = 0;
    if (n > (size_t)bytes)
        n = bytes;
    r = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, r, 0, n, (jbyte *)a->held + a->readpos);
    a->readpos += n;
    a->posn += n;
    return r;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_AudioSourceFile_create(JNIEnv *env, jobject obj, jstring name)
{
    create_file(env, obj, name, A_SOURCE);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_AudioSourceFile_flushFile(JNIEnv *env, jobject obj)
{
    Java_com_veldetix_speech_Audio_flush(env, obj);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_AudioSourceFile_destroy(JNIEnv *env, jobject obj)
{
    destroy(env, obj);
}

/* sends an MCI command; throws with MCI's error text when it fails */
static int mci(JNIEnv *env, char *reply, size_t size, const char *format, ...)
{
    char cmd[1200];
    int err;
    va_list ap;
    va_start(ap, format);
    vsnprintf(cmd, sizeof cmd, format, ap);
    va_end(ap);
    speech_lock();
    err = mci_send(cmd, reply, size);
    speech_unlock();
    if (err)
        throw_speech(env, mci_error(err), 0x80040000 | err);
    return err;
}

/* the MMDevice's alias, checking that it has a peer */
static const char *alias(JNIEnv *env, jobject obj, char *buf)
{
    jstring s;
    const char *c;
    if (!peer_of(env, obj, K_MMDEV))
        return NULL;
    s = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "alias", "Ljava/lang/String;"));
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, 64, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

#define DEVICE char name[64], reply[80]; if (!alias(env, obj, name)) return

JNIEXPORT jint JNICALL Java_com_veldetix_speech_MMDevice_create(JNIEnv *env, jobject obj, jstring name)
{
    char reply[64];
    const char *c = (*env)->GetStringUTFChars(env, name, NULL);
    int err = mci(env, reply, sizeof reply, "open new type waveaudio alias %s", c);
    (*env)->ReleaseStringUTFChars(env, name, c);
    if (err)
        return 0;
    int *open = malloc(sizeof(int));
    *open = 1;
    set_obj_id(env, obj, peer_new(K_MMDEV, open));
    return atoi(reply);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_MMDevice_setPCM(JNIEnv *env, jobject obj, jbyte stereo, jbyte bits, jint rate)
{
    DEVICE;
    mci(env, reply, sizeof reply, "set %s channels %d bitspersample %d samplespersec %d", name, stereo ? 2 : 1, bits, rate);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_MMDevice_record(JNIEnv *env, jobject obj)
{
    DEVICE;
    mci(env, reply, sizeof reply, "record %s", name);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_MMDevice_stop(JNIEnv *env, jobject obj)
{
    DEVICE;
    mci(env, reply, sizeof reply, "stop %s", name);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_MMDevice_save(JNIEnv *env, jobject obj, jstring file)
{
    const char *c;
    DEVICE;
    c = (*env)->GetStringUTFChars(env, file, NULL);
    mci(env, reply, sizeof reply, "save %s \"%s\"", name, c);
    (*env)->ReleaseStringUTFChars(env, file, c);
}

/* closes the device if it is open; errors are ignored */
JNIEXPORT void JNICALL Java_com_veldetix_speech_MMDevice_close(JNIEnv *env, jobject obj)
{
    int *open;
    DEVICE;
    open = peer_find(obj_id(env, obj), K_MMDEV);
    if (*open) {
        snprintf(reply, sizeof reply, "close %s", name);
        speech_lock();
        mci_send(reply, reply, sizeof reply);
        speech_unlock();
    }
    *open = 0;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_MMDevice_destroy(JNIEnv *env, jobject obj)
{
    if (peer_find(obj_id(env, obj), K_MMDEV)) {
        Java_com_veldetix_speech_MMDevice_close(env, obj);
        free(peer_detach(env, obj, K_MMDEV));
    }
}

JNIEXPORT jstring JNICALL Java_com_veldetix_speech_MMDevice_sendString(JNIEnv *env, jclass cls, jstring command)
{
    char reply[256];
    const char *c = (*env)->GetStringUTFChars(env, command, NULL);
    int err = mci(env, reply, sizeof reply, "%s", c);
    (*env)->ReleaseStringUTFChars(env, command, c);
    return err ? NULL : (*env)->NewStringUTF(env, reply);
}
