/*
 * Bound service that opens GATT connections to LE devices by MAC address and turns each GATT
 * callback into a Message for the one handler set through setActivityHandler, with address, status
 * and values in its Bundle. connect records the new gatt only as the latest connection; the
 * per-address map is filled when the connected callback arrives and emptied on disconnection,
 * unbinding or explicit close. Read, write, notification and service lookups all go through that
 * map, so they do nothing until a device has reported connected. initialize must run first: it
 * publishes the instance for getInstance and obtains the manager and adapter that the guards
 * check.
 */
package cn.zalvazo.vigor.api.core;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.zalvazo.vigor.api.common.ZalvaZoGattInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * manages the gatt devices and notifies the connection events to the
 * activity handler
 */

@SuppressLint("NewApi")
public class ZalvaZoBluetoothLeService extends Service {

    /**
     * Bundle keys used in the messages sent to the activity handler; EXTRA_ADDR carries the device
     * MAC address in every message.
     */
    public static final String EXTRA_CONNECTED = "CONNECTED";
    public static final String EXTRA_STATUS = "STATUS";
    public static final String EXTRA_NEW_STATUS = "NEW_STATUS";    
    public static final String EXTRA_ADDR = "ADDRESS";
    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_VALUE = "VALUE";
    public static final String EXTRA_RSSI_VALUE = "RSSI_VALUE";
    
    /**
     * Values for Message.what, telling the handler which callback or event the Bundle describes.
     */
    public static final int GATT_CONNECT_MSG 			= 0x01;
    public static final int GATT_DISCONNECT_MSG 		= 0x02;
    public static final int GATT_SERVICE_DISCOVERED_MSG = 0x03;
    public static final int GATT_CHARA_READ_MSG 		= 0x04;
    public static final int GATT_CHARA_WRITE_MSG 		= 0x05;
    public static final int GATT_NOTIFY_MSG 			= 0x06;
    public static final int GATT_DESCRIPTOR_WRITE 		= 0x07;
    public static final int GATT_BLUETOOTH_GATT_NULL 	= 0x08;
    public static final int GATT_RECONNECT_SUCC_MSG 	= 0x09;
    public static final int GATT_REMOTE_RSSI_READ 		= 0x0a;

    /**
     * Set by initialize and never cleared, so getInstance returns null until initialize has run.
     */
    private static ZalvaZoBluetoothLeService mInstance = null;

    private String mBluetoothDeviceAddress = null;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Holds only the result of the latest connectGatt call; the connected callback uses it just to
     * check that connect was called, and BluetoothGattClose(address) falls back to it for an
     * address not yet in the map.
     */
    private BluetoothGatt mBluetoothGatt = null;    
    private Handler mActivityHandler = null;
    private final IBinder binder = new LocalBinder();
    
    /**
     * Connected gatts keyed by MAC address; entries are added only in the STATE_CONNECTED
     * callback, so a device is absent while it is still connecting.
     */
    private Map<String, BluetoothGatt> mBluetoothGattMaps = new HashMap<String, BluetoothGatt>();

    private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {

    	@Override
    	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
    		BluetoothDevice device = gatt.getDevice();

    		Log.i("ZalvaZo_Api_Wrist_Android", "onConnectionStateChange (" + device.getAddress() + ") newState: " + newState + "  status: " + status);
    		try {
    			switch (newState) {
    			case BluetoothProfile.STATE_CONNECTED:
    				// A connection event with no gatt created through connect is reported as
    				// GATT_BLUETOOTH_GATT_NULL and not added to the map.
    				if (mBluetoothGatt == null) {
    					Log.e("ZalvaZo_Api_Wrist_Android", "mBluetoothGatt not created!");
    					Message msgNull = Message.obtain(mActivityHandler, GATT_BLUETOOTH_GATT_NULL);
    					Bundle connectBundle = new Bundle();
    					connectBundle.putString(EXTRA_ADDR, device.getAddress());
    					msgNull.setData(connectBundle);
    					msgNull.sendToTarget();
    					return;
    				}
    				// Maps the gatt passed to this callback under its device address.
    				mBluetoothGattMaps.put(gatt.getDevice().getAddress(), gatt);
    				Bundle connectBundle = new Bundle();
    				Message msg = Message.obtain(mActivityHandler, GATT_CONNECT_MSG);
    				connectBundle.putString(BluetoothDevice.EXTRA_DEVICE, device.getAddress());
    				connectBundle.putString(EXTRA_ADDR, device.getAddress());
    				connectBundle.putInt(EXTRA_STATUS, status);
    				connectBundle.putInt(EXTRA_NEW_STATUS, newState);
    				msg.setData(connectBundle);
    				msg.sendToTarget();
    				break;
    			case BluetoothProfile.STATE_DISCONNECTED:
    				// Closes the mapped gatt (or the latest one from connect when the address is
    				// unmapped), then the gatt given to the callback, and only then drops the map
    				// entry, so the handler gets GATT_DISCONNECT_MSG after cleanup.
    				BluetoothGattClose(gatt.getDevice().getAddress());
    				gatt.close();
    				mBluetoothGattMaps.remove(gatt.getDevice().getAddress());
    				Message disConnectMsg = Message.obtain(mActivityHandler, GATT_DISCONNECT_MSG);
    				Bundle disConnectBundle = new Bundle();
    				disConnectBundle.putInt(EXTRA_STATUS, status);
    				disConnectBundle.putInt(EXTRA_NEW_STATUS, newState);
    				disConnectBundle.putString(EXTRA_ADDR, device.getAddress());
    				disConnectMsg.setData(disConnectBundle);
    				disConnectMsg.sendToTarget();
    				break;
    			default:
    				Log.e("ZalvaZo_Api_Wrist_Android", "New state not processed: " + newState);
    				break;
    			}
    		} catch (NullPointerException e) {
    			e.printStackTrace();
    		}    	
    	}	

    	@Override
    	public void onServicesDiscovered(BluetoothGatt gatt, int status) {		
    		Message msg = Message.obtain(mActivityHandler, GATT_SERVICE_DISCOVERED_MSG);
    		Bundle discoverdBundle = new Bundle();
    		discoverdBundle.putInt(EXTRA_STATUS, status);
    		discoverdBundle.putString(EXTRA_ADDR, gatt.getDevice().getAddress());
    		msg.setData(discoverdBundle);
    		msg.sendToTarget();
    	}

        /*
         * When the content of characteristic is changed, then notify the data.
         */
    	@Override
    	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    		// Notifications carry status 0 because this callback has no status parameter; the
    		// value sent is whatever the characteristic holds when the callback runs.
    		sendData(gatt.getDevice().getAddress(), GATT_NOTIFY_MSG, characteristic, 0);
    	}

    	@Override
    	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
    			int status) {
    		sendData(gatt.getDevice().getAddress(), GATT_CHARA_READ_MSG, characteristic, status);
    	}
    	
    	@Override
    	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
    			int status) {
    		sendData(gatt.getDevice().getAddress(), GATT_CHARA_WRITE_MSG, characteristic, status);
    	}
    	
    	@Override
    	public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
    			int status) {

    	}
    	
        /*
         * Reports the descriptor write result to the activity handler.
         */
    	@Override
    	public void onDescriptorWrite(BluetoothGatt gatt,
    			BluetoothGattDescriptor descriptor, int status) {
    		
    		// Sends the descriptor's own UUID, not its characteristic's, together with the address
    		// and write status.
    		Bundle b = new Bundle();		
    		b.putInt(EXTRA_STATUS, status);
    		b.putBoolean(EXTRA_NEW_STATUS,descriptor.getValue()==BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    		b.putString(EXTRA_ADDR, gatt.getDevice().getAddress());
    		b.putString(BluetoothDevice.EXTRA_UUID, descriptor.getUuid().toString());
    		Message msg = Message.obtain(mActivityHandler, GATT_DESCRIPTOR_WRITE);
    		msg.setData(b);
    		msg.sendToTarget();
    	}
    	@Override
    	public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    		Bundle b = new Bundle();	
    		b.putInt(EXTRA_STATUS, status);
    		b.putInt(EXTRA_RSSI_VALUE,rssi);
    		b.putString(EXTRA_ADDR, gatt.getDevice().getAddress());
    		Message msg = Message.obtain(mActivityHandler, GATT_REMOTE_RSSI_READ);
    		msg.setData(b);
    		msg.sendToTarget();
    	}
    };

    public static ZalvaZoBluetoothLeService getInstance() {
        return mInstance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding disconnects and closes every mapped gatt and empties the map.
        BluetoothGattClose();
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent , int flags, int startId ) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // itself is ignored.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    public BluetoothManager getBluetoothManager(){
    	return mBluetoothManager;
    }
    
    public BluetoothGatt getBluetoothGatt(String address){
    	return mBluetoothGattMaps.get(address);
    }
    
    public boolean initialize() {
        mInstance = this;

        // The manager is obtained before the adapter and each is created at most once; a false
        // return leaves the adapter null, so the other methods' guards refuse to work, and a
        // non-null adapter implies the non-null manager that connect and disconnect use.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e("ZalvaZo_Api_Wrist_Android", "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.e("ZalvaZo_Api_Wrist_Android", "Unable to initialize BluetoothAdapter.");
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the single handler that receives every message; events that arrive before it is set
     * are not delivered to any handler.
     */
    public void setActivityHandler(Handler mHandler) {
    	this.mActivityHandler = mHandler;
    }

    /**
     * Shared by read, write and notify callbacks: the characteristic UUID goes both into the
     * Bundle as a string and into msg.obj, with the raw value bytes, status and address.
     */
    private void sendData(String address,int msgType, BluetoothGattCharacteristic characteristic, int status) {
		UUID charUuid = characteristic.getUuid();
		Bundle b = new Bundle();
        b.putString(BluetoothDevice.EXTRA_UUID, charUuid.toString());
        b.putByteArray(EXTRA_VALUE, characteristic.getValue());
        b.putInt(EXTRA_STATUS, status);
        b.putString(EXTRA_ADDR, address);
        Message msg = Message.obtain(mActivityHandler, msgType);
        msg.setData(b);
        msg.obj = charUuid;
        msg.sendToTarget();   
	}

    /**
     * Only starts the read; the value arrives later as GATT_CHARA_READ_MSG through
     * onCharacteristicRead.
     */
    public void readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null ||mBluetoothGattMaps.get(address) == null) {
            Log.e("ZalvaZo_Api_Wrist_Android", "readCharacteristic: BluetoothAdapter not initialized");
            return ;
        }
        mBluetoothGattMaps.get(address).readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(String address, BluetoothGattCharacteristic characteristic, byte data) {
        boolean success = false;

        if (mBluetoothAdapter == null || mBluetoothGattMaps.get(address) == null) {
            Log.w("ZalvaZo_Api_Wrist_Android", "writeCharacteristic: BluetoothAdapter not initialized");
            return success;
        }

        // Wraps the byte into a one-element value; the return only says whether the write was
        // started, and the outcome arrives as GATT_CHARA_WRITE_MSG.
        byte[] value = new byte[0x01]; 
        value[0x00] = data;
        characteristic.setValue(value);
        success = mBluetoothGattMaps.get(address).writeCharacteristic(characteristic);
        return success;
    }

    public boolean writeCharacteristic(String address, BluetoothGattCharacteristic characteristic, boolean data) {
        boolean success = false;

        if (mBluetoothAdapter == null || mBluetoothGattMaps.get(address) == null) {
            Log.w("ZalvaZo_Api_Wrist_Android", "writeCharacteristic: BluetoothAdapter not initialized");
            return success;
        }

        byte[] value = new byte[1]; 
        // true is written as 0x01 and false as 0x00.
        value[0x00] = (byte) (data ? 0x01 : 0x00);

        characteristic.setValue(value);
        success = mBluetoothGattMaps.get(address).writeCharacteristic(characteristic);
        return success;
    }

    public int getTotalServices(String address) {
    	return mBluetoothGattMaps.get(address) == null ? 0 : mBluetoothGattMaps.get(address).getServices().size();
    }

    public List<BluetoothGattService> getSupportedGattServices(String address) {
        // Returns null, not an empty list, when the address has no connected gatt.
        return mBluetoothGattMaps.get(address) == null ? null : mBluetoothGattMaps.get(address).getServices();
    }

    public BluetoothGattService getGattServiceByUUID(String address, UUID serviceUUID) {
    	if(mBluetoothGattMaps.get(address) == null){
    		return null;
    	}
    	return mBluetoothGattMaps.get(address).getService(serviceUUID);
    }
       
    public boolean setCharacteristicNotification(String address, BluetoothGattCharacteristic gattHrControlCharacter, boolean enable) {
        if (mBluetoothAdapter == null || mBluetoothGattMaps.get(address) == null) {
            Log.e("ZalvaZo_Api_Wrist_Android", "setCharacteristicNotification: BluetoothAdapter not initialized");
            return false;
        }        
           
        if (gattHrControlCharacter != null) {
            BluetoothGattDescriptor descriptor;
            // The local enable comes first so notifications reach onCharacteristicChanged; then
            // the client configuration descriptor is written so the device starts sending them.
            if (!mBluetoothGattMaps.get(address).setCharacteristicNotification(gattHrControlCharacter, enable)) {
                Log.e("ZalvaZo_Api_Wrist_Android", "setCharacteristicNotification failed");
                return false;
            }
            descriptor = gattHrControlCharacter.getDescriptor(ZalvaZoGattInfo.CLIENT_CHARACTERISTIC_CONFIG);
            // Without that descriptor the device cannot be subscribed, so false is returned even
            // though the local change has already been made.
            if (descriptor == null) {
                return false;
            }
            if (enable) {
                Log.i("ZalvaZo_Api_Wrist_Android", "enable notification");
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                Log.i("ZalvaZo_Api_Wrist_Android", "disable notification");
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
                       
            // The write result only says the request started; completion arrives as
            // GATT_DESCRIPTOR_WRITE.
            if(mBluetoothGattMaps != null && mBluetoothGattMaps.get(address)!=null){
            	return mBluetoothGattMaps.get(address).writeDescriptor(descriptor);
            }
        } else {
            Log.e("ZalvaZo_Api_Wrist_Android", "BluetoothGattCharacteristic is not exist");
        	return false;
        }
        
        return false;
    }
    
    public boolean isNotificationEnabled(String address,
			BluetoothGattCharacteristic chara) {

		boolean enabled = false;

        if (mBluetoothAdapter == null || mBluetoothGattMaps.get(address) == null) {
            Log.i("ZalvaZo_Api_Wrist_Android", "setCharacteristicNotification: BluetoothAdapter not initialized");
            return enabled;
        }
           
        if (chara != null) {
        	// Looks only at the value held on the local descriptor object, such as the one set by
        	// setCharacteristicNotification; no GATT read is made.
        	BluetoothGattDescriptor descriptor = chara.getDescriptor(ZalvaZoGattInfo.CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null && descriptor.getValue() == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
        		enabled = true;
        	}
        } else {
            Log.i("ZalvaZo_Api_Wrist_Android", "BluetoothGattCharacteristic is not exist");
        }       
        return enabled;
	}

    public boolean connect(String address) {
    	boolean result = false;
        if (mBluetoothAdapter == null || address == null) {
            Log.e("ZalvaZo_Api_Wrist_Android", "BluetoothAdapter not initialized or unspecified address.");
            return result;
        }

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // A new connection is made only when the manager reports the device disconnected;
        // connecting or connected states just log and return false.
        int connectionState = mBluetoothManager.getConnectionState(device, BluetoothGatt.GATT);

        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i("ZalvaZo_Api_Wrist_Android", "GATT re-connect : " + mBluetoothDeviceAddress + "  " + mBluetoothGattMaps.get(address));
            if (device == null) {
                Log.e("ZalvaZo_Api_Wrist_Android", "Device not found.  Unable to connect.");
                result = false;
            } else {
                // autoConnect is false, so a direct connection is attempted; true here only means
                // the gatt object was created, and the actual outcome arrives in
                // onConnectionStateChange.
                mBluetoothGatt = device.connectGatt(this, false, mGattCallbacks);
                mBluetoothDeviceAddress = address;
                Log.i("ZalvaZo_Api_Wrist_Android", "Create a new GATT connection. ");
                result = mBluetoothGatt != null;
            }
        } else {
            Log.i("ZalvaZo_Api_Wrist_Android", "Attempt to connect in state: " + connectionState);
        }

        return result;
    }

    public boolean disconnect(String address) {
    	// Returns true whenever the adapter exists, including for an address with no mapped gatt,
    	// where nothing is done.
    	boolean result = true;
        if (mBluetoothAdapter == null){
            Log.e("ZalvaZo_Api_Wrist_Android", "disconnect: BluetoothAdapter not initialized");
            return false;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        int connectionState  = mBluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
        if(mBluetoothGattMaps.get(address) != null){
        	if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {        
        		// For a live link only the disconnect is requested; cleanup and
        		// GATT_DISCONNECT_MSG follow from the STATE_DISCONNECTED callback.
        		mBluetoothGattMaps.get(address).disconnect();
        	} else {
        		Log.i("ZalvaZo_Api_Wrist_Android", "Attempt to disconnect in state: " + connectionState);
        		// The link is already down, so no callback will follow: the gatt is closed and
        		// unmapped here, and a disconnect message is sent with status 0 and new state 0,
        		// which equals BluetoothProfile.STATE_DISCONNECTED.
        		BluetoothGattClose(address);
        		mBluetoothGattMaps.remove(address);
        		Message msg = Message.obtain(mActivityHandler, GATT_DISCONNECT_MSG);
        		Bundle connectBundle = new Bundle();
        		connectBundle.putInt(EXTRA_STATUS, 0x00);
        		connectBundle.putInt(EXTRA_NEW_STATUS, 0x00);
        		connectBundle.putString(EXTRA_ADDR, device.getAddress());
        		msg.setData(connectBundle);
        		msg.sendToTarget();
          	}
        }
        return result;
    }
    
    /**
     * Disconnects and closes without removing the map entry, which callers do themselves; the
     * fallback to the latest connect gatt covers a device that never reached the connected
     * callback.
     */
    public void BluetoothGattClose(String address){
		if(mBluetoothGattMaps.get(address) != null){
			mBluetoothGattMaps.get(address).disconnect();
			mBluetoothGattMaps.get(address).close();
		}else if(address != null && mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())){
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
	}
    
    public void BluetoothGattClose(){
    	// Closes every mapped gatt first and clears the map once afterwards, so no entry is
    	// removed during iteration.
    	Iterator<String> addrs = mBluetoothGattMaps.keySet().iterator();
		while(addrs.hasNext())
		{
			String addr = addrs.next();
			BluetoothGatt gatt = mBluetoothGattMaps.get(addr);
			gatt.disconnect();
			gatt.close();
		}
		mBluetoothGattMaps.clear();
	}
    
    public int  getConnectedDevicesNum(String address){
    	if(mBluetoothGattMaps.get(address)!=null){
    		// Counts every device the manager reports as connected over GATT, not only this
    		// address; the address only decides whether counting happens.
    		List<BluetoothDevice> devList = mBluetoothManager.getConnectedDevices(BluetoothGatt.GATT);
    		return devList.size();
    	}else{
    		return 0;
    	}
    }
    
    public class LocalBinder extends Binder {
        /**
         * Lets a bound client in the same process call the service's methods directly.
         */
        public ZalvaZoBluetoothLeService getService() {
            return ZalvaZoBluetoothLeService.this;
        }
    }
}
