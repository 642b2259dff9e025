/* tts.c: the text-to-speech natives: eSpeak NG as the engine, its voices as TTS modes, TTSEnum and TTSMode. */
#include <ctype.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <espeak-ng/speak_lib.h>
#include "speech.h"

#define RATE 22050
#define CHARSET_TEXT 0
#define CHARSET_IPAPHONETIC 1
#define CHARSET_ENGINEPHONETIC 2
#define MFG "eSpeak NG"
#define ENGINE_ID "eSpeak NG engine"

/* what attribChanged reports (SAPI 4's TTSNSAC_ values) */
enum { ATTR_REALTIME, ATTR_PITCH, ATTR_SPEED, ATTR_VOLUME };
/* the flags of TTSNotifySink and TTSBufNotifySink */
enum { N_ATTRIB = 1, N_START = 2, N_STOP = 4, N_VISUAL = 8 };
enum { B_DONE = 1, B_STARTED = 2, B_BOOKMARK = 4, B_POSITION = 8 };

/* a TTS mode: one installed voice */
typedef struct {
    char *name, *ident, *lang;
    int gender, age;
    jshort langid;
    jbyte id[16];
} voice_t;

static voice_t *voices;
static int nvoices, started;

/* LANGIDs of the languages that TTSModeInfoImpl names */
static const struct {
    const char *code;
    jshort id;
} langids[] = {
    {"af", 0x0436}, {"sq", 0x041C}, {"ar", 0x3801}, {"en-gb", 0x0809}, {"en-us", 0x0409},
    {"fr-fr", 0x040C}, {"de", 0x0407}, {"es", 0x040A}, {"es-419", 0x580A}, {"ja", 0x0411},
    {"cmn", 0x0804}, {"el", 0x0408}, {"ru", 0x0419}, {NULL, 0}};

/* what one synthesis produced */
typedef struct {
    int type, pos, ms;
    char name[9];
} event_t;

typedef struct {
    short *wav;
    size_t n, cap;
    event_t *ev;
    int nev, evcap;
} synth_t;

static synth_t *current;

static int synth_cb(short *wav, int n, espeak_EVENT *e)
{
    synth_t *s = current;
    if (wav && n > 0) {
        if (s->n + n > s->cap)
            s->wav = realloc(s->wav, (s->cap = (s->n + n) * 2) * sizeof(short));
        memcpy(s->wav + s->n, wav, n * sizeof(short));
        s->n += n;
    }
    for (; e && e->type; e++) {
        if (e->type != espeakEVENT_WORD && e->type != espeakEVENT_PHONEME)
            continue;
        if (s->nev == s->evcap)
            s->ev = realloc(s->ev, (s->evcap = s->evcap * 2 + 16) * sizeof(event_t));
        s->ev[s->nev].type = e->type;
        s->ev[s->nev].pos = e->text_position;
        s->ev[s->nev].ms = e->audio_position;
        memset(s->ev[s->nev].name, 0, 9);
        if (e->type == espeakEVENT_PHONEME)
            memcpy(s->ev[s->nev].name, e->id.string, 8);
        s->nev++;
    }
    return 0;
}

/* the 16-byte mode id: FNV-1a of the voice's identifier, with two seeds */
static void make_id(const char *s, jbyte *id)
{
    int h, i;
    for (h = 0; h < 2; h++) {
        unsigned long long x = h ? 0x84222325cbf29ce4ULL : 0xcbf29ce484222325ULL;
        const char *p;
        for (p = s; *p; p++)
            x = (x ^ (unsigned char)*p) * 0x100000001b3ULL;
        for (i = 0; i < 8; i++)
            id[h * 8 + i] = x >> (8 * i);
    }
}

/* starts the engine once; throws when it cannot */
static int engine(JNIEnv *env)
{
    int i, j;
    speech_lock();
    if (!started && espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL,
            espeakINITIALIZE_PHONEME_EVENTS | espeakINITIALIZE_DONT_EXIT) > 0) {
        const espeak_VOICE **list = espeak_ListVoices(NULL);
        espeak_SetSynthCallback(synth_cb);
        for (i = 0; list[i]; i++)
            ;
        voices = calloc(i + 1, sizeof(voice_t));
        for (i = 0; list[i]; i++) {
            voice_t *v = &voices[nvoices];
            if (!strncmp(list[i]->identifier, "mb/", 3))
                continue; /* MBROLA voices need MBROLA, which eSpeak NG does not bring */
            v->name = strdup(list[i]->name);
            v->ident = strdup(list[i]->identifier);
            v->lang = strdup(list[i]->languages + 1);
            v->gender = list[i]->gender == 1 ? 2 : list[i]->gender == 2 ? 1 : 0;
            v->age = list[i]->age;
            for (j = 0; langids[j].code; j++)
                if (!strcasecmp(langids[j].code, v->lang))
                    v->langid = langids[j].id;
            make_id(v->ident, v->id);
            nvoices++;
        }
        started = nvoices > 0;
    }
    speech_unlock();
    if (!started)
        throw_speech(env, "The speech engine cannot be started", E_FAIL_);
    return started;
}

static int default_voice(void)
{
    int i;
    for (i = 0; i < nvoices; i++)
        if (!strcmp(voices[i].ident, "gmw/en"))
            return i;
    return 0;
}

/* text waiting to be spoken */
typedef struct item {
    struct item *next;
    jchar *text;
    int len, charset;
    jobject bufsink;
} item_t;

typedef struct {
    char *word, *pron;
    int charset, alllangs;
} entry_t;

typedef struct {
    int reg;
    jobject sink;
} sinkref_t;

typedef struct {
    int voice, pitch, speed, volume, realtime, paused;
    jobject dest;  /* the AudioDest it speaks into, or NULL */
    audio_t *own;  /* else the multimedia device it speaks into */
    long long produced;
    item_t *head, *tail;
    entry_t *lex;
    int nlex;
    sinkref_t *sinks;
    int nsinks;
} ttsmode_t;

#define MODE(obj) ttsmode_t *m = peer_of(env, obj, K_MODE); if (!m) return
#define READY(r) if (m->voice < 0) { throw_speech(env, "The TTS mode is not initialised", E_FAIL_); return r; }

/* Java calls on a TTSModeInfo or Language */
static jobject get_obj(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    return (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig));
}

static jint get_int(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
    return sig[2] == 'S' ? (*env)->CallShortMethod(env, o, m) : (*env)->CallIntMethod(env, o, m);
}

static void call(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig), ap);
    va_end(ap);
}

static int str_differs(JNIEnv *env, jobject o, const char *getter, const char *value)
{
    jstring s = get_obj(env, o, getter, "()Ljava/lang/String;");
    const char *c;
    int r;
    if (!s)
        return 0;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    r = strcmp(c, value) != 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static int bytes_differ(JNIEnv *env, jobject o, const char *getter, const jbyte *value)
{
    jbyteArray b = get_obj(env, o, getter, "()[B");
    jbyte v[16];
    if (!b)
        return 0;
    if ((*env)->GetArrayLength(env, b) != 16)
        return 1;
    (*env)->GetByteArrayRegion(env, b, 0, 16, v);
    return memcmp(v, value, 16) != 0;
}

/* whether a voice equals the fields that the caller has set in tti */
static int matches(JNIEnv *env, jobject tti, voice_t *v)
{
    jobject lang = get_obj(env, tti, "getLanguage", "()Lcom/veldetix/speech/Language;");
    jint g = get_int(env, tti, "getGender", "()S"), age = get_int(env, tti, "getAge", "()S");
    if (bytes_differ(env, tti, "getEngineId", (const jbyte *)ENGINE_ID) || bytes_differ(env, tti, "getModeId", v->id)
            || str_differs(env, tti, "getMfgName", MFG) || str_differs(env, tti, "getProductName", v->ident)
            || str_differs(env, tti, "getModeName", v->name) || str_differs(env, tti, "getSpeaker", v->name)
            || str_differs(env, tti, "getStyle", "normal") || (g && g != v->gender) || (age && age != v->age)
            || get_int(env, tti, "getFeatures", "()I") || get_int(env, tti, "getInterfaces", "()I")
            || get_int(env, tti, "getEngineFeatures", "()I"))
        return 0;
    if (lang) {
        jshort id = get_int(env, lang, "getLanguageId", "()S");
        if ((id && id != v->langid) || str_differs(env, lang, "getDialect", v->lang))
            return 0;
    }
    return 1;
}

static jbyteArray bytes(JNIEnv *env, const jbyte *b)
{
    jbyteArray a = (*env)->NewByteArray(env, 16);
    (*env)->SetByteArrayRegion(env, a, 0, 16, b);
    return a;
}

#define STR(s) (*env)->NewStringUTF(env, s)

static void fill(JNIEnv *env, jobject tti, voice_t *v)
{
    jobject lang = get_obj(env, tti, "getLanguage", "()Lcom/veldetix/speech/Language;");
    call(env, tti, "setEngineId", "([B)V", bytes(env, (const jbyte *)ENGINE_ID));
    call(env, tti, "setModeId", "([B)V", bytes(env, v->id));
    call(env, tti, "setMfgName", "(Ljava/lang/String;)V", STR(MFG));
    call(env, tti, "setProductName", "(Ljava/lang/String;)V", STR(v->ident));
    call(env, tti, "setModeName", "(Ljava/lang/String;)V", STR(v->name));
    call(env, tti, "setSpeaker", "(Ljava/lang/String;)V", STR(v->name));
    call(env, tti, "setStyle", "(Ljava/lang/String;)V", STR("normal"));
    call(env, tti, "setGender", "(S)V", (jshort)v->gender);
    call(env, tti, "setAge", "(S)V", (jshort)v->age);
    call(env, tti, "setFeatures", "(I)V", 0);
    call(env, tti, "setInterfaces", "(I)V", 0);
    call(env, tti, "setEngineFeatures", "(I)V", 0);
    if (!lang) {
        jclass c = (*env)->FindClass(env, "com/veldetix/speech/LanguageImpl");
        lang = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
        call(env, tti, "setLanguage", "(Lcom/veldetix/speech/Language;)V", lang);
    }
    call(env, lang, "setLanguageId", "(S)V", v->langid);
    call(env, lang, "setDialect", "(Ljava/lang/String;)V", STR(v->lang));
}

/* TTSEnum: its peer is its position in the list of modes */
JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSEnum_create(JNIEnv *env, jobject obj)
{
    set_obj_id(env, obj, peer_new(K_ENUM, calloc(1, sizeof(int))));
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSEnum_destroy(JNIEnv *env, jobject obj)
{
    free(peer_detach(env, obj, K_ENUM));
}

#define ENUM int *pos = peer_of(env, obj, K_ENUM); if (!pos) return

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSEnum_init(JNIEnv *env, jobject obj)
{
    ENUM;
    engine(env);
}

JNIEXPORT jboolean JNICALL Java_com_veldetix_speech_TTSEnum_next(JNIEnv *env, jobject obj, jobject tti)
{
    ENUM JNI_FALSE;
    if (!engine(env))
        return JNI_FALSE;
    while (*pos < nvoices) {
        voice_t *v = &voices[(*pos)++];
        int match;
        (*env)->PushLocalFrame(env, 32);
        match = matches(env, tti, v);
        (*env)->PopLocalFrame(env, NULL);
        if (match) {
            fill(env, tti, v);
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSEnum_skip(JNIEnv *env, jobject obj, jint n)
{
    ENUM;
    *pos = *pos + n > nvoices ? nvoices : *pos + n < 0 ? 0 : *pos + n;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSEnum_reset(JNIEnv *env, jobject obj)
{
    ENUM;
    *pos = 0;
}

/* the index of the mode with this id; the engine's default for an all-zero id; throws for another */
static int find_voice(JNIEnv *env, jbyteArray id)
{
    jbyte b[16], zero[16] = {0};
    int i;
    if (!engine(env))
        return -1;
    if (!id || (*env)->GetArrayLength(env, id) != 16) {
        throw_speech(env, "A mode id has 16 bytes", E_INVALIDARG_);
        return -1;
    }
    (*env)->GetByteArrayRegion(env, id, 0, 16, b);
    if (!memcmp(b, zero, 16))
        return default_voice();
    for (i = 0; i < nvoices; i++)
        if (!memcmp(b, voices[i].id, 16))
            return i;
    throw_speech(env, "No TTS mode has this id", E_NOTFOUND_);
    return -1;
}


JNIEXPORT jobject JNICALL Java_com_veldetix_speech_TTSEnum_select(JNIEnv *env, jobject obj, jbyteArray id, jobject dest)
{
    jclass c;
    jobject mode;
    int voice;
    ENUM NULL;
    if ((voice = find_voice(env, id)) < 0)
        return NULL;
    c = (*env)->FindClass(env, "com/veldetix/speech/TTSMode");
    mode = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    Java_com_veldetix_speech_TTSMode_create(env, mode);
    if (dest)
        Java_com_veldetix_speech_TTSMode_initAudioDestObject(env, mode, dest);
    ((ttsmode_t *)peer_find(obj_id(env, mode), K_MODE))->voice = voice;
    return (*env)->ExceptionCheck(env) ? NULL : mode;
}

/* TTSMode */
static void free_item(JNIEnv *env, item_t *it)
{
    if (it->bufsink)
        (*env)->DeleteGlobalRef(env, it->bufsink);
    free(it->text);
    free(it);
}

static void purge(JNIEnv *env, ttsmode_t *m)
{
    item_t *it;
    while ((it = m->head)) {
        m->head = it->next;
        free_item(env, it);
    }
    m->tail = NULL;
}

static void release_dest(JNIEnv *env, ttsmode_t *m)
{
    if (m->dest) {
        audio_t *a = peer_find(obj_id(env, m->dest), K_AUDIO);
        if (a)
            a->claimed = 0;
        (*env)->DeleteGlobalRef(env, m->dest);
        m->dest = NULL;
    }
    if (m->own)
        audio_free(m->own);
    m->own = NULL;
}

static audio_t *mode_dest(JNIEnv *env, ttsmode_t *m)
{
    if (m->dest)
        return peer_of(env, m->dest, K_AUDIO);
    if (!m->own) {
        m->own = audio_new(A_MM);
        m->own->claimed = 1;
    }
    return m->own;
}

static int flags(JNIEnv *env, jobject sink, const char *cls)
{
    jclass c = (*env)->FindClass(env, cls);
    int f = (*env)->GetByteField(env, sink, (*env)->GetFieldID(env, c, "listenFlags", "B"));
    (*env)->DeleteLocalRef(env, c);
    return f;
}

/* queues a notification for each sink that listens for it */
static void notify(JNIEnv *env, ttsmode_t *m, int flag, int type, jlong time, int a, int b, int c, int d)
{
    int i;
    for (i = 0; i < m->nsinks; i++)
        if (flags(env, m->sinks[i].sink, "com/veldetix/speech/TTSNotifySink") & flag)
            msg_post(env, m->sinks[i].sink, m->sinks[i].reg, type, time, a, b, c, d);
}

/* text for the engine, with the index in the caller's text of each of its characters */
typedef struct {
    char *s;
    size_t len, cap, nchar;
    int *map;
} text_t;

static void put(text_t *t, const char *s, size_t n, int from)
{
    size_t i;
    if (t->len + n + 1 > t->cap) {
        t->cap = (t->len + n + 1) * 2;
        t->s = realloc(t->s, t->cap);
        t->map = realloc(t->map, t->cap * sizeof(int));
    }
    for (i = 0; i < n; i++) {
        if ((s[i] & 0xC0) != 0x80)
            t->map[t->nchar++] = from;
        t->s[t->len++] = s[i];
    }
    t->s[t->len] = 0;
}

static int utf8(jchar c, char *o)
{
    if (c < 0x80) {
        o[0] = c;
        return 1;
    }
    if (c < 0x800) {
        o[0] = 0xC0 | c >> 6;
        o[1] = 0x80 | (c & 0x3F);
        return 2;
    }
    o[0] = 0xE0 | c >> 12;
    o[1] = 0x80 | (c >> 6 & 0x3F);
    o[2] = 0x80 | (c & 0x3F);
    return 3;
}

static int lex_find(ttsmode_t *m, const char *word)
{
    int i;
    for (i = 0; i < m->nlex; i++)
        if (!strcasecmp(m->lex[i].word, word))
            return i;
    return -1;
}

#define IS_WORD(c) ((c) >= 0x80 || isalnum(c))

typedef struct {
    size_t at;
    int id;
} mark_t;

/* builds the engine's text: \mrk=N\ tags become marks, words in the lexicon their pronunciation */
static int build(ttsmode_t *m, item_t *it, text_t *t, mark_t *marks)
{
    int i = 0, j, k, n, nmarks = 0;
    char u[4], *word;
    if (it->charset == CHARSET_ENGINEPHONETIC)
        put(t, "[[", 2, 0);
    while (i < it->len) {
        jchar c = it->text[i];
        if (it->charset == CHARSET_TEXT && c == '\\' && i + 5 < it->len) {
            for (j = 0; j < 5 && it->text[i + j] == "\\mrk="[j]; j++)
                ;
            for (k = i + 5; j == 5 && k < it->len && isdigit(it->text[k]); k++)
                ;
            if (j == 5 && k > i + 5 && k < it->len && it->text[k] == '\\') {
                marks[nmarks].at = t->nchar;
                marks[nmarks].id = 0;
                for (j = i + 5; j < k; j++)
                    marks[nmarks].id = marks[nmarks].id * 10 + it->text[j] - '0';
                nmarks++;
                i = k + 1;
                continue;
            }
        }
        if (it->charset == CHARSET_TEXT && m->nlex && IS_WORD(c) && (i == 0 || !IS_WORD(it->text[i - 1]))) {
            for (j = i; j < it->len && IS_WORD(it->text[j]); j++)
                ;
            word = calloc(3 * (j - i) + 1, 1);
            for (n = 0, k = i; k < j; k++)
                n += utf8(it->text[k], word + n);
            k = lex_find(m, word);
            free(word);
            if (k >= 0) {
                entry_t *e = &m->lex[k];
                int phonetic = e->charset == CHARSET_ENGINEPHONETIC;
                put(t, "[[", phonetic ? 2 : 0, i);
                put(t, e->pron, strlen(e->pron), i);
                put(t, "]]", phonetic ? 2 : 0, i);
                i = j;
                continue;
            }
        }
        put(t, u, utf8(c, u), i++);
    }
    if (it->charset == CHARSET_ENGINEPHONETIC)
        put(t, "]]", 2, it->len);
    put(t, "", 0, it->len);
    return nmarks;
}

/* the engine's phonemes for a text, in IPA or its own notation */
static char *phonemes(const char *text, int mode)
{
    const void *p = text;
    const char *ph;
    size_t len = 0;
    char *r = calloc(1, 1);
    while (p && (ph = espeak_TextToPhonemes(&p, espeakCHARS_UTF8, mode))) {
        r = realloc(r, len + strlen(ph) + 2);
        len += sprintf(r + len, len ? " %s" : "%s", ph);
    }
    return r;
}

static void use_voice(ttsmode_t *m)
{
    espeak_SetVoiceByName(voices[m->voice].ident);
    espeak_SetParameter(espeakRATE, m->speed, 0);
    espeak_SetParameter(espeakPITCH, m->pitch, 0);
    espeak_SetParameter(espeakVOLUME, m->volume * 100 / 0xffff, 0);
}

#define IS_VOWEL(p) ((p)[0] && strchr("aeiouAEIOUV@30&", (p)[0]))

/* speaks one text into the mode's dest and queues its notifications */
static void speak_item(JNIEnv *env, ttsmode_t *m, item_t *it)
{
    audio_t *a = mode_dest(env, m);
    text_t t = {0};
    synth_t s = {0};
    mark_t *marks = calloc(it->len / 6 + 1, sizeof(mark_t));
    int nmarks, mark = 0, i, j, tok = 0, ntok = 0, bufflags = 0;
    char *phon = NULL, *tokens[4096], *save, *w;
    unsigned char *out;
    size_t len;
    jlong base = m->produced * 1000 / (RATE * 2), end;
    if (!a) {
        free(marks);
        return;
    }
    nmarks = build(m, it, &t, marks);
    speech_lock();
    use_voice(m);
    current = &s;
    espeak_Synth(t.s, t.len + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8 | espeakPHONEMES, NULL, NULL);
    current = NULL;
    if (m->nsinks) /* the phonemes with their stress marks, for visual */
        phon = phonemes(t.s, '|' << 8);
    speech_unlock();
    for (w = phon ? strtok_r(phon, " |", &save) : NULL; w && ntok < 4096; w = strtok_r(NULL, " |", &save))
        tokens[ntok++] = w;
    end = base + s.n * 1000 / RATE;
    if (it->bufsink)
        bufflags = flags(env, it->bufsink, "com/veldetix/speech/TTSBufNotifySink");
    notify(env, m, N_START, M_START, base, 0, 0, 0, 0);
    if (bufflags & B_STARTED)
        msg_post(env, it->bufsink, 0, M_STARTED, base, 0, 0, 0, 0);
    for (i = 0; i < s.nev; i++) {
        event_t *e = &s.ev[i];
        if (e->type == espeakEVENT_WORD) {
            size_t at = e->pos > 0 ? e->pos - 1 : 0;
            for (; mark < nmarks && marks[mark].at <= at; mark++)
                if (bufflags & B_BOOKMARK)
                    msg_post(env, it->bufsink, 0, M_BOOKMARK, base + e->ms, marks[mark].id, 0, 0, 0);
            if (bufflags & B_POSITION)
                msg_post(env, it->bufsink, 0, M_POSITION, base + e->ms, t.map[at < t.nchar ? at : t.nchar - 1], 0, 0, 0);
        } else if (e->name[0] != '_') {
            int stress = 0;
            char next = '_';
            for (j = i + 1; j < s.nev; j++)
                if (s.ev[j].type == espeakEVENT_PHONEME && s.ev[j].name[0] != '_') {
                    next = s.ev[j].name[0];
                    break;
                }
            for (j = tok; j < ntok && j < tok + 4; j++) {
                char *p = tokens[j], bare[16];
                int k = 0;
                for (; *p && k < 15; p++)
                    if (*p != '\'' && *p != ',')
                        bare[k++] = *p;
                bare[k] = 0;
                if (!strcmp(bare, e->name)) {
                    stress = strpbrk(tokens[j], "',") != NULL;
                    tok = j + 1;
                    break;
                }
            }
            notify(env, m, N_VISUAL, M_VISUAL, base + e->ms, e->name[0], next, stress, IS_VOWEL(e->name));
        }
    }
    for (; mark < nmarks; mark++)
        if (bufflags & B_BOOKMARK)
            msg_post(env, it->bufsink, 0, M_BOOKMARK, end, marks[mark].id, 0, 0, 0);
    len = pcm_convert(s.wav, s.n, RATE, &a->fmt, &out);
    audio_write(a, out, len);
    m->produced += s.n * 2;
    notify(env, m, N_STOP, M_STOP, end, 0, 0, 0, 0);
    if (bufflags & B_DONE)
        msg_post(env, it->bufsink, 0, M_DONE, end, 0, 0, 0, 0);
    free(out);
    free(s.wav);
    free(s.ev);
    free(t.s);
    free(t.map);
    free(marks);
    free(phon);
}

static void run_queue(JNIEnv *env, ttsmode_t *m)
{
    item_t *it;
    while (!m->paused && (it = m->head) && !(*env)->ExceptionCheck(env)) {
        if (!(m->head = it->next))
            m->tail = NULL;
        speak_item(env, m, it);
        free_item(env, it);
    }
}

static item_t *new_item(JNIEnv *env, jstring text, int charset, jobject bufsink)
{
    item_t *it = calloc(1, sizeof(item_t));
    it->len = (*env)->GetStringLength(env, text);
    it->text = malloc((it->len + 1) * sizeof(jchar));
    (*env)->GetStringRegion(env, text, 0, it->len, it->text);
    it->charset = charset;
    it->bufsink = bufsink ? (*env)->NewGlobalRef(env, bufsink) : NULL;
    return it;
}

/* queues a text and speaks the queue unless the mode is paused */
static void queue(JNIEnv *env, jobject obj, jstring text, int charset, jobject bufsink, int purgeBefore)
{
    item_t *it;
    MODE(obj);
    READY();
    if (charset != CHARSET_TEXT && charset != CHARSET_ENGINEPHONETIC) {
        throw_speech(env, "The engine cannot speak this character set", E_INVALIDARG_);
        return;
    }
    if (purgeBefore)
        purge(env, m);
    it = new_item(env, text, charset, bufsink);
    if (m->tail)
        m->tail->next = it;
    else
        m->head = it;
    m->tail = it;
    run_queue(env, m);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_create(JNIEnv *env, jobject obj)
{
    ttsmode_t *m = calloc(1, sizeof(ttsmode_t));
    m->voice = -1;
    m->pitch = 50;
    m->speed = 175;
    m->volume = 0xffff;
    set_obj_id(env, obj, peer_new(K_MODE, m));
}

static void unregister(JNIEnv *env, ttsmode_t *m, int i)
{
    set_obj_id(env, m->sinks[i].sink, 0);
    msg_drop(env, m->sinks[i].reg);
    peer_free(m->sinks[i].reg);
    (*env)->DeleteGlobalRef(env, m->sinks[i].sink);
    m->sinks[i] = m->sinks[--m->nsinks];
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_destroy(JNIEnv *env, jobject obj)
{
    ttsmode_t *m = peer_detach(env, obj, K_MODE);
    if (!m)
        return;
    while (m->nsinks) {
        call(env, m->sinks[0].sink, "onDestroy", "()V");
        unregister(env, m, 0);
    }
    purge(env, m);
    release_dest(env, m);
    while (m->nlex--) {
        free(m->lex[m->nlex].word);
        free(m->lex[m->nlex].pron);
    }
    free(m->lex);
    free(m->sinks);
    free(m);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_initAudioDestObject(JNIEnv *env, jobject obj, jobject dest)
{
    audio_t *a;
    MODE(obj);
    if (!(a = peer_of(env, dest, K_AUDIO)))
        return;
    if (a->claimed) {
        throw_speech(env, "The audio object is already claimed", E_FAIL_);
        return;
    }
    release_dest(env, m);
    a->claimed = 1;
    m->dest = (*env)->NewGlobalRef(env, dest);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_initAudioDestMM(JNIEnv *env, jobject obj, jint n)
{
    MODE(obj);
    if (speaker_open(n)) {
        throw_speech(env, "There is no such multimedia device", E_INVALIDARG_);
        return;
    }
    release_dest(env, m);
    mode_dest(env, m)->device = n;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_init__(JNIEnv *env, jobject obj)
{
    MODE(obj);
    if (engine(env))
        m->voice = default_voice();
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_init___3B(JNIEnv *env, jobject obj, jbyteArray id)
{
    int voice;
    MODE(obj);
    if ((voice = find_voice(env, id)) >= 0)
        m->voice = voice;
}

JNIEXPORT jshort JNICALL Java_com_veldetix_speech_TTSMode_getPitch(JNIEnv *env, jobject obj)
{
    MODE(obj) 0;
    return m->pitch;
}

JNIEXPORT jint JNICALL Java_com_veldetix_speech_TTSMode_getSpeed(JNIEnv *env, jobject obj)
{
    MODE(obj) 0;
    return m->speed;
}

JNIEXPORT jint JNICALL Java_com_veldetix_speech_TTSMode_getVolume(JNIEnv *env, jobject obj)
{
    MODE(obj) 0;
    return m->volume;
}

JNIEXPORT jint JNICALL Java_com_veldetix_speech_TTSMode_getRealTime(JNIEnv *env, jobject obj)
{
    MODE(obj) 0;
    return m->realtime;
}

/* sets an attribute, within the engine's range, and tells the sinks */
static void set_attrib(JNIEnv *env, jobject obj, int what, int value, int min, int max)
{
    MODE(obj);
    value = value < min ? min : value > max ? max : value;
    *(what == ATTR_PITCH ? &m->pitch : what == ATTR_SPEED ? &m->speed : what == ATTR_VOLUME ? &m->volume : &m->realtime) = value;
    notify(env, m, N_ATTRIB, M_ATTRIB, 0, what, 0, 0, 0);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_setPitch(JNIEnv *env, jobject obj, jshort pitch)
{
    set_attrib(env, obj, ATTR_PITCH, pitch, 0, 100);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_setSpeed(JNIEnv *env, jobject obj, jint speed)
{
    set_attrib(env, obj, ATTR_SPEED, speed, espeakRATE_MINIMUM, espeakRATE_MAXIMUM);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_setVolume(JNIEnv *env, jobject obj, jint volume)
{
    set_attrib(env, obj, ATTR_VOLUME, volume, 0, 0xffff);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_setRealTime(JNIEnv *env, jobject obj, jint realtime)
{
    set_attrib(env, obj, ATTR_REALTIME, realtime, INT_MIN, INT_MAX);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_audioPause(JNIEnv *env, jobject obj)
{
    MODE(obj);
    m->paused = 1;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_audioResume(JNIEnv *env, jobject obj)
{
    MODE(obj);
    m->paused = 0;
    run_queue(env, m);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_audioReset(JNIEnv *env, jobject obj)
{
    MODE(obj);
    purge(env, m);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_inject(JNIEnv *env, jobject obj, jstring text)
{
    item_t *it;
    MODE(obj);
    READY();
    it = new_item(env, text, CHARSET_TEXT, NULL);
    speak_item(env, m, it);
    free_item(env, it);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_getMode(JNIEnv *env, jobject obj, jobject tti)
{
    MODE(obj);
    READY();
    fill(env, tti, &voices[m->voice]);
}

JNIEXPORT jlong JNICALL Java_com_veldetix_speech_TTSMode_getPosn(JNIEnv *env, jobject obj)
{
    MODE(obj) 0;
    return m->produced;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_textData(JNIEnv *env, jobject obj, jbyte charSet, jint attrs, jstring text, jobject bufsink)
{
    queue(env, obj, text, charSet, bufsink, 0);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_speak(JNIEnv *env, jobject obj, jstring text, jboolean purgeBefore, jobject bufsink)
{
    queue(env, obj, text, CHARSET_TEXT, bufsink, purgeBefore);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_speakAndWait(JNIEnv *env, jobject obj, jstring text, jboolean purgeBefore)
{
    queue(env, obj, text, CHARSET_TEXT, NULL, purgeBefore);
    if (!(*env)->ExceptionCheck(env))
        msg_deliver(env);
}

JNIEXPORT jstring JNICALL Java_com_veldetix_speech_TTSMode_phoneme(JNIEnv *env, jobject obj, jbyte charSet, jint attrs, jstring text)
{
    const char *c;
    char *r;
    jstring s;
    MODE(obj) NULL;
    READY(NULL);
    c = (*env)->GetStringUTFChars(env, text, NULL);
    speech_lock();
    use_voice(m);
    r = phonemes(c, charSet == CHARSET_IPAPHONETIC ? espeakPHONEMES_IPA : 0);
    speech_unlock();
    (*env)->ReleaseStringUTFChars(env, text, c);
    s = STR(r);
    free(r);
    return s;
}

/* the engine's dialogs: the stand-in prints each one's title and what it shows */
static void dialog(JNIEnv *env, jobject obj, int which)
{
    char buf[8192];
    int i, n;
    voice_t *v;
    MODE(obj);
    READY();
    v = &voices[m->voice];
    if (which == 0)
        snprintf(buf, sizeof buf, "About\nEngine: %s %s\nVoice: %s", MFG, espeak_Info(NULL), v->name);
    else if (which == 1)
        snprintf(buf, sizeof buf, "General\nSpeed: %d words per minute\nPitch: %d\nVolume: %d", m->speed, m->pitch, m->volume);
    else if (which == 3)
        snprintf(buf, sizeof buf, "Translate\nLanguage: %s", v->lang);
    else
        for (n = snprintf(buf, sizeof buf, "Lexicon"), i = 0; i < m->nlex && n < (int)sizeof buf; i++)
            n += snprintf(buf + n, sizeof buf - n, "\n%s: %s", m->lex[i].word, m->lex[i].pron);
    println(env, buf);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_aboutDlg(JNIEnv *env, jobject obj, jstring parent)
{
    dialog(env, obj, 0);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_generalDlg(JNIEnv *env, jobject obj, jstring parent)
{
    dialog(env, obj, 1);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_lexiconDlg(JNIEnv *env, jobject obj, jstring parent)
{
    dialog(env, obj, 2);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_translateDlg(JNIEnv *env, jobject obj, jstring parent)
{
    dialog(env, obj, 3);
}

JNIEXPORT jint JNICALL Java_com_veldetix_speech_TTSMode__1register(JNIEnv *env, jobject obj, jobject sink)
{
    int reg;
    MODE(obj) 0;
    reg = peer_new(K_SINK, m);
    set_obj_id(env, sink, reg);
    m->sinks = realloc(m->sinks, (m->nsinks + 1) * sizeof(sinkref_t));
    m->sinks[m->nsinks].reg = reg;
    m->sinks[m->nsinks++].sink = (*env)->NewGlobalRef(env, sink);
    return reg;
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_unRegister(JNIEnv *env, jobject obj, jint reg)
{
    int i;
    MODE(obj);
    for (i = 0; i < m->nsinks; i++)
        if (m->sinks[i].reg == reg)
            unregister(env, m, i);
}

/* the lexicon: pronunciations the mode uses when it speaks */
JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_add(JNIEnv *env, jobject obj, jbyte charSet, jstring word, jstring pron, jbyte allLangs)
{
    const char *w, *p;
    int i;
    MODE(obj);
    if (charSet != CHARSET_TEXT && charSet != CHARSET_ENGINEPHONETIC) {
        throw_speech(env, "The engine cannot speak this character set", E_INVALIDARG_);
        return;
    }
    w = (*env)->GetStringUTFChars(env, word, NULL);
    p = (*env)->GetStringUTFChars(env, pron, NULL);
    if ((i = lex_find(m, w)) < 0) {
        m->lex = realloc(m->lex, (m->nlex + 1) * sizeof(entry_t));
        i = m->nlex++;
        m->lex[i].word = strdup(w);
    } else {
        free(m->lex[i].pron);
    }
    m->lex[i].pron = strdup(p);
    m->lex[i].charset = charSet;
    m->lex[i].alllangs = allLangs;
    (*env)->ReleaseStringUTFChars(env, word, w);
    (*env)->ReleaseStringUTFChars(env, pron, p);
}

static int lex_entry(JNIEnv *env, ttsmode_t *m, jstring word)
{
    const char *w = (*env)->GetStringUTFChars(env, word, NULL);
    int i = lex_find(m, w);
    (*env)->ReleaseStringUTFChars(env, word, w);
    if (i < 0)
        throw_speech(env, "The word has no entry in the lexicon", E_NOTFOUND_);
    return i;
}

JNIEXPORT jstring JNICALL Java_com_veldetix_speech_TTSMode_get(JNIEnv *env, jobject obj, jbyte charSet, jstring word, jshort langID, jobject allLangs)
{
    int i;
    MODE(obj) NULL;
    if ((i = lex_entry(env, m, word)) < 0)
        return NULL;
    if (allLangs)
        (*env)->SetByteField(env, allLangs, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, allLangs), "value", "B"), m->lex[i].alllangs);
    return STR(m->lex[i].pron);
}

JNIEXPORT void JNICALL Java_com_veldetix_speech_TTSMode_remove(JNIEnv *env, jobject obj, jstring word, jshort langID)
{
    int i;
    MODE(obj);
    if ((i = lex_entry(env, m, word)) < 0)
        return;
    free(m->lex[i].word);
    free(m->lex[i].pron);
    m->lex[i] = m->lex[--m->nlex];
}
