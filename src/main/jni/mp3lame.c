/*
 * The "mp3lame" JNI library behind com.dralatro.lame.Encode, over Debian's LAME (libmp3lame).
 * init keeps an encoder's settings under the caller's id; setPath names the output of the
 * encoder last set up; the file is opened by the first encodeData with samples, and
 * encodeData(null, 0) flushes and closes it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <lame/lame.h>

typedef struct Encoder {
	jint id;
	int channels, samplerate, bitrate, quality;
	char *path;
	FILE *out;
	lame_t lame;
	struct Encoder *next;
} Encoder;

static Encoder *encoders = NULL;
static Encoder *current = NULL;

static lame_t open_lame(Encoder *e)
{
	lame_t lame = lame_init();
	lame_set_num_channels(lame, e->channels);
	lame_set_in_samplerate(lame, e->samplerate);
	lame_set_out_samplerate(lame, e->samplerate);
	lame_set_brate(lame, e->bitrate);
	lame_set_mode(lame, e->channels == 1 ? MONO : JOINT_STEREO);
	lame_set_quality(lame, e->quality);
	if (lame_init_params(lame) < 0) {
		lame_close(lame);
		return NULL;
	}
	return lame;
}

/* writes the last frames and the info tag, then closes the file */
static void close_output(Encoder *e)
{
	unsigned char buf[7200];
	int n;
	if (e->out == NULL)
		return;
	n = lame_encode_flush(e->lame, buf, sizeof(buf));
	if (n > 0)
		fwrite(buf, 1, n, e->out);
	lame_mp3_tags_fid(e->lame, e->out);
	fclose(e->out);
	lame_close(e->lame);
	e->out = NULL;
	e->lame = NULL;
	free(e->path);
	e->path = NULL;
}

static int encode(Encoder *e, const short *pcm, int samples)
{
	int size = (int) (1.25 * samples + 7200);
	unsigned char *buf = malloc(size);
	int n = e->channels == 2 ? lame_encode_buffer_interleaved(e->lame, (short *) pcm, samples, buf, size)
			: lame_encode_buffer(e->lame, pcm, pcm, samples, buf, size);
	if (n > 0 && fwrite(buf, 1, n, e->out) != (size_t) n)
		n = -1;
	free(buf);
	return n;
}

JNIEXPORT void JNICALL Java_com_dralatro_lame_Encode_init(JNIEnv *env, jclass cls, jint id,
		jint channels, jint samplerate, jint bitrate, jint quality, jint maker)
{
	Encoder *e = calloc(1, sizeof(Encoder));
	e->id = id;
	e->channels = channels;
	e->samplerate = samplerate;
	e->bitrate = bitrate;
	e->quality = quality;
	e->next = encoders;
	encoders = e;
	current = e;
}

JNIEXPORT void JNICALL Java_com_dralatro_lame_Encode_setPath(JNIEnv *env, jclass cls, jstring out)
{
	const char *path;
	if (current == NULL)
		return;
	close_output(current);
	path = (*env)->GetStringUTFChars(env, out, NULL);
	current->path = strdup(path);
	(*env)->ReleaseStringUTFChars(env, out, path);
}

JNIEXPORT jint JNICALL Java_com_dralatro_lame_Encode_encodeData(JNIEnv *env, jclass cls,
		jshortArray buffer, jint samples)
{
	jshort *pcm;
	int n;
	if (current == NULL)
		return -1;
	if (buffer == NULL) {
		close_output(current);
		return 0;
	}
	if (current->out == NULL) {
		if (current->path == NULL || (current->lame = open_lame(current)) == NULL)
			return -1;
		current->out = fopen(current->path, "wb");
		if (current->out == NULL) {
			lame_close(current->lame);
			current->lame = NULL;
			return -1;
		}
	}
	pcm = (*env)->GetShortArrayElements(env, buffer, NULL);
	n = encode(current, pcm, samples);
	(*env)->ReleaseShortArrayElements(env, buffer, pcm, JNI_ABORT);
	return n;
}

JNIEXPORT void JNICALL Java_com_dralatro_lame_Encode_destroy(JNIEnv *env, jclass cls, jint id)
{
	Encoder **p = &encoders;
	while (*p != NULL && (*p)->id != id)
		p = &(*p)->next;
	if (*p != NULL) {
		Encoder *e = *p;
		*p = e->next;
		close_output(e);
		if (current == e)
			current = encoders;
		free(e);
	}
}

/* encodes a raw 16-bit PCM file with the settings of the encoder last set up */
JNIEXPORT jint JNICALL Java_com_dralatro_lame_Encode_encodeFile(JNIEnv *env, jclass cls,
		jstring pcmPath, jstring mp3Path)
{
	short pcm[8192];
	size_t samples;
	int ret = 0;
	const char *in_path, *out_path;
	FILE *in;
	Encoder e;
	if (current == NULL)
		return -1;
	e = *current;
	in_path = (*env)->GetStringUTFChars(env, pcmPath, NULL);
	out_path = (*env)->GetStringUTFChars(env, mp3Path, NULL);
	in = fopen(in_path, "rb");
	e.out = in ? fopen(out_path, "wb") : NULL;
	e.lame = e.out ? open_lame(&e) : NULL;
	e.path = NULL;
	if (e.lame == NULL) {
		ret = -1;
	} else {
		while ((samples = fread(pcm, sizeof(short), 8192 / e.channels * e.channels, in)) > 0)
			if (encode(&e, pcm, samples / e.channels) < 0)
				ret = -1;
		close_output(&e);
	}
	if (e.out != NULL)
		fclose(e.out);
	if (in != NULL)
		fclose(in);
	(*env)->ReleaseStringUTFChars(env, pcmPath, in_path);
	(*env)->ReleaseStringUTFChars(env, mp3Path, out_path);
	return ret;
}
