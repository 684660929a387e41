// Stand-in for com.Superb.Util.SportGoal (not served by any registry): a daily exercise calorie goal
// from the body, and the minutes of walking, running or cycling that burn a calorie count.
package com.Superb.Util;

public class SportGoal {

	/** Sex as the app stores it: 0 man, anything else woman. */
	private static final int SEX_MAN = 0;
	/** The goal uses the resting energy of a body of this age. */
	private static final int REFERENCE_AGE = 30;
	/** Walking and running times are for a body of this height at BMI 22. */
	private static final int REFERENCE_HEIGHT_CM = 170;
	/** Part of the resting energy the goal spends in exercise, and more above BMI 24. */
	private static final float GOAL_SHARE = 0.2f;
	private static final float GOAL_SHARE_OVERWEIGHT = 0.25f;
	/** Metabolic equivalents: walking at 5 km/h, running at 8 km/h, cycling at 16-19 km/h. */
	private static final float MET_WALK = 3.5f;
	private static final float MET_RUN = 8.3f;
	private static final float MET_BIKE = 6.8f;

	/**
	 * Kcal to spend in exercise each day: a share of the resting energy (Mifflin-St Jeor at the
	 * reference age), rounded to tens. Height in cm, weight in kg.
	 */
	public static int BestCalorie(int sex, int height, int weight) {
		float rest = 10f * weight + 6.25f * height - 5f * REFERENCE_AGE + (sex == SEX_MAN ? 5f : -161f);
		float meters = height / 100f;
		float bmi = meters > 0 ? weight / (meters * meters) : 0f;
		float share = bmi > 24f ? GOAL_SHARE_OVERWEIGHT : GOAL_SHARE;
		return Math.max(0, Math.round(rest * share / 10f) * 10);
	}

	/** Minutes of walking that burn the kcal. */
	public static int WalkTime(int caloric) {
		return minutes(caloric, MET_WALK, weightForHeight(REFERENCE_HEIGHT_CM));
	}

	/** Minutes of running that burn the kcal. */
	public static int RunTime(int caloric) {
		return minutes(caloric, MET_RUN, weightForHeight(REFERENCE_HEIGHT_CM));
	}

	/** Minutes of cycling that burn the kcal, for a body of the given height (cm) at BMI 22. */
	public static int BikeTime(int caloric, int height) {
		return minutes(caloric, MET_BIKE, weightForHeight(height > 0 ? height : REFERENCE_HEIGHT_CM));
	}

	private static float weightForHeight(int height) {
		float meters = height / 100f;
		return 22f * meters * meters;
	}

	/** kcal per minute = MET x 3.5 ml O2/kg/min x kg / 200. */
	private static int minutes(int caloric, float met, float weight) {
		float kcalPerMinute = met * 3.5f * weight / 200f;
		return caloric <= 0 ? 0 : (int) Math.ceil(caloric / kcalPerMinute);
	}
}
