/* common.c: native peers, errors, the notification queue and the PCM and WAV helpers of the speech library. */
#define _GNU_SOURCE
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "speech.h"

static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

void speech_lock(void)
{
    pthread_mutex_lock(&lock);
}

void speech_unlock(void)
{
    pthread_mutex_unlock(&lock);
}

void throw_speech(JNIEnv *env, const char *msg, int hr)
{
    if ((*env)->ExceptionCheck(env))
        return;
    jclass c = (*env)->FindClass(env, "com/veldetix/speech/SpeechException");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;I)V");
    jobject e = (*env)->NewObject(env, c, m, (*env)->NewStringUTF(env, msg), hr);
    if (e)
        (*env)->Throw(env, e);
}

/* the peer table: id n is slot n - 1 */
typedef struct {
    int kind;
    void *ptr;
} peer_t;
static peer_t *peers;
static int npeers;

int peer_new(int kind, void *ptr)
{
    int i;
    speech_lock();
    for (i = 0; i < npeers && peers[i].kind; i++)
        ;
    if (i == npeers) {
        peers = realloc(peers, sizeof(peer_t) * (npeers = npeers * 2 + 16));
        memset(peers + i, 0, sizeof(peer_t) * (npeers - i));
    }
    peers[i].kind = kind;
    peers[i].ptr = ptr;
    speech_unlock();
    return i + 1;
}

void *peer_find(int id, int kind)
{
    void *p = NULL;
    speech_lock();
    if (id > 0 && id <= npeers && peers[id - 1].kind == kind)
        p = peers[id - 1].ptr;
    speech_unlock();
    return p;
}

void peer_free(int id)
{
    speech_lock();
    if (id > 0 && id <= npeers)
        peers[id - 1].kind = 0;
    speech_unlock();
}

static jfieldID objid_field(JNIEnv *env)
{
    static jfieldID f;
    if (!f)
        f = (*env)->GetFieldID(env, (*env)->FindClass(env, "com/veldetix/speech/NativeObject"), "objID", "I");
    return f;
}

int obj_id(JNIEnv *env, jobject obj)
{
    return (*env)->GetIntField(env, obj, objid_field(env));
}

void set_obj_id(JNIEnv *env, jobject obj, int id)
{
    (*env)->SetIntField(env, obj, objid_field(env), id);
}

/* the peer of a Java object; throws SpeechException when it has none */
void *peer_of(JNIEnv *env, jobject obj, int kind)
{
    void *p = obj ? peer_find(obj_id(env, obj), kind) : NULL;
    if (!p)
        throw_speech(env, "The object has no native peer", E_HANDLE_);
    return p;
}

/* takes the peer away from a Java object; NULL when it has none */
void *peer_detach(JNIEnv *env, jobject obj, int kind)
{
    int id = obj_id(env, obj);
    void *p = peer_find(id, kind);
    if (p) {
        peer_free(id);
        set_obj_id(env, obj, 0);
    }
    return p;
}

/* the notification queue */
typedef struct msg {
    struct msg *next;
    jobject target;
    int reg, type, a, b, c, d;
    jlong time;
} msg_t;
static msg_t *head, *tail;

void msg_post(JNIEnv *env, jobject target, int reg, int type, jlong time, int a, int b, int c, int d)
{
    msg_t *m = calloc(1, sizeof(msg_t));
    m->target = (*env)->NewGlobalRef(env, target);
    m->reg = reg;
    m->type = type;
    m->time = time;
    m->a = a;
    m->b = b;
    m->c = c;
    m->d = d;
    speech_lock();
    if (tail)
        tail->next = m;
    else
        head = m;
    tail = m;
    speech_unlock();
}

/* drops the notifications waiting for registration reg */
void msg_drop(JNIEnv *env, int reg)
{
    msg_t **p, *m;
    speech_lock();
    tail = NULL;
    for (p = &head; (m = *p);) {
        if (m->reg == reg) {
            *p = m->next;
            (*env)->DeleteGlobalRef(env, m->target);
            free(m);
        } else {
            tail = m;
            p = &m->next;
        }
    }
    speech_unlock();
}

static void deliver(JNIEnv *env, msg_t *m)
{
    static const char *names[] = {"attribChanged", "audioStart", "audioStop", "visual",
        "textDataStarted", "textDataDone", "bookMark", "wordPosition"};
    static const char *sigs[] = {"(I)V", "(J)V", "(J)V", "(JCCILcom/veldetix/speech/TTSMouth;)V",
        "(J)V", "(JI)V", "(JI)V", "(JI)V"};
    jclass c = (*env)->GetObjectClass(env, m->target);
    jmethodID id = (*env)->GetMethodID(env, c, names[m->type], sigs[m->type]);
    jobject mouth;
    jclass mc;
    switch (m->type) {
    case M_ATTRIB:
        (*env)->CallVoidMethod(env, m->target, id, m->a);
        break;
    case M_VISUAL:
        mc = (*env)->FindClass(env, "com/veldetix/speech/TTSMouth");
        mouth = (*env)->AllocObject(env, mc);
        if (m->d) { /* the mouth is open for a vowel */
            (*env)->SetByteField(env, mouth, (*env)->GetFieldID(env, mc, "mouthHeight", "B"), 100);
            (*env)->SetByteField(env, mouth, (*env)->GetFieldID(env, mc, "mouthWidth", "B"), 60);
            (*env)->SetByteField(env, mouth, (*env)->GetFieldID(env, mc, "jawOpen", "B"), 100);
        }
        (*env)->CallVoidMethod(env, m->target, id, m->time, (jchar)m->a, (jchar)m->b, m->c, mouth);
        break;
    case M_DONE:
    case M_BOOKMARK:
    case M_POSITION:
        (*env)->CallVoidMethod(env, m->target, id, m->time, m->a);
        break;
    default:
        (*env)->CallVoidMethod(env, m->target, id, m->time);
    }
}

/* delivers the waiting notifications on this thread; returns how many */
int msg_deliver(JNIEnv *env)
{
    int n = 0;
    msg_t *m;
    while (!(*env)->ExceptionCheck(env)) {
        speech_lock();
        if ((m = head) && !(head = m->next))
            tail = NULL;
        speech_unlock();
        if (!m)
            break;
        (*env)->PushLocalFrame(env, 16);
        deliver(env, m);
        (*env)->PopLocalFrame(env, NULL);
        (*env)->DeleteGlobalRef(env, m->target);
        free(m);
        n++;
    }
    return n;
}

JNIEXPORT jint JNICALL Java_com_veldetix_speech_NativeObject_processMessages(JNIEnv *env, jclass cls)
{
    return msg_deliver(env);
}

static void put32(unsigned char *p, unsigned v)
{
    p[0] = v;
    p[1] = v >> 8;
    p[2] = v >> 16;
    p[3] = v >> 24;
}

/* a 44-byte PCM WAV header for len bytes of data */
void wav_header(unsigned char h[44], const fmt_t *f, unsigned len)
{
    int align = f->channels * f->bits / 8;
    memcpy(h, "RIFF\0\0\0\0WAVEfmt \20\0\0\0\1\0", 22);
    put32(h + 4, 36 + len);
    h[22] = f->channels;
    h[23] = 0;
    put32(h + 24, f->rate);
    put32(h + 28, f->rate * align);
    h[32] = align;
    h[33] = 0;
    h[34] = f->bits;
    h[35] = 0;
    memcpy(h + 36, "data", 4);
    put32(h + 40, len);
}

static unsigned get32(const unsigned char *p)
{
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24;
}

/* reads a PCM WAV file; returns -1 when it is not one */
int wav_read(const char *path, fmt_t *f, unsigned char **data, size_t *len)
{
    FILE *in = fopen(path, "rb");
    unsigned char h[12], *buf;
    unsigned size;
    int fmt = 0;
    if (!in)
        return -1;
    if (fread(h, 1, 12, in) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) {
        fclose(in);
        return -1;
    }
    while (fread(h, 1, 8, in) == 8) {
        size = get32(h + 4);
        if (!memcmp(h, "data", 4) && fmt) {
            buf = malloc(size ? size : 1);
            *len = fread(buf, 1, size, in);
            *data = buf;
            fclose(in);
            return 0;
        }
        buf = malloc(size + 1);
        if (fread(buf, 1, size + (size & 1), in) < size) {
            free(buf);
            break;
        }
        if (!memcmp(h, "fmt ", 4) && size >= 16 && buf[0] == 1 && buf[1] == 0) {
            f->channels = buf[2];
            f->rate = get32(buf + 4);
            f->bits = buf[14];
            fmt = 1;
        }
        free(buf);
    }
    fclose(in);
    return -1;
}

/* converts 16-bit mono samples to a format the way com.veldetix.sound does: frames repeated or
   dropped for the rate, the high byte kept for 8 bits, the sample copied for stereo */
size_t pcm_convert(const short *in, size_t n, int rate, const fmt_t *to, unsigned char **out)
{
    int frame = to->channels * to->bits / 8;
    size_t i, j, k, len = (size_t)((double)n * to->rate / rate) * frame;
    unsigned char *o = *out = malloc(len + 1);
    for (i = 0; i < n; i++) {
        for (j = (size_t)((double)i * to->rate / rate); j < (size_t)((double)(i + 1) * to->rate / rate); j++) {
            for (k = 0; k < to->channels; k++) {
                if (to->bits == 8) {
                    o[j * frame + k] = in[i] >> 8;
                } else {
                    o[j * frame + 2 * k] = in[i];
                    o[j * frame + 2 * k + 1] = in[i] >> 8;
                }
            }
        }
    }
    return len;
}

audio_t *audio_new(int type)
{
    audio_t *a = calloc(1, sizeof(audio_t));
    a->type = type;
    a->fmt.channels = 1;
    a->fmt.rate = 22050;
    a->fmt.bits = 16;
    a->level = 0xffff;
    return a;
}

/* writes the WAV header of a file dest for what the file holds */
void audio_flush_file(audio_t *a)
{
    unsigned char h[44];
    wav_header(h, &a->fmt, a->written);
    fseek(a->file, 0, SEEK_SET);
    fwrite(h, 1, 44, a->file);
    fflush(a->file);
}

void audio_free(audio_t *a)
{
    if (a->file) {
        audio_flush_file(a);
        fclose(a->file);
    }
    free(a->held);
    free(a);
}

static void pass_on(audio_t *a, const unsigned char *data, size_t len)
{
    a->posn += len;
    if (a->type == A_MM) {
        speaker_play(a->device, &a->fmt, data, len);
    } else if (a->file) {
        fseek(a->file, 0, SEEK_END);
        a->written += fwrite(data, 1, len, a->file);
    }
}

/* a dest receives data in its own format: scaled by its level, then held or passed on */
void audio_write(audio_t *a, const unsigned char *data, size_t len)
{
    unsigned char *d = malloc(len + 1);
    size_t i;
    memcpy(d, data, len);
    for (i = 0; a->level != 0xffff && i + a->fmt.bits / 8 <= len; i += a->fmt.bits / 8) {
        if (a->fmt.bits == 8) {
            d[i] = (signed char)d[i] * a->level / 0xffff;
        } else {
            short s = (short)(d[i] | d[i + 1] << 8) * a->level / 0xffff;
            d[i] = s;
            d[i + 1] = s >> 8;
        }
    }
    a->total += len;
    if (a->stopped) {
        a->held = realloc(a->held, a->nheld + len);
        memcpy(a->held + a->nheld, d, len);
        a->nheld += len;
    } else {
        pass_on(a, d, len);
    }
    free(d);
}

/* start(): a dest passes on what it held */
void audio_start(audio_t *a)
{
    a->stopped = 0;
    if (a->type != A_SOURCE && a->nheld) {
        pass_on(a, a->held, a->nheld);
        a->nheld = 0;
    }
}

/* prints a line to Java's standard output */
void println(JNIEnv *env, const char *text)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, sys,
            (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, m, (*env)->NewStringUTF(env, text));
}
