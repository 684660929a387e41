/*
 * Shows the watch settings screen: switches for call, SMS, email and IM notifications, anti-lost
 * and brightness, plus rows that open other screens or format the watch's file system.
 * onCreateView only finds the views, while onResume loads each switch from AppConfig and then
 * attaches listeners. Because the values are set before the listeners exist, restoring them on the
 * first resume writes nothing back. Switch changes are saved to AppConfig under the same keys that
 * initViews reads; the anti-lost switch also messages the core service, and the brightness switch
 * changes the system auto-brightness mode. loadEnabledListeners checks the system's enabled
 * notification listeners and labels the notification row as enabled or not.
 */
package com.zalvazo.smartwatch.mobile;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleEntity;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleOperationState;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zalvazo.smartwatch.mobile.common.AppConfig;
import com.zalvazo.smartwatch.mobile.common.BrightnessTools;
import com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager;
import com.zalvazo.smartwatch.mobile.core.service.SmartWatchCoreService;
import com.zalvazo.smartwatch.mobile.data.mode.Device;
import com.zalvazo.smartwristband.db.SqliteHelper;

public class DeviceSettingFragment extends CustomFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The label whose text loadEnabledListeners rewrites on every resume.
     */
    private TextView mNotificationName;
    /**
     * A clickable row that opens the system notification listener settings.
     */
    private View mNotificationEnable;

    private Switch mCallSwitch;
    private Switch mSmsSwitch;
    private Switch mEmailSwitch;
    private Switch mImSwitch;
    private Switch mAntiLostSwitch;
    private Switch mBrightSwitch;
    private View mAntiLostLayout;
    private View mFontLayout;
    private View mCardLayout;
    private View mFsFormatLayout;
    private View mAlarmLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.smart_watch_setting_layout, null);
        // The pull-to-refresh view's loading indicators are hidden, and no refresh handling is
        // attached to it here.
        PullToRefreshScrollView pullToRefreshScrollView=(PullToRefreshScrollView)root.findViewById(R.id.watch_setting_scrollView);
        pullToRefreshScrollView.hideAllLoadingViews();
        mNotificationEnable = root.findViewById(R.id.notification_layout);
        mNotificationName = (TextView) root.findViewById(R.id.notification_name);
        mCallSwitch = (Switch) root.findViewById(R.id.call_switch);
        mSmsSwitch = (Switch) root.findViewById(R.id.sms_switch);
        mEmailSwitch = (Switch) root.findViewById(R.id.email_switch);
        mAntiLostSwitch = (Switch) root.findViewById(R.id.loss_switch);
        mImSwitch = (Switch) root.findViewById(R.id.im_switch);
        mBrightSwitch = (Switch) root.findViewById(R.id.brightness_switch);
        mAntiLostLayout = root.findViewById(R.id.anti_lost_layout);
        mFontLayout = root.findViewById(R.id.font_layout);
        mCardLayout = root.findViewById(R.id.card_layout);
        mFsFormatLayout = root.findViewById(R.id.fs_format_layout);
        mAlarmLayout = root.findViewById(R.id.alarm_setting_layout);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initViews runs on every resume and re-reads AppConfig, so values changed on other
        // screens appear when the user returns.
        initViews();
        loadEnabledListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.notification_layout:
                // Opens the system notification-access screen through its action string; when the
                // user returns, onResume runs loadEnabledListeners again and the label reflects
                // any change.
                Intent intent = new Intent(
                        "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivity(intent);
                break;
            case R.id.anti_lost_layout:
                Intent antiLostIntent = new Intent(hostActivity, AntiLostDistanceActivity.class);
                startActivity(antiLostIntent);
                break;
            case R.id.font_layout:
                Intent fontIntent = new Intent(hostActivity, FontDialogActivity.class);
                startActivity(fontIntent);
                break;
            case R.id.card_layout:
                Intent cardIntent = new Intent(hostActivity, UserInformationDialogActivity.class);
                startActivity(cardIntent);
                break;
            case R.id.fs_format_layout:
                fsFormat();
                break;
            case R.id.alarm_setting_layout:
                // The alarm settings are shown through the host activity's fragment switch under
                // the tag "AlarmSettingFragment".
                hostActivity.switchHomeAsUpFragment(new AlarmSettingFragment(), true, "AlarmSettingFragment");
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton bt, boolean bool) {
        switch (bt.getId()) {
            case R.id.call_switch:
                // Each key written here must match the key that initViews reads for the same
                // switch.
                AppConfig.getInstance(hostActivity).setConfigBoolean("call_notification", bool);
                break;
            case R.id.sms_switch:
                AppConfig.getInstance(hostActivity).setConfigBoolean("sms_notification", bool);
                break;
            case R.id.email_switch:
                AppConfig.getInstance(hostActivity).setConfigBoolean("email_notification", bool);
                break;
            case R.id.im_switch:
                AppConfig.getInstance(hostActivity).setConfigBoolean("im_notification", bool);
                break;
            case R.id.loss_switch:
                // The setting is saved before the core service is told, and antiLostEnable may
                // send nothing if no device is bound or the service is not running.
                AppConfig.getInstance(hostActivity).setConfigBoolean("loss_switch", bool);
                antiLostEnable(bool);
                break;
            case R.id.brightness_switch:
                AppConfig.getInstance(hostActivity).setConfigBoolean("bright_switch", bool);
                // When the switch is turned on, system auto-brightness is stopped only if
                // isAutoBrightness reports it active. When it is turned off, auto-brightness is
                // started only if it is not already active.
                if (bool) {
                    if (BrightnessTools.isAutoBrightness(hostActivity.getContentResolver())) {
                        BrightnessTools.stopAutoBrightness(hostActivity);
                    }
                } else {
                    if (!BrightnessTools.isAutoBrightness(hostActivity.getContentResolver())) {
                        BrightnessTools.startAutoBrightness(hostActivity);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Formats only the first bound device, and only when the core service runs, a BLE entity
     * instance exists and that device is connected; otherwise the tap does nothing and shows no
     * message.
     */
    private void fsFormat() {
        if (SqliteHelper.getInstance(getSherlockActivity()).hasBoundDevices()) {
            Device device = SqliteHelper.getInstance(getSherlockActivity())
                    .getBoundDevice().get(0);
            if (CoreServiceManager.getInstance(getSherlockActivity())
                    .isCoreServiceRun()) {

                ZalvaZoSWatchBleEntity zalvaZoSWatchBleEntity = ZalvaZoSWatchBleEntity.getInstance();

                if (zalvaZoSWatchBleEntity != null) {
                    {
                        if (zalvaZoSWatchBleEntity.isConnect(device.getAddress())) {
                            zalvaZoSWatchBleEntity.fsFormat(device.getAddress(), new ZalvaZoBleOperationState() {

                                @Override
                                public boolean bleDeviceWriteStatus(String address, BleDeviceWriteStatus bleDeviceWriteStatus, int writeProgress) {

                                    // A toast is shown for success, timeout or internal error; any
                                    // other write status produces no feedback.
                                    if (bleDeviceWriteStatus == BleDeviceWriteStatus.BLE_WRITE_SUCC) {
                                        Toast.makeText(hostActivity, "fs format succ", Toast.LENGTH_SHORT).show();
                                    } else if (bleDeviceWriteStatus == BleDeviceWriteStatus.BLE_WRITE_TIMEOUT || bleDeviceWriteStatus == BleDeviceWriteStatus.BLE_WRITE_INTERNAL_ERR) {
                                        Toast.makeText(hostActivity, "fs format fail", Toast.LENGTH_SHORT).show();
                                    }
                                    return false;
                                }

                                @Override
                                public boolean bleDeviceReadStatus(String address, BleDeviceReadStatus bleDeviceReadStatus, int readProgress) {
                                    return false;
                                }

                                @Override
                                public boolean bleDeviceRemoteRssiValueRead(String address, int rssiValue) {
                                    return false;
                                }

                                @Override
                                public boolean bleDeviceConnectStatus(String address, BleDeviceConnectStatus bleDeviceConnectStatus) {
                                    return false;
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    private void initViews() {

        mNotificationEnable.setOnClickListener(this);
        mCallSwitch.setChecked(AppConfig.getInstance(hostActivity).getConfigBoolean("call_notification"));
        mSmsSwitch.setChecked(AppConfig.getInstance(hostActivity).getConfigBoolean("sms_notification"));
        mEmailSwitch.setChecked(AppConfig.getInstance(hostActivity).getConfigBoolean("email_notification"));
        mImSwitch.setChecked(AppConfig.getInstance(hostActivity).getConfigBoolean("im_notification"));
        mAntiLostSwitch.setChecked(AppConfig.getInstance(hostActivity).getConfigBoolean("loss_switch"));
        mBrightSwitch.setChecked(AppConfig.getInstance(hostActivity).getConfigBoolean("bright_switch"));

        mCallSwitch.setOnCheckedChangeListener(this);
        mSmsSwitch.setOnCheckedChangeListener(this);
        mEmailSwitch.setOnCheckedChangeListener(this);
        mImSwitch.setOnCheckedChangeListener(this);
        mAntiLostSwitch.setOnCheckedChangeListener(this);
        mBrightSwitch.setOnCheckedChangeListener(this);
        mAntiLostLayout.setOnClickListener(this);
        mFontLayout.setOnClickListener(this);
        mCardLayout.setOnClickListener(this);
        mFsFormatLayout.setOnClickListener(this);
        mAlarmLayout.setOnClickListener(this);
        // The format row is made visible on every resume, whatever its visibility in the layout.
        mFsFormatLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sends MSG_WL_CORE_MONITOR_ENABLE with the first bound device's address to the core service. It is sent only
     * when a device is bound and the service runs.
     */
    private void antiLostEnable(boolean bool) {
        if (SqliteHelper.getInstance(getSherlockActivity()).hasBoundDevices()) {
            Device device = SqliteHelper.getInstance(getSherlockActivity())
                    .getBoundDevice().get(0);
            if (CoreServiceManager.getInstance(getSherlockActivity())
                    .isCoreServiceRun()) {
                Message msgs = new Message();
                msgs.what = SmartWatchCoreService.MSG_WL_CORE_MONITOR_ENABLE;
                msgs.obj = device.getAddress();
                // 1 enables anti-lost, 2 disables it
                msgs.arg1 = bool ? 1 : 2;
                CoreServiceManager.getInstance(getSherlockActivity())
                        .sendMsgToService(msgs);
            }
        }
    }

    /**
     * Reads the secure setting "enabled_notification_listeners", a colon-separated list of
     * flattened component names, and looks for this app's listener class by class name only. For
     * example, "a.b/a.b.X:c.d/com.zalvazo.smartwatch.mobile.notification.listening.NLService"
     * matches on its second entry. A null or empty setting, or entries that unflattenFromString
     * cannot parse, leave the flag false.
     */
    void loadEnabledListeners() {
        boolean enableNotificationListener = false;
        String flat = Settings.Secure.getString(hostActivity
                .getContentResolver(), "enabled_notification_listeners");
        if (flat != null && !"".equals(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (cn.getClassName().equals("com.zalvazo.smartwatch.mobile.notification.listening.NLService")) {
                        enableNotificationListener = true;
                        break;
                    }
                }
            }
        }
        if (enableNotificationListener) {
            // The label is built as "<enable text>  (<state text>)", with two spaces before the
            // parenthesis.
            mNotificationName.setText(hostActivity.getResources().getString(
                    R.string.device_setting_notification_enable)
                    + "  ("
                    + hostActivity.getResources().getString(
                    R.string.device_setting_notification_enabled)
                    + ")");
        } else {
            mNotificationName.setText(hostActivity.getResources().getString(
                    R.string.device_setting_notification_enable)
                    + "  ("
                    + hostActivity.getResources().getString(
                    R.string.device_stting_notification_unenable)
                    + ")");
        }
    }
}
