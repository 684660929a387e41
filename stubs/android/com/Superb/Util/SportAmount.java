// Stand-in for com.Superb.Util.SportAmount (not served by any registry): how many portions of each food
// hold a calorie count, from each portion's weight and its energy per 100 g.
package com.Superb.Util;

import java.util.HashMap;
import java.util.Map;

public class SportAmount {

	/** Food key, energy in kcal per 100 g, grams in one portion. */
	private static final String[] FOODS = { "rice", "ice_cream", "chicken", "chips", "egg", "hamburger", "cuke",
			"apple" };
	private static final float[] KCAL_PER_100G = { 116f, 207f, 190f, 536f, 155f, 254f, 15f, 52f };
	private static final float[] PORTION_GRAMS = { 150f, 100f, 100f, 30f, 50f, 100f, 200f, 180f };

	/**
	 * The portions of each food (a bowl of rice, a scoop of ice cream, a chicken leg, a bag of
	 * chips, an egg, a hamburger, a cucumber, an apple) that hold the given kcal, to one decimal.
	 * Null for a negative count.
	 */
	public static Map<String, Float> getConsumeCalorie(int calorie) {
		if (calorie < 0) {
			return null;
		}
		Map<String, Float> consume = new HashMap<String, Float>();
		for (int i = 0; i < FOODS.length; i++) {
			float portionKcal = KCAL_PER_100G[i] * PORTION_GRAMS[i] / 100f;
			consume.put(FOODS[i], Math.round(calorie / portionKcal * 10f) / 10f);
		}
		return consume;
	}
}
