/*
 * Lists Bluetooth LE devices found by a scan and, when one is tapped, saves it as the bound device
 * in place of the first existing one. onCreate builds a scan entity whose callback turns each
 * result into an AdRecord and merges it into mBleDevicesLists by MAC address. onResume and the
 * search menu item start a scan, and scan callbacks post messages to mHandler, which refreshes the
 * adapter or hides the progress spinner. The list, adapter and ListView are only created in
 * onCreateView, so the scan callback and the click listener need that view to exist. A tap stops a
 * running scan, rewrites the bound device in the database, uploads config data and pops this
 * fragment off the back stack.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.zalvazo.vigor.api.SmartWatch.ZalvaZoSWatchBleReScanEntity;
import cn.zalvazo.vigor.api.callback.ZalvaZoBleScanInterface;
import cn.zalvazo.vigor.api.core.ZalvaZoVigorApi;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwatch.mobile.adapter.BleDevicesAdapter;
import com.zalvazo.smartwatch.mobile.core.service.CoreServiceManager;
import com.zalvazo.smartwatch.mobile.data.mode.AdRecord;
import com.zalvazo.smartwatch.mobile.data.mode.Device;
import com.zalvazo.smartwatch.mobile.upgrade.DeviceUpgrade;
import com.zalvazo.smartwristband.db.SqliteHelper;

import java.util.ArrayList;
import java.util.List;

public class DeviceSearchFragment extends CustomFragment {

    /**********常量字段定义*******/
    private final static int BLE_SCAN_FIND_DEVICE = 0;//bluetooth scan found device
    private final static int BLE_SCAN_TIMEOUT = 1;//bluetooth scan timeout

    /**********成员字段定义*******/
    private ZalvaZoVigorApi mZalvaZoVigorApi = null;
    /**
     * Created once in onCreate and handed to the API as the scan proxy each time a scan starts;
     * its isScanRuning state decides whether a scan is stopped or started.
     */
    private ZalvaZoSWatchBleReScanEntity mZalvaZoSWatchBleReScanEntity = null;

    private ListView mBleScanDeviceListView = null;
    /**
     * The same list instance is given to the adapter, so adding to or clearing it changes the rows
     * after notifyDataSetChanged, and a row's position indexes this list in the click listener.
     */
    private List<AdRecord> mBleDevicesLists = null;
    private BleDevicesAdapter mBleDevicesAdapter = null;

    /**********生命周期方法定义*******/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取蓝牙操作接口
        mZalvaZoVigorApi = ZalvaZoVigorApi.peekInstance();
        //初始化扫描到设备
        initBleScanEntity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout's root layout parameters are not resolved
        // against the container.
        View view = inflater.inflate(R.layout.wireless_loss_main_layout, null);
        //初始化设备列表
        initDeviceListView(view);
        //初始化操作条
        initActionBar(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        //开始搜索蓝牙设备
        startScanBle();
    }

    @Override
    public void onPause() {
        super.onPause();
        // An active scan is stopped when the fragment leaves the foreground, and the spinner is
        // cleared with it; onResume starts a new scan.
        if (mZalvaZoSWatchBleReScanEntity != null) {
            if (mZalvaZoSWatchBleReScanEntity.isScanRuning()) {
                mZalvaZoVigorApi.StopScanLe();
                //停止刷新
                setRefreshDrawable(false);
            }
        }
    }

    /**********菜单处理方法定义*******/
    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu,
                                    MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 2 is the value matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 2, Menu.NONE, "search")
                .setTitle(R.string.device_search_button)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2:
                if (mZalvaZoSWatchBleReScanEntity != null) {
                    // Only starts a scan when none is running, so repeated taps do not clear the
                    // list in the middle of a scan.
                    if (!mZalvaZoSWatchBleReScanEntity.isScanRuning()) {
                        startScanBle();
                    }
                }
                break;
            default:
                break;
        }
        // Always delegates to the superclass, even after handling the search item.
        return super.onOptionsItemSelected(item);
    }

    /**********初始化方法定义*******/
    //初始化设备列表
    private void initDeviceListView(View view) {
        mBleScanDeviceListView = (ListView) view.findViewById(R.id.scaned_device_list);
        //设置间隔线
        mBleScanDeviceListView.setDivider(getResources().getDrawable(R.drawable.listview_divider));
        //初始化列表数据
        mBleDevicesLists = new ArrayList<AdRecord>();
        //初始化适配器
        mBleDevicesAdapter = new BleDevicesAdapter(hostActivity, mBleDevicesLists);
        //设置适配器
        mBleScanDeviceListView.setAdapter(mBleDevicesAdapter);
        //设置监听器
        mBleScanDeviceListView.setOnItemClickListener(mBleScanDeviceListViewListener);
    }

    //初始化操作条
    private void initActionBar(View view) {
        hostActivity.setActionBarTitle(R.string.my_watch_search_my_device);
    }

    //初始化
    private void initBleScanEntity() {
        mZalvaZoSWatchBleReScanEntity = new ZalvaZoSWatchBleReScanEntity(hostActivity, new ZalvaZoBleScanInterface() {
            @Override
            public void bleDeviceScaned(String bluetoothDeviceName, String bluetoothDeviceAddress, int rssi, byte[] scanRecord) {
                // parseScanRecord can return null, and such a result is dropped; otherwise the
                // record carries the name, RSSI, a distance estimated from that RSSI, and the
                // address.
                AdRecord adRecord = AdRecord.parseScanRecord(bluetoothDeviceName, rssi, getDistanceByRssi(rssi), bluetoothDeviceAddress, scanRecord);
                if (adRecord != null) {
                    //在列表中添加蓝牙设备
                    addDeviceToListView(adRecord);
                }
            }

            @Override
            public void bleDeviceScanTimeOut() {
                // The timeout goes through mHandler, so the spinner is changed on the thread the
                // Handler was created on rather than on the thread that runs the callback.
                mHandler.sendEmptyMessage(BLE_SCAN_TIMEOUT);
            }
        });
    }

    /*********方法定义**************/
    //搜索蓝牙设备
    private void startScanBle() {
        // When the Bluetooth LE service is not running, only a toast is shown and no scan or list
        // change happens.
        if (mZalvaZoVigorApi.isBluetoothLeServiceRunning()) {
            //设置刷新符显示
            setRefreshDrawable(true);
            //设置扫描蓝牙设备监听器
            mZalvaZoVigorApi.setZalvaZoBleScanProxy(mZalvaZoSWatchBleReScanEntity);
            //开始搜索蓝牙设备
            mZalvaZoVigorApi.StartScanLe();
            //清除当前列表中设备
            mBleDevicesLists.clear();
            //启动蓝牙设备搜索
            Toast.makeText(hostActivity, R.string.device_search_start, Toast.LENGTH_SHORT).show();

        } else {
            Toast.makeText(hostActivity, R.string.device_search_disable, Toast.LENGTH_SHORT).show();
        }
    }

    //在列表中添加BLE设备
    private void addDeviceToListView(AdRecord adRecord) {
        // Deduplicates by MAC address: a known device keeps its position and only gets the new
        // distance and RSSI, while a new address is appended at the end; the refresh message is
        // sent in both cases so updated values are redrawn.
        boolean isInList = false;
        for (AdRecord item : mBleDevicesLists) {
            if (item.getMaccAdress().equals(adRecord.getMaccAdress())) {
                item.setDistance(adRecord.getDistance());
                item.setRssi(adRecord.getRssi());
                isInList = true;
                break;
            }
        }
        if (!isInList) {
            //有新的设备添加进来
            mBleDevicesLists.add(adRecord);
        }
        //发出更新UI消息
        mHandler.sendEmptyMessage(BLE_SCAN_FIND_DEVICE);
    }

    //设置刷新符状态
    private void setRefreshDrawable(boolean isShow) {
        if (isShow) {
            // Does nothing when the fragment is not attached to an activity.
            if (getSherlockActivity() != null) {
                getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
            }
        } else {
            if (getSherlockActivity() != null) {
                getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }

    //距离计算方法
    private double getDistanceByRssi(int rssi) {
        // Estimates distance as 10^((|rssi| - 75) / 60); for example, -75 gives 10^0 = 1.0, -135
        // gives 10^1 = 10, and -45 gives 10^-0.5, about 0.32.
        int iABS = Math.abs(rssi);
        double power = (iABS - 75) / (10 * 6.0);
        return Math.pow(10, power);
    }

    class RssiFilterArray {
        public double[] filter;
    }

    /*********消息处理定义**************/
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BLE_SCAN_FIND_DEVICE:
                    mBleDevicesAdapter.notifyDataSetChanged();
                    break;
                case BLE_SCAN_TIMEOUT:
                    //停止刷新
                    setRefreshDrawable(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**********绑定事件监听器定义*******/
    private AdapterView.OnItemClickListener mBleScanDeviceListViewListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // The scan is stopped first so that no further results change mBleDevicesLists while
            // the tapped entry is being read.
            if(mZalvaZoSWatchBleReScanEntity != null)
            {
                if(mZalvaZoSWatchBleReScanEntity.isScanRuning())
                {
                    mZalvaZoVigorApi.StopScanLe();
                    //停止刷新
                    setRefreshDrawable(false);
                }
            }
            //看已绑定设备是否存在
            if (SqliteHelper.getInstance(hostActivity).hasBoundDevices()) {
                // Only the first bound device is removed. The core service, when running, is told
                // first.
                if (CoreServiceManager.getInstance(hostActivity).isCoreServiceRun()) {
                    //通知服务删除设备
                    CoreServiceManager.getInstance(hostActivity).sendMsgToService(
                            4,
                            SqliteHelper
                                    .getInstance(hostActivity)
                                    .getBoundDevice()
                                    .get(0)
                                    .getAddress());
                }
                //如果存在删除已绑定设备
                SqliteHelper.getInstance(hostActivity).deleteDevice(
                        SqliteHelper
                                .getInstance(hostActivity)
                                .getBoundDevice()
                                .get(0)
                                .getAddress());
            }
            //保存到数据库
            SqliteHelper.getInstance(hostActivity).insertDevice(
                    mBleDevicesLists.get(pos).getName(),
                    mBleDevicesLists.get(pos).getMaccAdress(),
                    10);
            //上传蓝牙配置数据
            DeviceUpgrade.getInstance(hostActivity.getApplicationContext())
                    .uploadConfigDatas(mBleDevicesLists.get(pos).getName(),mBleDevicesLists.get(pos).getMaccAdress());
            //通知刷新数据
            hostActivity.notifyDeviceStatusChanged();
            //退出此界面
            hostActivity.getSupportFragmentManager().popBackStack();
        }
    };
}
