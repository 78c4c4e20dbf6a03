/*
 * libSoundBite, the native half of Audio.SoundBite. A bite keeps its samples laid out as in WAV and
 * plays and records them through ALSA on a thread. Its handle is an index into table; 0 is no bite.
 */
#include <jni.h>
#include <alsa/asoundlib.h>
#include <pthread.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAXBITES 1024
#define FRAME(b) (((b)->stereo + 1) * ((b)->bits16 + 1))
#define J(type, name) JNIEXPORT type JNICALL Java_Audio_SoundBite_##name

/** One playback or recording, run by transfer() while busy. */
typedef struct {
    snd_pcm_t *pcm;
    unsigned char *buf;
    int frame, total, pos, *count, err;
    volatile int stop, busy;
} xfer;

typedef struct {
    int stereo, bits16, rate, max, num;
    unsigned char *data;
    xfer io[2];			/* 0 plays, 1 records */
} bite;

static bite *table[MAXBITES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t ended = PTHREAD_COND_INITIALIZER;

static bite *get(jint h)
{
    return h > 0 && h < MAXBITES ? table[h] : NULL;
}

/**
 * Makes a bite with room for max samples and stores its handle in native_object; the handle, or
 * -2 when it cannot be allocated.
 */
static int create(JNIEnv *env, jobject self, int stereo, int bits16, int rate, int max)
{
    int h = 1;
    bite *b = calloc(1, sizeof *b);

    pthread_mutex_lock(&lock);
    while (h < MAXBITES && table[h])
	h++;
    if (b)
	b->data = calloc((size_t)max + 1, (stereo + 1) * (bits16 + 1));
    if (h == MAXBITES || !b || !b->data) {
	pthread_mutex_unlock(&lock);
	if (b)
	    free(b->data);
	free(b);
	return -2;
    }
    table[h] = b;
    pthread_mutex_unlock(&lock);
    b->stereo = stereo;
    b->bits16 = bits16;
    b->rate = rate;
    b->max = max;
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self),
						    "native_object", "I"), h);
    return h;
}

static unsigned get16(unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned get32(unsigned char *p) { return get16(p) | get16(p + 2) << 16; }
static void put16(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; }
static void put32(unsigned char *p, unsigned v) { put16(p, v); put16(p + 2, v >> 16); }

/** Copies n samples from WAV-laid bytes into the Java arrays, or the other way when toJava is 0. */
static void convert(JNIEnv *env, bite *b, unsigned char *data, int n,
		    jshortArray left, jshortArray right, int toJava)
{
    jshortArray arrays[2] = { left, right };
    int step = FRAME(b), c, i;

    for (c = 0; c <= b->stereo; c++) {
	jshort *s = (*env)->GetShortArrayElements(env, arrays[c], NULL);
	unsigned char *p = data + c * (b->bits16 + 1);
	for (i = 0; i < n; i++, p += step) {
	    if (toJava)
		s[i] = b->bits16 ? (jshort)get16(p) : p[0];
	    else if (b->bits16)
		put16(p, s[i]);
	    else
		p[0] = (unsigned char)s[i];
	}
	(*env)->ReleaseShortArrayElements(env, arrays[c], s, toJava ? 0 : JNI_ABORT);
    }
}

/** Opens the device in the bite's format; NULL when it cannot. */
static snd_pcm_t *openpcm(bite *b, snd_pcm_stream_t stream)
{
    snd_pcm_t *pcm;

    if (snd_pcm_open(&pcm, "default", stream, 0) < 0)
	return NULL;
    if (snd_pcm_set_params(pcm, b->bits16 ? SND_PCM_FORMAT_S16_LE : SND_PCM_FORMAT_U8,
			   SND_PCM_ACCESS_RW_INTERLEAVED, b->stereo + 1, b->rate, 1, 500000) < 0) {
	snd_pcm_close(pcm);
	return NULL;
    }
    return pcm;
}

/** The background thread: moves samples between buf and the device until all are done or stop. */
static void *transfer(void *arg)
{
    xfer *x = arg;
    int capture = snd_pcm_stream(x->pcm) == SND_PCM_STREAM_CAPTURE;

    while (*x->count < x->total && !x->stop) {
	unsigned char *at = x->buf + (long)*x->count * x->frame;
	int n = x->total - *x->count < 4096 ? x->total - *x->count : 4096;
	snd_pcm_sframes_t k = capture ? snd_pcm_readi(x->pcm, at, n) : snd_pcm_writei(x->pcm, at, n);
	if (k < 0 && snd_pcm_recover(x->pcm, k, 1) < 0)
	    break;
	if (k > 0)
	    *x->count += k;
    }
    if (x->stop)
	x->err = snd_pcm_drop(x->pcm);
    else if (!capture)
	snd_pcm_drain(x->pcm);
    snd_pcm_close(x->pcm);
    if (!capture)
	free(x->buf);
    pthread_mutex_lock(&lock);
    x->busy = 0;
    pthread_cond_broadcast(&ended);
    pthread_mutex_unlock(&lock);
    return NULL;
}

/** Starts moving total samples of buf on a thread; -1 when the device cannot open, -2 otherwise. */
static int start(bite *b, xfer *x, snd_pcm_stream_t stream, unsigned char *buf, int *count, int total)
{
    pthread_t thread;

    if (x->busy)
	return -2;
    if (!(x->pcm = openpcm(b, stream)))
	return -1;
    x->buf = buf;
    x->frame = FRAME(b);
    x->count = count;
    *count = 0;
    x->total = total;
    x->stop = x->err = 0;
    x->busy = 1;
    if (pthread_create(&thread, NULL, transfer, x)) {
	x->busy = 0;
	snd_pcm_close(x->pcm);
	return -2;
    }
    pthread_detach(thread);
    return 0;
}

/** Waits until x has ended, telling it first to stop when stop is set; -1 when the device failed to stop. */
static int finish(xfer *x, int stop)
{
    pthread_mutex_lock(&lock);
    x->stop |= stop;
    while (x->busy)
	pthread_cond_wait(&ended, &lock);
    pthread_mutex_unlock(&lock);
    return x->err < 0 ? -1 : 0;
}

J(jint, nconstructor)(JNIEnv *env, jobject self, jboolean stereo, jboolean sixteenBit,
		      jint samplesPerSec, jint maxNumSamples)
{
    if (maxNumSamples < 1)
	return -1;
    return create(env, self, stereo, sixteenBit, samplesPerSec, maxNumSamples) < 0 ? -2 : 0;
}

/** Reads a PCM WAV file, 8- or 16-bit, mono or stereo; -1 when it is no such file. */
J(jint, nconstructorload)(JNIEnv *env, jobject self, jstring filename)
{
    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *f = fopen(name, "rb");
    unsigned char h[16], fmt[16] = { 0 };
    int result = -1;

    (*env)->ReleaseStringUTFChars(env, filename, name);
    if (!f)
	return -1;
    if (fread(h, 1, 12, f) == 12 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) {
	while (fread(h, 1, 8, f) == 8) {
	    unsigned size = get32(h + 4), channels = get16(fmt + 2), bits = get16(fmt + 14);
	    if (!memcmp(h, "data", 4)) {
		if (get16(fmt) == 1 && channels && channels <= 2 && (bits == 8 || bits == 16)) {
		    int frame = channels * bits / 8;
		    int handle = create(env, self, channels == 2, bits == 16, get32(fmt + 4), size / frame);
		    if (handle > 0)
			table[handle]->num = fread(table[handle]->data, frame, size / frame, f);
		    result = handle > 0 ? 0 : -2;
		}
		break;
	    }
	    if (!memcmp(h, "fmt ", 4) && size >= 16 && fread(fmt, 1, 16, f) == 16)
		size -= 16;
	    fseek(f, size + (size & 1), SEEK_CUR);
	}
    }
    fclose(f);
    return result;
}

J(void, ndestructor)(JNIEnv *env, jobject self, jint h)
{
    bite *b = get(h);

    if (!b)
	return;
    finish(&b->io[0], 1);
    finish(&b->io[1], 1);
    table[h] = NULL;
    free(b->data);
    free(b);
}

#define GETTER(type, name, value) \
    J(type, name)(JNIEnv *env, jobject self, jint h) { bite *b = get(h); return b ? (value) : 0; }
GETTER(jboolean, ngetIs16bits, b->bits16)
GETTER(jboolean, ngetIsStereo, b->stereo)
GETTER(jint, ngetSamplesPerSec, b->rate)
GETTER(jint, ngetMaxNumSamples, b->max)
GETTER(jint, ngetNumSamples, b->num)
GETTER(jint, ngetSampleRange, b->bits16 ? 65536 : 256)
GETTER(jint, ngetMinSampleRange, b->bits16 ? -32768 : 0)
GETTER(jint, ngetMidSampleRange, b->bits16 ? 0 : 128)
GETTER(jint, ngetMaxSampleRange, b->bits16 ? 32767 : 255)
GETTER(jboolean, ngetIsPlaying, b->io[0].busy)
GETTER(jboolean, ngetIsRecording, b->io[1].busy)

J(jint, nsetNumSamples)(JNIEnv *env, jobject self, jint h, jint numSamples)
{
    bite *b = get(h);

    if (!b || numSamples < 0 || numSamples > b->max)
	return -1;
    b->num = numSamples;
    return 0;
}

/** Writes the current samples as a PCM WAV file; -1 when the disk is full, -2 on other failures. */
J(jint, nsave)(JNIEnv *env, jobject self, jint h, jshortArray left, jshortArray right, jstring filename)
{
    bite *b = get(h);
    const char *name;
    unsigned char *w;
    long size, at, k;
    int fd, failed;

    if (!b || !(w = malloc(44 + (size = (long)b->num * FRAME(b)))))
	return -2;
    memcpy(w, "RIFF", 4);
    put32(w + 4, 36 + size);
    memcpy(w + 8, "WAVEfmt ", 8);
    put32(w + 16, 16);
    put16(w + 20, 1);
    put16(w + 22, b->stereo + 1);
    put32(w + 24, b->rate);
    put32(w + 28, b->rate * FRAME(b));
    put16(w + 32, FRAME(b));
    put16(w + 34, 8 << b->bits16);
    memcpy(w + 36, "data", 4);
    put32(w + 40, size);
    convert(env, b, w + 44, b->num, left, right, 0);
    name = (*env)->GetStringUTFChars(env, filename, NULL);
    fd = open(name, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    (*env)->ReleaseStringUTFChars(env, filename, name);
    failed = fd < 0;
    for (at = 0; !failed && at < 44 + size; at += k)
	failed = (k = write(fd, w + at, 44 + size - at)) < 0;
    if (fd >= 0 && close(fd))
	failed = 1;
    free(w);
    return failed ? (errno == ENOSPC ? -1 : -2) : 0;
}

J(jint, nplayStart)(JNIEnv *env, jobject self, jint h, jshortArray left, jshortArray right)
{
    bite *b = get(h);
    unsigned char *copy;
    int result;

    if (!b || !(copy = malloc((size_t)b->num * FRAME(b) + 1)))
	return -2;
    convert(env, b, copy, b->num, left, right, 0);
    result = start(b, &b->io[0], SND_PCM_STREAM_PLAYBACK, copy, &b->io[0].pos, b->num);
    if (result)
	free(copy);
    return result;
}

J(jint, nplayStop)(JNIEnv *env, jobject self, jint h)
{
    bite *b = get(h);

    return b ? finish(&b->io[0], 1) : -1;
}

J(void, nplayWaitFor)(JNIEnv *env, jobject self, jint h)
{
    bite *b = get(h);

    if (b)
	finish(&b->io[0], 0);
}

J(jint, nrecordStart)(JNIEnv *env, jobject self, jint h)
{
    bite *b = get(h);

    return b ? start(b, &b->io[1], SND_PCM_STREAM_CAPTURE, b->data, &b->num, b->max) : -2;
}

J(jint, nrecordStop)(JNIEnv *env, jobject self, jint h)
{
    bite *b = get(h);

    return b ? finish(&b->io[1], 1) : -1;
}

J(void, nrecordWaitFor)(JNIEnv *env, jobject self, jint h)
{
    bite *b = get(h);

    if (b)
	finish(&b->io[1], 0);
}

/** Waits for any recording, then copies the current samples into left, and right when stereo. */
J(void, nrecordWaitForGet)(JNIEnv *env, jobject self, jint h, jshortArray left, jshortArray right)
{
    bite *b = get(h);

    if (b) {
	finish(&b->io[1], 0);
	convert(env, b, b->data, b->num, left, right, 1);
    }
}
