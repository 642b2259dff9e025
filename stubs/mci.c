/* mci.c: stand-in for MCI, the multimedia command interpreter behind MMDevice. It keeps waveaudio
   devices opened under an alias; their microphone hears silence, so recording gives zero samples
   for the time between record and stop. Commands: open new type waveaudio alias A, set A
   channels N bitspersample N samplespersec N, record A, stop A, save A file, close A, and
   status A mode|length|channels|bitspersample|samplespersec. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include "speech.h"

#define ERR_UNRECOGNIZED_COMMAND 261
#define ERR_DEVICE_NAME 263
#define ERR_KEYWORD 259
#define ERR_PARAM 274
#define ERR_FILE 276
#define ERR_ALIAS_USED 289

typedef struct {
    char alias[64];
    int id, recording;
    fmt_t fmt;
    double start, ms;
} device_t;

static device_t devices[16];
static int next_id = 1;

const char *mci_error(int code)
{
    switch (code) {
    case ERR_UNRECOGNIZED_COMMAND: return "The command is not recognized.";
    case ERR_DEVICE_NAME: return "The device is not open or its alias is not known.";
    case ERR_KEYWORD: return "The command holds an unknown keyword.";
    case ERR_FILE: return "The file cannot be written.";
    case ERR_ALIAS_USED: return "The alias is already in use.";
    default: return "A parameter is missing or wrong.";
    }
}

static double now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

/* splits a command into words; a quoted word may hold spaces */
static int split(char *s, char **w, int max)
{
    int n = 0;
    while (n < max) {
        while (*s == ' ' || *s == '\t')
            s++;
        if (!*s)
            break;
        if (*s == '"') {
            w[n++] = ++s;
            s += strcspn(s, "\"");
        } else {
            w[n++] = s;
            s += strcspn(s, " \t");
        }
        if (*s)
            *s++ = 0;
    }
    return n;
}

static device_t *find(const char *alias)
{
    int i;
    for (i = 0; i < 16; i++)
        if (devices[i].id && !strcasecmp(devices[i].alias, alias))
            return &devices[i];
    return NULL;
}

static long recorded_bytes(device_t *d)
{
    int frame = d->fmt.channels * d->fmt.bits / 8;
    return (long)(d->ms * d->fmt.rate / 1000) * frame;
}

/* sends a command string; returns 0 or an error code, with the reply in reply */
int mci_send(const char *command, char *reply, size_t size)
{
    char buf[1024], *w[16];
    int n, i;
    device_t *d;
    snprintf(buf, sizeof buf, "%s", command);
    n = split(buf, w, 16);
    *reply = 0;
    if (n < 2)
        return n ? ERR_PARAM : ERR_UNRECOGNIZED_COMMAND;
    if (!strcasecmp(w[0], "open")) {
        const char *type = NULL, *alias = NULL;
        for (i = 2; i + 1 < n; i += 2) {
            if (!strcasecmp(w[i], "type"))
                type = w[i + 1];
            else if (!strcasecmp(w[i], "alias"))
                alias = w[i + 1];
            else
                return ERR_KEYWORD;
        }
        if (strcasecmp(w[1], "new") || !type || strcasecmp(type, "waveaudio") || !alias || strlen(alias) > 63)
            return ERR_PARAM;
        if (find(alias))
            return ERR_ALIAS_USED;
        for (i = 0; i < 16 && devices[i].id; i++)
            ;
        if (i == 16)
            return ERR_PARAM;
        d = &devices[i];
        memset(d, 0, sizeof *d);
        strcpy(d->alias, alias);
        d->id = next_id++;
        d->fmt.channels = 1;
        d->fmt.bits = 8;
        d->fmt.rate = 11025;
        snprintf(reply, size, "%d", d->id);
        return 0;
    }
    if (strcasecmp(w[0], "set") && strcasecmp(w[0], "record") && strcasecmp(w[0], "stop")
            && strcasecmp(w[0], "save") && strcasecmp(w[0], "close") && strcasecmp(w[0], "status"))
        return ERR_UNRECOGNIZED_COMMAND;
    if (!(d = find(w[1])))
        return ERR_DEVICE_NAME;
    if (!strcasecmp(w[0], "set")) {
        for (i = 2; i + 1 < n; i += 2) {
            int v = atoi(w[i + 1]);
            if (!strcasecmp(w[i], "channels") && (v == 1 || v == 2))
                d->fmt.channels = v;
            else if (!strcasecmp(w[i], "bitspersample") && (v == 8 || v == 16))
                d->fmt.bits = v;
            else if (!strcasecmp(w[i], "samplespersec") && v > 0)
                d->fmt.rate = v;
            else
                return ERR_KEYWORD;
        }
        return i == n ? 0 : ERR_PARAM;
    }
    if (!strcasecmp(w[0], "record")) {
        if (!d->recording)
            d->start = now_ms();
        d->recording = 1;
    } else if (!strcasecmp(w[0], "stop")) {
        if (d->recording)
            d->ms += now_ms() - d->start;
        d->recording = 0;
    } else if (!strcasecmp(w[0], "save")) {
        unsigned char h[44], *zero;
        long len = recorded_bytes(d);
        FILE *out;
        if (n < 3)
            return ERR_PARAM;
        if (!(out = fopen(w[2], "wb")))
            return ERR_FILE;
        wav_header(h, &d->fmt, len);
        zero = calloc(1, len + 1);
        fwrite(h, 1, 44, out);
        fwrite(zero, 1, len, out);
        free(zero);
        fclose(out);
    } else if (!strcasecmp(w[0], "close")) {
        d->id = 0;
    } else {
        if (n < 3)
            return ERR_PARAM;
        if (!strcasecmp(w[2], "mode"))
            snprintf(reply, size, "%s", d->recording ? "recording" : "stopped");
        else if (!strcasecmp(w[2], "length"))
            snprintf(reply, size, "%ld", (long)d->ms);
        else if (!strcasecmp(w[2], "channels"))
            snprintf(reply, size, "%d", d->fmt.channels);
        else if (!strcasecmp(w[2], "bitspersample"))
            snprintf(reply, size, "%d", d->fmt.bits);
        else if (!strcasecmp(w[2], "samplespersec"))
            snprintf(reply, size, "%d", d->fmt.rate);
        else
            return ERR_KEYWORD;
    }
    return 0;
}
