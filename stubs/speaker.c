/* speaker.c: stand-in for the multimedia audio device 0, the speaker. What it plays is appended
   to the WAV file named by the environment variable SPEAKER_WAV, whose header is kept right after
   each write; when that is unset, the sound is dropped. */
#include <stdio.h>
#include <stdlib.h>
#include "speech.h"

/* 0 when the device exists; device 0 is the only one */
int speaker_open(int device)
{
    return device == 0 ? 0 : -1;
}

void speaker_play(int device, const fmt_t *f, const unsigned char *data, size_t len)
{
    const char *path = getenv("SPEAKER_WAV");
    unsigned char h[44] = {0};
    long size;
    FILE *out;
    if (!path || !*path || (!(out = fopen(path, "r+b")) && !(out = fopen(path, "w+b"))))
        return;
    fseek(out, 0, SEEK_END);
    if ((size = ftell(out)) < 44) {
        fwrite(h, 1, 44 - size, out);
        size = 44;
    }
    fwrite(data, 1, len, out);
    wav_header(h, f, size - 44 + len);
    fseek(out, 0, SEEK_SET);
    fwrite(h, 1, 44, out);
    fclose(out);
}
