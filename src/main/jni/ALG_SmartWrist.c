/*
 * libALG_SmartWrist: the JNI side of com.zalvazo.smartwristband.alg.SmartWristAlg.
 *
 * One native method, SmartWristAlg.StepToUserInfo(int steps, float height, float weight,
 * int freq, float[] distance, float[] speed, float[] calorie). It turns a step count into
 * distance, speed and calories with plain textbook formulas and writes them to index 0 of the
 * three out-arrays:
 *
 *   distance  metres   (SqliteHelper stores it; the sport screens show metres, or km above 1000)
 *   speed     km/h     (walking/running speed while moving)
 *   calorie   kcal     (energy spent on those steps)
 *
 * Inputs:
 *   steps   step count of one sport record (or any total); <= 0 gives 0, 0, 0.
 *   height  metres (the Java side converts the stored centimetres to metres). A value above 3
 *           is taken as centimetres; a missing or absurd value falls back to 1.70 m.
 *   weight  kilograms; a missing or absurd value falls back to 60 kg.
 *   freq    length in minutes of the window the steps were counted in (the app passes 8).
 *           steps / freq is the cadence. When that is not a plausible cadence (fewer than 60 or
 *           more than 240 steps a minute: the steps were not walked throughout the window, or
 *           they are a total over a longer time) a normal walking cadence of 100 steps/min is
 *           assumed instead.
 *
 * Model:
 *   stride  = height * k(cadence). k is the usual stride-to-height ratio: 0.415 for normal
 *             walking at 100 steps/min, shorter when slower, up to 0.65..0.80 when running.
 *   distance = steps * stride.
 *   speed    = stride * cadence (m/min), reported in km/h.
 *   calories: ACSM metabolic equations. Oxygen cost per kg = horizontal cost * metres
 *             (0.1 mL/kg/m walking, 0.2 mL/kg/m running, blended between 100 and 134 m/min)
 *             + resting 3.5 mL/kg/min over the time spent moving (steps / cadence);
 *             1 L of O2 ~ 5 kcal. So kcal = weight * (h * metres + 3.5 * minutes) * 5 / 1000.
 *
 * Example: 10000 steps, 1.70 m, 65 kg, freq 8 -> 7055 m, 4.2 km/h, about 343 kcal.
 * Results grow with steps, and calories with weight.
 */
#include <jni.h>
#include <math.h>

#define DEFAULT_HEIGHT_M   1.70
#define DEFAULT_WEIGHT_KG  60.0
#define WALK_CADENCE       100.0   /* steps per minute assumed when the window says nothing */
#define MIN_CADENCE        60.0
#define MAX_CADENCE        240.0

/* Stride / height ratio against cadence (steps/min), piecewise linear between these points. */
static const double K_CADENCE[] = { 60.0, 100.0, 120.0, 160.0, 200.0 };
static const double K_RATIO[]   = { 0.33, 0.415, 0.45,  0.65,  0.80  };
#define K_POINTS ((int)(sizeof(K_CADENCE) / sizeof(K_CADENCE[0])))

static double stride_ratio(double cadence)
{
    int i;
    if (cadence <= K_CADENCE[0])
        return K_RATIO[0];
    for (i = 1; i < K_POINTS; i++) {
        if (cadence <= K_CADENCE[i]) {
            double t = (cadence - K_CADENCE[i - 1]) / (K_CADENCE[i] - K_CADENCE[i - 1]);
            return K_RATIO[i - 1] + t * (K_RATIO[i] - K_RATIO[i - 1]);
        }
    }
    return K_RATIO[K_POINTS - 1];
}

/* ACSM horizontal oxygen cost, mL O2 per kg per metre, for a speed in metres per minute. */
static double horizontal_cost(double metres_per_min)
{
    const double walk_top = 100.0, run_bottom = 134.0;
    if (metres_per_min <= walk_top)
        return 0.1;
    if (metres_per_min >= run_bottom)
        return 0.2;
    return 0.1 + 0.1 * (metres_per_min - walk_top) / (run_bottom - walk_top);
}

static double sane_height_m(double h)
{
    if (isnan(h) || h <= 0.0)
        return DEFAULT_HEIGHT_M;
    if (h > 3.0)                 /* given in centimetres */
        h /= 100.0;
    if (h < 0.5 || h > 2.6)
        return DEFAULT_HEIGHT_M;
    return h;
}

static double sane_weight_kg(double w)
{
    if (isnan(w) || w < 10.0 || w > 400.0)
        return DEFAULT_WEIGHT_KG;
    return w;
}

static void put_result(JNIEnv *env, jfloatArray out, double value)
{
    jfloat v = (jfloat)value;
    if (out == NULL || (*env)->GetArrayLength(env, out) < 1)
        return;
    (*env)->SetFloatArrayRegion(env, out, 0, 1, &v);
}

JNIEXPORT void JNICALL Java_com_zalvazo_smartwristband_alg_SmartWristAlg_StepToUserInfo(
        JNIEnv *env, jclass clazz, jint step, jfloat height, jfloat weight, jint freq,
        jfloatArray distanceOut, jfloatArray speedOut, jfloatArray calorieOut)
{
    double steps, h, w, cadence, stride, metres, minutes, speed_m_min, o2_ml_per_kg, kcal;
    (void)clazz;

    if (step <= 0) {
        put_result(env, distanceOut, 0.0);
        put_result(env, speedOut, 0.0);
        put_result(env, calorieOut, 0.0);
        return;
    }

    steps = (double)step;
    h = sane_height_m((double)height);
    w = sane_weight_kg((double)weight);

    cadence = (freq > 0) ? steps / (double)freq : 0.0;
    if (cadence < MIN_CADENCE || cadence > MAX_CADENCE)
        cadence = WALK_CADENCE;

    stride = h * stride_ratio(cadence);          /* metres per step */
    metres = steps * stride;
    minutes = steps / cadence;                   /* time spent moving */
    speed_m_min = stride * cadence;

    o2_ml_per_kg = horizontal_cost(speed_m_min) * metres + 3.5 * minutes;
    kcal = w * o2_ml_per_kg * 5.0 / 1000.0;

    put_result(env, distanceOut, metres);
    put_result(env, speedOut, speed_m_min * 60.0 / 1000.0);
    put_result(env, calorieOut, kcal);
}
