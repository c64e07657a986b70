/*
 * Base activity that receives location fixes from LocationService over Messenger IPC and tracks
 * the compass heading for its subclasses. onCreate registers a receiver for two SDK broadcasts and
 * an orientation sensor listener that keeps mDirection current. A subclass calls startLocation to
 * bind. Once connected, the activity sends MSG_REGISTER_CLIENT with its own Messenger as replyTo,
 * and LocationHandler unpacks each MSG_LOCATION reply and passes it to onReceiveLocation.
 * stopLocation or onDestroy unbinds, and onDestroy also drops the receiver and the sensor
 * listener.
 */
package cn.brisadex.customer.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import cn.brisadex.customer.service.LocationService;
import cn.brisadex.customer.utils.Toaster;

import com.baidu.location.BDLocation;

public abstract class AbsLocationActivity extends BaseActionBarActivity {

    private SDKReceiver mReceiver;

    /**
     * True from an accepted bindService until doUnbindService; it guards the unbind because
     * unbindService on a connection that is not bound throws IllegalArgumentException.
     */
    protected boolean mBound;
    /**
     * The service's Messenger; null before the first connection and after a disconnect.
     */
    protected Messenger mService;
    /**
     * Passed as replyTo so the service can send locations back; its Handler is built on the thread
     * that creates the activity, so replies are handled on the main thread.
     */
    protected final Messenger mMessenger = new Messenger(new LocationHandler());
    protected SensorManager mSensorManager;
    /**
     * Azimuth in degrees from the orientation sensor's values[0]; stays 0 until the first sensor
     * event.
     */
    protected float mDirection = 0f;

    protected ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBound = true;
            mService = new Messenger(service);

            // 向定位服务注册客户端
            Message msg = Message.obtain(null, LocationService.MSG_REGISTER_CLIENT);
            msg.replyTo = mMessenger;
            
            // If the send fails, the client is never registered and no locations arrive; the
            // failure is only printed.
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The binding stays until unbindService, so mBound is left set.
            mService = null;
        }
    };
    
    protected SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                mDirection = event.values[0];
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 构造广播监听类，监听 SDK key 验证以及网络异常广播
     */
    public class SDKReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            // Key check errors are silently ignored; only network errors are shown to the user.
            if ("permission check error".equals(s)) {
                // key 验证出错时不提示
            } else if ("network error".equals(s)) {
                Toaster.showShort(mContext, "网络出错");
            }
        }
    }

    private void registerReceiver() {
        IntentFilter iFilter = new IntentFilter();
        // These action strings must match the ones compared in onReceive, or the receiver gets
        // broadcasts it never acts on.
        iFilter.addAction("permission check error");
        iFilter.addAction("network error");
        mReceiver = new SDKReceiver();
        registerReceiver(mReceiver, iFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        registerReceiver();
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // Updates arrive at SENSOR_DELAY_UI rate until onDestroy unregisters the listener.
        mSensorManager.registerListener(mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);

    }

    /**
     * mBound takes bindService's return value, so it is true as soon as the bind is accepted,
     * before onServiceConnected runs.
     */
    private void doBindService() {
        // BIND_AUTO_CREATE starts the service if it is not already running. A binding that was
        // made must be unbound, connected yet or not.
        mBound = bindService(new Intent(this, LocationService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * A second call, for example stopLocation followed by onDestroy, does nothing.
     */
    private void doUnbindService() {
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    protected void startLocation() {
        doBindService();
    }

    protected void stopLocation() {
        doUnbindService();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        doUnbindService();
        unregisterReceiver(mReceiver);

        mSensorManager.unregisterListener(mSensorEventListener);
        super.onDestroy();
    }

    protected class LocationHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LocationService.MSG_LOCATION: // 定位服务发来的位置信息
                Bundle bundle = msg.getData();
                // The bundle has to be given the class loader that knows BDLocation before its
                // Parcelable value can be read back.
                bundle.setClassLoader(BDLocation.class.getClassLoader());
                // Read under the key "location", which must match the key the service writes.
                BDLocation location = (BDLocation) bundle.get("location");
                onReceiveLocation(location);
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }

    }

    /**
     * 接收并处理位置信息
     * @param location
     */
    protected abstract void onReceiveLocation(BDLocation location);

}
