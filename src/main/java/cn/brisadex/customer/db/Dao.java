/*
 * Wraps ORMLite access to the local user table, which it keeps at no more than one row. Each Dao
 * acquires the shared helper from OpenHelperManager lazily on its first query, and release must be
 * called afterwards to give that reference back. saveUser replaces whatever row is there,
 * queryUser reads the first row, and delUser empties the table. SQL errors are printed and
 * swallowed, so callers see null or no change rather than an exception.
 */
package cn.brisadex.customer.db;

import android.content.Context;

import cn.brisadex.customer.entity.User;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

/**
 * 数据库操作类
 *
 */
public class Dao {
    
    private DatabaseHelper databaseHelper = null;  
    private Context mContext = null;
    
    public Dao(Context context){
        mContext = context;
    }
    
    /**
     * Acquires the helper at most once per Dao until release clears the field, so repeated queries
     * share one reference.
     */
    private DatabaseHelper getHelper() {  
        if (databaseHelper == null) {  
            databaseHelper = OpenHelperManager.getHelper(mContext,DatabaseHelper.class);  
        }  
        return databaseHelper;  
    }  

    /**
     * Calling this twice, or before any query, does nothing because the field is null then.
     */
    public void release() {  
        if (databaseHelper != null) {  
            OpenHelperManager.releaseHelper();  
            databaseHelper = null;  
        }  
    }  
    
    /**
     * 保存用户
     * @param user
     */
    public void saveUser(User user) {  
        try {  
            // Clearing every row before the insert keeps the table at a single user even when the
            // new user's id differs from the old one.
            com.j256.ormlite.dao.Dao<User, Integer> userDao = getHelper().getUserDao();  
            //先删除
			userDao.delete(userDao.queryForAll());
			//再插入
			userDao.createOrUpdate(user);
        } catch (SQLException e) {  
            e.printStackTrace();  
        }  
    } 
    
    /**
     * 查询用户
     * @return
     */
    public User queryUser() {  
    	User user = null;
        try {  
            com.j256.ormlite.dao.Dao<User, Integer> userDao = getHelper().getUserDao();
            // queryForFirst gives null on an empty table, which becomes the method's result.
            user = userDao.queryBuilder().queryForFirst();
        } catch (SQLException e) {  
            e.printStackTrace();  
        }
        return user;
    }  
    
    /**
     * 删除用户
     */
    public void delUser(){
    	try {  
            com.j256.ormlite.dao.Dao<User, Integer> userDao = getHelper().getUserDao();  
            //删除所有用户
            userDao.delete(userDao.queryForAll());
        } catch (SQLException e) {  
            e.printStackTrace();  
        }
    }
}
