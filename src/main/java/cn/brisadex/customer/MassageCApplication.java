/*
 * Sets up process-wide services when the app process starts: a persistent cookie store attached to
 * the shared REST client, the global image loader configuration, the Baidu map SDK, and the cached
 * signed-in user read from the local database. onCreate runs these in a fixed order, with the
 * cookie store created before super.onCreate. The static fields sCookieStore and sUser are shared
 * with the rest of the app, and reloadUser can be called again to refresh sUser after the stored
 * user changes.
 */
package cn.brisadex.customer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import cn.brisadex.customer.db.Dao;
import cn.brisadex.customer.entity.User;
import cn.brisadex.customer.http.MassageCRestClient;

import com.baidu.mapapi.SDKInitializer;
import com.loopj.android.http.PersistentCookieStore;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.CookieStore;

public class MassageCApplication extends Application {

    private static final String TAG = MassageCApplication.class.getSimpleName();
    private static List<Activity> mList = new LinkedList<Activity>();
    
    /**
     * Stays null until onCreate runs initCookieStore, which happens before any other startup step.
     */
    public static CookieStore sCookieStore = null;
    /**
     * Cached copy of the stored user; null when the user table is empty or the query fails,
     * because Dao.queryUser returns null in both cases.
     */
    public static User sUser = null;
    public static String mPhone = null;
    
    @Override
    public void onCreate() {
        //在调用super之前初始化CookieStore
        initCookieStore();
        super.onCreate();
        Log.i(TAG, "onCreate");
        
        //初始化ImageLoader配置
        initImageLoader(getApplicationContext());
        
        // Initializes the map SDK once for the process, after the image loader and before the user
        // is loaded.
        SDKInitializer.initialize(this);
        
        reloadUser();
    }
    
    private void initCookieStore(){
        // PersistentCookieStore keeps cookies across app restarts; attaching it to the shared
        // client lets later requests send and keep session cookies.
        sCookieStore = new PersistentCookieStore(getApplicationContext());
        MassageCRestClient.getClient().setCookieStore(sCookieStore);
    }

    /**
     * 初始化ImageLoader配置
     * 
     * @param context 上下文
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = 
                new ImageLoaderConfiguration.Builder(context);
        // 此处可以指定线程的优先级，如果你要开启多个线程池，此处优先级尤为重要。
        config.threadPriority(Thread.NORM_PRIORITY - 2);

        // 设置默认的显示图片配置
        DisplayImageOptions defaultOptions = 
                new DisplayImageOptions.Builder()
                                       .cacheInMemory(true) // 是否内存缓存
                                       .cacheOnDisk(true) // 是否SD卡缓存
                                       .build();
        config.defaultDisplayImageOptions(defaultOptions);

        config.denyCacheImageMultipleSizesInMemory();// 同一图片在内存中多个变形不缓存
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // LIFO loads the most recently requested image first, so rows that just scrolled into view
        // are served before ones already scrolled past.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);// 设定线程为后进先出
        config.writeDebugLogs();
        ImageLoaderConfiguration iConfig = config.build();

        // 全局初始化此配置
        ImageLoader.getInstance().init(iConfig);
    }
    
    public void reloadUser(){
        // Uses a short-lived Dao and releases it right after the read so the shared open helper
        // reference is given back.
        Dao dao = new Dao(this);
        sUser = dao.queryUser();
        dao.release();
    }
    

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "onLowMemory");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Log.i(TAG, "onTerminate");
    }
    
    
    public final static int OPERATION_NOT_ALLOWED = 8; 
}
