/* speech.h: declarations shared by the speech library's JNI sources and its device stand-ins. */
#ifndef VELDETIX_SPEECH_H
#define VELDETIX_SPEECH_H

#include <jni.h>
#include <stddef.h>
/* the declarations that javac -h made from the Java classes */
#include "com_veldetix_speech_Audio.h"
#include "com_veldetix_speech_AudioDest.h"
#include "com_veldetix_speech_AudioDestFile.h"
#include "com_veldetix_speech_AudioDestMultimedia.h"
#include "com_veldetix_speech_AudioSource.h"
#include "com_veldetix_speech_AudioSourceFile.h"
#include "com_veldetix_speech_MMDevice.h"
#include "com_veldetix_speech_NativeObject.h"
#include "com_veldetix_speech_TTSEnum.h"
#include "com_veldetix_speech_TTSMode.h"

/* HRESULT-style error codes carried by SpeechException */
#define E_FAIL_ 0x80004005
#define E_INVALIDARG_ 0x80070057
#define E_HANDLE_ 0x80070006
#define E_NOTFOUND_ 0x80070490

/* kinds of native peers */
enum { K_ENUM = 1, K_MODE, K_AUDIO, K_SINK, K_MMDEV };

/* notification types */
enum { M_ATTRIB, M_START, M_STOP, M_VISUAL, M_STARTED, M_DONE, M_BOOKMARK, M_POSITION };

/* PCM format */
typedef struct {
    int channels, rate, bits;
} fmt_t;

/* an Audio object: a file or speaker dest, or a file source */
enum { A_FILE, A_MM, A_SOURCE };
typedef struct {
    int type;
    fmt_t fmt;
    int level, claimed, stopped, device;
    long long total, posn;
    unsigned char *held;  /* dest: what arrived while stopped; source: the file's data */
    size_t nheld, readpos;
    void *file;           /* FILE* of a file dest */
    size_t written;
} audio_t;

void speech_lock(void);
void speech_unlock(void);
void throw_speech(JNIEnv *env, const char *msg, int hr);

int peer_new(int kind, void *ptr);
void *peer_find(int id, int kind);
void peer_free(int id);
int obj_id(JNIEnv *env, jobject obj);
void set_obj_id(JNIEnv *env, jobject obj, int id);
void *peer_of(JNIEnv *env, jobject obj, int kind);
void *peer_detach(JNIEnv *env, jobject obj, int kind);

void msg_post(JNIEnv *env, jobject target, int reg, int type, jlong time, int a, int b, int c, int d);
void msg_drop(JNIEnv *env, int reg);
int msg_deliver(JNIEnv *env);

void wav_header(unsigned char h[44], const fmt_t *f, unsigned len);
int wav_read(const char *path, fmt_t *f, unsigned char **data, size_t *len);
size_t pcm_convert(const short *in, size_t n, int rate, const fmt_t *to, unsigned char **out);

audio_t *audio_new(int type);
void audio_free(audio_t *a);
void audio_write(audio_t *a, const unsigned char *data, size_t len);
void audio_start(audio_t *a);
void audio_flush_file(audio_t *a);
void println(JNIEnv *env, const char *text);

/* the speaker stand-in (stubs/speaker.c) */
int speaker_open(int device);
void speaker_play(int device, const fmt_t *f, const unsigned char *data, size_t len);

/* the MCI stand-in (stubs/mci.c) */
int mci_send(const char *command, char *reply, size_t size);
const char *mci_error(int code);

#endif
