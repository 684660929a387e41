/*
 * Hands out the app's screen fragments through a single shared instance. Each getter looks up its
 * FragmentBuilder key in mFragments and, on a miss, asks the matching FragmentBuilder factory for
 * a new fragment. Nothing in this class adds entries to mFragments, so each getter call returns a
 * new fragment instance. FragmentBuilder holds the key strings and one static factory per screen.
 */
package com.zalvazo.smartwatch.mobile;

import android.content.Context;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.HashMap;
import java.util.Map;

public class FragmentWareHouse {

    /**
     * Created by the first getInstance call; later calls return the same object whatever context
     * they pass.
     */
    private static FragmentWareHouse mInstance;
    /**
     * Keyed by the FragmentBuilder string constants; starts empty in the constructor.
     */
    private Map<String, SherlockFragment> mFragments;

    /**
     * The context argument is not stored or used.
     */
    private FragmentWareHouse(Context context) {
        mFragments = new HashMap<String, SherlockFragment>();
    }

    public static FragmentWareHouse getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new FragmentWareHouse(context);
        }
        return mInstance;
    }

    /**
     * Every getter follows the same lookup-then-build pattern; a returned fragment is not put back
     * into mFragments.
     */
    public SherlockFragment getSportReviewFragment() {
        SherlockFragment fragment = mFragments.get(FragmentBuilder.SPORT_REVIEW_FRAGMENT);
        if (fragment == null) {
            fragment = FragmentBuilder.getSportReviewFragment();
        }
        return fragment;
    }

    public SherlockFragment getSleepReviewFragment() {
        SherlockFragment fragment = mFragments.get(FragmentBuilder.SLEEP_REVIEW_FRAGMENT);
        if (fragment == null) {
            fragment = FragmentBuilder.getSleepReviewFragment();
        }
        return fragment;
    }

    public SherlockFragment getHealthManagerFragment() {
        // The key is HEALTH_MANAGER_FRAGMENT, and the fallback is the factory named
        // getHealthManager.
        SherlockFragment fragment = mFragments.get(FragmentBuilder.HEALTH_MANAGER_FRAGMENT);
        if (fragment == null) {
            fragment = FragmentBuilder.getHealthManager();
        }
        return fragment;
    }

    public SherlockFragment getSportGoalFragment() {
        SherlockFragment fragment = mFragments.get(FragmentBuilder.SPORT_GOAL_FRAGMENT);
        if (fragment == null) {
            fragment = FragmentBuilder.getSportGoalFragment();
        }
        return fragment;
    }

    public SherlockFragment getDataCentreFragment() {
        // A miss builds the data-centre fragment, which is the only factory that attaches
        // arguments.
        SherlockFragment fragment = mFragments.get(FragmentBuilder.DATA_CENTRE_FRAGMENT);
        if (fragment == null) {
            fragment = FragmentBuilder.getDataCentreFragment();
        }
        return fragment;
    }

    public SherlockFragment getTrendFragment() {
        // The lookup uses the constant's value, "TREND_FRAGMENT", not its name.
        SherlockFragment fragment = mFragments.get(FragmentBuilder.SPORT_TREND_FRAGMENT);
        if (fragment == null) {
            fragment = FragmentBuilder.getTrendFragment();
        }
        return fragment;
    }

    public SherlockFragment getMyApplicationFragment() {
        // The "my application" key yields a MyWatchFragment from the builder.
        SherlockFragment fragment = mFragments.get(FragmentBuilder.MY_APPLICATION_FRAGMENT);
        if (fragment == null) {
            fragment = FragmentBuilder.getMyApplicationFragment();
        }
        return fragment;
    }

    public SherlockFragment getSettingsFragment() {
        SherlockFragment fragment = mFragments.get(FragmentBuilder.SETTINGS_FRAGMENT);
        if (fragment == null) {
            fragment = FragmentBuilder.getSettingsFragment();
        }
        return fragment;
    }

    public SherlockFragment getFriendsFragment() {
        SherlockFragment fragment = mFragments.get(FragmentBuilder.FRIENDS_FRAGMENT);
        if (fragment == null) {
            fragment = FragmentBuilder.getFriendsFragment();
        }
        return fragment;
    }

    public SherlockFragment getSocialsFragment() {
        SherlockFragment fragment = mFragments.get(FragmentBuilder.SOCIALS_FRAGMENT);
        if (fragment == null) {
            fragment = FragmentBuilder.getSocialsFragment();
        }
        return fragment;
    }

    public SherlockFragment getMessageFragment() {
        SherlockFragment fragment = mFragments.get(FragmentBuilder.MESSAGE_FRAGMENT);
        if (fragment == null) {
            fragment = FragmentBuilder.getMessageFragment();
        }
        return fragment;
    }

    public SherlockFragment getRaceFragment() {
        SherlockFragment fragment = mFragments.get(FragmentBuilder.RACE_FRAGMENT);
        if (fragment == null) {
            fragment = FragmentBuilder.getRaceFragment();
        }
        return fragment;
    }

    /**
     * Static factories that build a new fragment on each call, plus the string keys used for
     * lookups in mFragments.
     */
    public static class FragmentBuilder {
        public static final String SPORT_REVIEW_FRAGMENT = "SPORT_REVIEW_FRAGMENT";
        public static final String SLEEP_REVIEW_FRAGMENT = "SLEEP_REVIEW_FRAGMENT";
        public static final String SPORT_GOAL_FRAGMENT = "SPORT_GOAL_FRAGMENT";
        public static final String DATA_CENTRE_FRAGMENT = "DATA_CENTRE_FRAGMENT";
        /**
         * The name and the value of this constant differ, so any entry for the trend screen must
         * be stored under this constant rather than under the literal "SPORT_TREND_FRAGMENT".
         */
        public static final String SPORT_TREND_FRAGMENT = "TREND_FRAGMENT";
        public static final String MY_APPLICATION_FRAGMENT = "MY_APPLICATION_FRAGMENT";
        public static final String SETTINGS_FRAGMENT = "SETTINGS_FRAGMENT";
        public static final String FRIENDS_FRAGMENT = "FRIENDS_FRAGMENT";
        public static final String SOCIALS_FRAGMENT = "SOCIALS_FRAGMENT";
        public static final String MESSAGE_FRAGMENT = "MESSAGE_FRAGMENT";
        public static final String RACE_FRAGMENT = "RACE_FRAGMENT";
        public static final String HEALTH_MANAGER_FRAGMENT = "HEALTH_MANAGER_FRAGMENT";
        /**
         * No getter in FragmentWareHouse looks up this key.
         */
        public static final String MY_HEALTH_FRAGMENT = "MY_HEALTH_FRAGMENT";

        public static SherlockFragment getSportReviewFragment() {
            return new SportReviewFrament();
        }

        public static SherlockFragment getSleepReviewFragment() {
            return new SleepReviewFrament();
        }

        public static SherlockFragment getSportGoalFragment() {
            return new SportGoalFragment();
        }

        public static SherlockFragment getDataCentreFragment() {
            // Arguments are set before the fragment is returned. Android rejects setArguments once
            // a fragment is added and its state is saved, so callers must not set them again
            // later.
            FriendDataCentreFragment fragment = new FriendDataCentreFragment();
            Bundle bundle = new Bundle();
            // The fragment receives start_mode 1 under the "start_mode" key in its argument
            // bundle.
            bundle.putInt("start_mode", 1);
            fragment.setArguments(bundle);
            return fragment;
        }

        public static SherlockFragment getTrendFragment() {
            return new TrendFragment();
        }

        public static SherlockFragment getMyApplicationFragment() {
            return new MyWatchFragment();
        }

        public static SherlockFragment getSettingsFragment() {
            return new SettingsFragment();
        }
        
        /**
         * Unlike its neighbours, this factory's name lacks the Fragment suffix;
         * getHealthManagerFragment calls it.
         */
        public static SherlockFragment getHealthManager(){
        	return new HealthManagerFragment();
        }

        public static SherlockFragment getFriendsFragment() {
            return new FriendsFragment();
        }

        public static SherlockFragment getSocialsFragment() {
            return new SocialFragment();
        }

        public static SherlockFragment getMessageFragment() {
            return new MessageFragment();
        }

        public static SherlockFragment getRaceFragment() {
            return new RaceFragment();
        }
    }
}
