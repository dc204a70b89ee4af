/*
 * Reads and writes User rows in the "myDB" database, keyed by username, with add choosing between
 * insert and partial update through getByName.
 */
package com.brivotra.beijingserv.database;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.brivotra.beijingserv.models.User;
import com.tencent.mm.sdk.platformtools.Log;

public class UserManager {	
	DbUtils dbUtils = null;
	public UserManager(Context context){
		// Opens version 0 with no upgrade listener.
		dbUtils = DbUtils.create(context, "myDB",0,null);
	}
	/**
	 * Returns null when no row matches; database errors propagate to the caller.
	 */
	public User getByName(String userName)throws Exception{
		Selector selector = Selector.from(User.class);
		selector.where("username","=",userName);
		return (User) dbUtils.findFirst(selector);		
	}
	
	/**
	 * Inserts an unknown user. For a known name it rewrites only the password and its seed. All errors
	 * are swallowed.
	 */
	public void add(User user){
		try {
			User storedUser;
			storedUser = getByName(user.getUsername());
			if(storedUser==null){
				Log.i("yjjc", "新增用户");
				dbUtils.save(user);
			}else{	
				Log.i("yjjc", "更新用户");
				storedUser.setPassword(user.getPassword());
				WhereBuilder wb = WhereBuilder.b("username", "=", user.getUsername());
				// Writes only password and seed from the incoming user to every row with that
				// username, leaving other stored columns unchanged.
				dbUtils.update(user,wb,"password","seed");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
