package cn.zalvazo.vigor.api.SmartWatch;

/**
 * A vibration pattern for setVibrate.
 */
public class Vibrate {
}
