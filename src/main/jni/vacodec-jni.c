/*
 * libvacodec-jni: the JNI side of com.zalvazo.voice.audioDecode. It decodes the watch's voice
 * frames (IMA ADPCM, 4 bits per sample) into 16-bit PCM and writes recordings as WAV files.
 *
 * Audio: 8000 Hz, mono, 16-bit signed little-endian PCM (the rate VoiceRecognizer asks for).
 *
 * AUDIO DATA FRAME (one BLE notification, sent by the watch between the start and stop control
 * packets; normally 20 bytes, any length from 5 up works):
 *
 *   byte 0       kind: bits 0-2 = 1 (audio data). Bits 3-7 are free; a rolling frame counter
 *                is suggested. The decoder ignores them.
 *   bytes 1-2    first sample / predictor, signed 16-bit, little-endian
 *   byte 3       IMA step index, 0..88
 *   byte 4       reserved, 0
 *   bytes 5..    IMA ADPCM codes, two per byte, LOW nibble first, then high nibble
 *
 * Bytes 1-4 are the standard IMA ADPCM (WAV) block header, so every frame is an independent
 * block: nothing carries over from one frame to the next, and a lost frame costs only its own
 * samples. A frame of n bytes yields 1 + 2*(n-5) samples: the header sample followed by one
 * sample per nibble. A 20-byte frame gives 31 samples (62 PCM bytes, 3.9 ms).
 *
 * Encoding one frame (standard IMA ADPCM encoder, state = predictor p and index i):
 *   put p as bytes 1-2 and i as byte 3, where p is the frame's first sample and i is the index
 *   the encoder reached at the end of the previous frame (0 for the first frame);
 *   for each following sample s:
 *     step = STEP[i]; d = s - p; code = 0; if d < 0 { code = 8; d = -d }
 *     if d >= step      { code |= 4; d -= step }
 *     if d >= step / 2  { code |= 2; d -= step / 2 }
 *     if d >= step / 4  { code |= 1 }
 *     then update p and i exactly as the decoder below does (decode the code just produced),
 *     and pack the codes low nibble first.
 *   STEP and the index table are the standard IMA ADPCM tables (copied below).
 *
 * CONTROL PACKETS (framing done by the Java side, AudioMessageHandler): the watch's start and
 * stop packets have byte 0 = 0, byte 2 = 16, byte 3 = 0x80 and byte 4 = 4 (start) or 2 (stop).
 * Before handing one to decodeAudio2Wav the Java side rewrites byte 0 to 4 (start) or 2 (stop).
 *
 * Natives:
 *   byte[] decode(byte[] frame, byte len)  PCM of one audio data frame (empty array when the
 *                                          frame is not audio data or shorter than 5 bytes).
 *                                          len is frame.length cast to byte; the length used is
 *                                          frame.length when they agree modulo 256.
 *   void setWavPath(String path)           the file the next recording is written to.
 *   void decodeAudio2Wav(byte[] packet)    byte 0 == 4: start, create the WAV file at the path
 *                                          (closing any recording still open);
 *                                          byte 0 == 2: stop, complete and close the file;
 *                                          kind 1: decode the frame and append its PCM.
 *                                          The header sizes are brought up to date and the file
 *                                          flushed after every frame, so it is a valid WAV file
 *                                          to read at any time, even if no stop arrives.
 *   The WAV header is the plain 44-byte PCM one (VoiceRecognizer skips 44 bytes).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define SAMPLE_RATE      8000
#define CHANNELS         1
#define BITS_PER_SAMPLE  16
#define WAV_HEADER_SIZE  44
#define FRAME_HEADER     5      /* kind byte + 4-byte IMA block header */
#define KIND_AUDIO_DATA  1
#define CTRL_START       4
#define CTRL_STOP        2

static const int16_t IMA_STEP[89] = {
    7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
    50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
    337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
    1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
    7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
    24623, 27086, 29794, 32767
};

static const int8_t IMA_INDEX[16] = {
    -1, -1, -1, -1, 2, 4, 6, 8,
    -1, -1, -1, -1, 2, 4, 6, 8
};

/* ---- IMA ADPCM ---------------------------------------------------------------------------- */

static int16_t ima_step(int *predictor, int *index, unsigned code)
{
    int step = IMA_STEP[*index];
    int diff = step >> 3;
    if (code & 4) diff += step;
    if (code & 2) diff += step >> 1;
    if (code & 1) diff += step >> 2;
    if (code & 8) *predictor -= diff; else *predictor += diff;
    if (*predictor > 32767) *predictor = 32767;
    if (*predictor < -32768) *predictor = -32768;
    *index += IMA_INDEX[code & 15];
    if (*index < 0) *index = 0;
    if (*index > 88) *index = 88;
    return (int16_t)*predictor;
}

/* Number of samples in an audio data frame of n bytes, 0 if it is not one. */
static size_t frame_samples(const uint8_t *frame, size_t n)
{
    if (n < FRAME_HEADER || (frame[0] & 0x07) != KIND_AUDIO_DATA)
        return 0;
    return 1 + 2 * (n - FRAME_HEADER);
}

/* Decodes one frame into pcm (frame_samples() entries). Returns the sample count. */
static size_t decode_frame(const uint8_t *frame, size_t n, int16_t *pcm)
{
    size_t count = frame_samples(frame, n), out = 0, i;
    int predictor, index;
    if (count == 0)
        return 0;
    predictor = (int16_t)(frame[1] | (frame[2] << 8));
    index = frame[3];
    if (index > 88) index = 88;
    pcm[out++] = (int16_t)predictor;
    for (i = FRAME_HEADER; i < n; i++) {
        pcm[out++] = ima_step(&predictor, &index, frame[i] & 0x0f);
        pcm[out++] = ima_step(&predictor, &index, frame[i] >> 4);
    }
    return out;
}

static void pcm_to_le_bytes(const int16_t *pcm, size_t count, uint8_t *bytes)
{
    size_t i;
    for (i = 0; i < count; i++) {
        uint16_t s = (uint16_t)pcm[i];
        bytes[2 * i] = (uint8_t)(s & 0xff);
        bytes[2 * i + 1] = (uint8_t)(s >> 8);
    }
}

/* Copies a Java byte[] into malloc'd memory; *len gets its length. NULL if empty or no memory. */
static uint8_t *copy_array(JNIEnv *env, jbyteArray array, size_t *len)
{
    jsize n;
    uint8_t *buf;
    *len = 0;
    if (array == NULL)
        return NULL;
    n = (*env)->GetArrayLength(env, array);
    if (n <= 0)
        return NULL;
    buf = (uint8_t *)malloc((size_t)n);
    if (buf == NULL)
        return NULL;
    (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *)buf);
    *len = (size_t)n;
    return buf;
}

/* ---- WAV writer --------------------------------------------------------------------------- */

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_wav_path = NULL;
static FILE *g_wav = NULL;
static uint32_t g_wav_data_bytes = 0;

static void put_le32(uint8_t *p, uint32_t v)
{
    p[0] = (uint8_t)v; p[1] = (uint8_t)(v >> 8); p[2] = (uint8_t)(v >> 16); p[3] = (uint8_t)(v >> 24);
}

static void put_le16(uint8_t *p, uint16_t v)
{
    p[0] = (uint8_t)v; p[1] = (uint8_t)(v >> 8);
}

static void wav_header(uint8_t h[WAV_HEADER_SIZE], uint32_t data_bytes)
{
    const uint16_t block_align = CHANNELS * BITS_PER_SAMPLE / 8;
    memcpy(h, "RIFF", 4);
    put_le32(h + 4, 36 + data_bytes);
    memcpy(h + 8, "WAVEfmt ", 8);
    put_le32(h + 16, 16);                       /* fmt chunk size */
    put_le16(h + 20, 1);                        /* PCM */
    put_le16(h + 22, CHANNELS);
    put_le32(h + 24, SAMPLE_RATE);
    put_le32(h + 28, SAMPLE_RATE * block_align); /* byte rate */
    put_le16(h + 32, block_align);
    put_le16(h + 34, BITS_PER_SAMPLE);
    memcpy(h + 36, "data", 4);
    put_le32(h + 40, data_bytes);
}

/* Rewrites the header with the current sizes, leaves the position at the end, flushes. */
static void wav_sync(void)
{
    uint8_t h[WAV_HEADER_SIZE];
    if (g_wav == NULL)
        return;
    wav_header(h, g_wav_data_bytes);
    if (fseek(g_wav, 0, SEEK_SET) == 0) {
        fwrite(h, 1, sizeof h, g_wav);
        fseek(g_wav, 0, SEEK_END);
    }
    fflush(g_wav);
}

static void wav_close(void)
{
    if (g_wav == NULL)
        return;
    wav_sync();
    fclose(g_wav);
    g_wav = NULL;
    g_wav_data_bytes = 0;
}

static void wav_open(void)
{
    uint8_t h[WAV_HEADER_SIZE];
    wav_close();
    if (g_wav_path == NULL || g_wav_path[0] == '\0') {
        fprintf(stderr, "vacodec-jni: no WAV path set, recording dropped\n");
        return;
    }
    g_wav = fopen(g_wav_path, "wb");
    if (g_wav == NULL) {
        fprintf(stderr, "vacodec-jni: cannot create %s, recording dropped\n", g_wav_path);
        return;
    }
    g_wav_data_bytes = 0;
    wav_header(h, 0);
    fwrite(h, 1, sizeof h, g_wav);
    fflush(g_wav);
}

static void wav_append_frame(const uint8_t *frame, size_t n)
{
    size_t count;
    int16_t *pcm;
    uint8_t *bytes;
    if (g_wav == NULL)
        return;
    count = frame_samples(frame, n);
    if (count == 0)
        return;
    pcm = (int16_t *)malloc(count * sizeof *pcm);
    bytes = (uint8_t *)malloc(count * 2);
    if (pcm != NULL && bytes != NULL) {
        count = decode_frame(frame, n, pcm);
        pcm_to_le_bytes(pcm, count, bytes);
        if (fwrite(bytes, 1, count * 2, g_wav) == count * 2)
            g_wav_data_bytes += (uint32_t)(count * 2);
        wav_sync();
    }
    free(pcm);
    free(bytes);
}

/* ---- JNI ---------------------------------------------------------------------------------- */

JNIEXPORT jbyteArray JNICALL Java_com_zalvazo_voice_audioDecode_decode(
        JNIEnv *env, jclass clazz, jbyteArray buf, jbyte len)
{
    size_t n = 0, count;
    uint8_t *frame = copy_array(env, buf, &n);
    int16_t *pcm = NULL;
    uint8_t *bytes = NULL;
    jbyteArray result;
    (void)clazz;

    /* len is the frame length squeezed into a byte: trust the array when they agree. */
    if (frame != NULL && (n & 0xff) != ((unsigned)len & 0xff) && ((unsigned)len & 0xff) < n)
        n = (unsigned)len & 0xff;

    count = frame != NULL ? frame_samples(frame, n) : 0;
    if (count > 0) {
        pcm = (int16_t *)malloc(count * sizeof *pcm);
        bytes = (uint8_t *)malloc(count * 2);
        if (pcm == NULL || bytes == NULL) {
            count = 0;
        } else {
            count = decode_frame(frame, n, pcm);
            pcm_to_le_bytes(pcm, count, bytes);
        }
    }

    result = (*env)->NewByteArray(env, (jsize)(count * 2));
    if (result != NULL && count > 0)
        (*env)->SetByteArrayRegion(env, result, 0, (jsize)(count * 2), (const jbyte *)bytes);
    free(frame);
    free(pcm);
    free(bytes);
    return result;
}

JNIEXPORT void JNICALL Java_com_zalvazo_voice_audioDecode_decodeAudio2Wav(
        JNIEnv *env, jclass clazz, jbyteArray buf)
{
    size_t n = 0;
    uint8_t *packet = copy_array(env, buf, &n);
    (void)clazz;
    if (packet == NULL)
        return;
    pthread_mutex_lock(&g_lock);
    if (packet[0] == CTRL_START)
        wav_open();
    else if (packet[0] == CTRL_STOP)
        wav_close();
    else if ((packet[0] & 0x07) == KIND_AUDIO_DATA)
        wav_append_frame(packet, n);
    pthread_mutex_unlock(&g_lock);
    free(packet);
}

JNIEXPORT void JNICALL Java_com_zalvazo_voice_audioDecode_setWavPath(
        JNIEnv *env, jclass clazz, jstring path)
{
    const char *utf;
    char *copy = NULL;
    (void)clazz;
    if (path != NULL) {
        utf = (*env)->GetStringUTFChars(env, path, NULL);
        if (utf == NULL)
            return;                             /* OutOfMemoryError pending */
        copy = strdup(utf);
        (*env)->ReleaseStringUTFChars(env, path, utf);
    }
    pthread_mutex_lock(&g_lock);
    free(g_wav_path);
    g_wav_path = copy;
    pthread_mutex_unlock(&g_lock);
}
