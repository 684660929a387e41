package cn.zalvazo.vigor.api.SmartWatch;

/**
 * The event an alarm on the watch raises.
 */
public class PendingEvent {
}
