package cn.brisadex.customer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that runs the Baidu location client and passes its fixes to the bound screens.
 * A client sends MSG_REGISTER_CLIENT with its own Messenger in replyTo; each fix then comes back
 * as MSG_LOCATION whose data holds the BDLocation under KEY_LOCATION.
 */
public class LocationService extends Service {

    private static final String TAG = LocationService.class.getSimpleName();

    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_LOCATION = 3;
    public static final String KEY_LOCATION = "location";

    private final List<Messenger> mClients = new ArrayList<Messenger>();
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    private LocationClient mLocationClient;
    /**
     * The latest fix, handed at once to a client that registers after it arrived.
     */
    private BDLocation mLastLocation;

    private final BDLocationListener mLocationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            mLastLocation = location;
            for (Messenger client : new ArrayList<Messenger>(mClients)) {
                sendLocation(client, location);
            }
        }
    };

    private class IncomingHandler extends Handler {

        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                mClients.add(msg.replyTo);
                // Locating starts with the first client, so its first fix is not lost.
                if (!mLocationClient.isStarted()) {
                    mLocationClient.start();
                } else if (mLastLocation != null) {
                    sendLocation(msg.replyTo, mLastLocation);
                }
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    private void sendLocation(Messenger client, BDLocation location) {
        Message msg = Message.obtain(null, MSG_LOCATION);
        Bundle data = new Bundle();
        data.putParcelable(KEY_LOCATION, location);
        msg.setData(data);
        try {
            client.send(msg);
        } catch (RemoteException e) {
            // The client is gone.
            mClients.remove(client);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(mLocationListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        stopLocation();
        return false;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        stopLocation();
        mLocationClient.unRegisterLocationListener(mLocationListener);
        super.onDestroy();
    }

    /**
     * Stops the location client and forgets the clients; the next registration starts it again.
     */
    private void stopLocation() {
        mClients.clear();
        mLastLocation = null;
        if (mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
    }
}
