package com.zalvazo.smartwatch.mobile.common;

/**
 * App-wide events that MainActivity hands to every screen registered with
 * addOnSystemNotifyListener.
 */
public interface OnSystemNotifyListenner {

	public void OnUserLogin();

	public void OnUserLoginOut();

	/** The bound watch connected, disconnected or changed. */
	public void OnDeviceStatusChanged();

	/** Health records from the watch were stored. */
	public void OnDatasTransfered();

	public void OnRefresh();

	/**
	 * A server push arrived or was read. show tells whether its badge should be visible, and
	 * actionType names the push, such as "Invite", "SOS", "ReplyDataCenter" or
	 * "ReplyGroupMessage".
	 */
	public void OnPushNotification(boolean show, String actionType);
}
