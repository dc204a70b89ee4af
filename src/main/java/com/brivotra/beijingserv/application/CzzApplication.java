/*
 * Sets up process-wide state when the app starts and exposes it through static fields and instance
 * accessors. onCreate builds the app cache manager (clearing every download flag), three HTTP
 * clients, the file cache and the collect manager. It then records the context, opens the service
 * database, loads the organization and subtopic lookup maps and configures the image loader.
 * Activities register themselves so promptExit can finish them all at once, and screens can park
 * Handlers in numbered slots to reach one another. The two lookup maps are keyed by id and can be
 * replaced or reloaded later.
 */
package com.brivotra.beijingserv.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Handler;

import com.cl.yjjc.CacheFile;
import com.lidroid.xutils.HttpUtils;
import com.brivotra.beijingserv.database.AppManager;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.database.CollectManager;
import com.brivotra.beijingserv.models.CzzOrganization;
import com.brivotra.beijingserv.models.CzzOrganizationList;
import com.brivotra.beijingserv.models.CzzSubtopic;
import com.brivotra.beijingserv.models.CzzSubtopicList;
import com.brivotra.beijingserv.models.InteractUser;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CzzApplication extends Application {
	public static HttpUtils httpDownload;
	public static HttpUtils httpFresh;
	public static HttpUtils httpImage;
	public static InteractUser user;
	private static List<WeakReference<Activity>> allActivitys = null;

	// 管理所有的acitity
	public static void addActivity(Activity activity) {
		// The list is created lazily, and promptExit sets it back to null, so activities added
		// after an exit start a fresh list. It holds them weakly, so a closed screen is not kept.
		if (allActivitys == null)
			allActivitys = new ArrayList<WeakReference<Activity>>();
		allActivitys.add(new WeakReference<Activity>(activity));
	}

	/**
	 * Finishes every registered activity, skipping those already collected, and then drops the
	 * list. If nothing was ever registered this does nothing.
	 */
	public static void promptExit() {
		if (allActivitys == null)
			return;
		for (int i = 0; i < allActivitys.size(); i++) {
			Activity activity = allActivitys.get(i).get();
			if (activity != null)
				activity.finish();
		}
		allActivitys = null;
	}

	/**
	 * Handler slot for the one-argument setHandler and getHandler; it is separate from the four
	 * numbered slots below.
	 */
	private Handler handler;
	private Handler handler1;
	private Handler handler2;
	private Handler handler3;
	private Handler handler4;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Maps code 0 to 3 onto handler1 to handler4, so code 2 goes to handler3; any other code is
	 * ignored and nothing is stored.
	 */
	public void setHandler(Handler handler, int code) {
		switch (code) {
		case 0:
			setHandler1(handler);
			break;
		case 1:
			setHandler2(handler);
			break;
		case 2:
			setHandler3(handler);
			break;
		case 3:
			setHandler4(handler);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the slot chosen by the same 0 to 3 mapping as setHandler; an unknown code, or a slot
	 * never set, gives null.
	 */
	public Handler getHandler(int code) {
		Handler tmp = null;
		switch (code) {
		case 0:
			tmp = getHandler1();
			break;
		case 1:
			tmp = getHandler2();
			break;
		case 2:
			tmp = getHandler3();
			break;
		case 3:
			tmp = getHandler4();
			break;
		default:
			break;
		}
		return tmp;
	}

	private Handler getHandler1() {
		return handler1;
	}

	private void setHandler1(Handler handler1) {
		this.handler1 = handler1;
	}

	private Handler getHandler2() {
		return handler2;
	}

	private void setHandler2(Handler handler2) {
		this.handler2 = handler2;
	}

	private Handler getHandler3() {
		return handler3;
	}

	private void setHandler3(Handler handler3) {
		this.handler3 = handler3;
	}

	/**
	 * Unlike the other numbered slots, slot 3 can also be reached directly through these public
	 * accessors.
	 */
	public Handler getHandler4() {
		return handler4;
	}

	public void setHandler4(Handler handler4) {
		this.handler4 = handler4;
	}

	public static AppManager manager;
	public static CacheFile cacheFile;
	public static final int CHANGED_HANDLER = 291;
	public static CollectManager collectManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// If any step here throws, its trace is printed and the remaining steps are skipped, so
		// fields assigned after it stay null; the setup after this block still runs.
		try {
			manager = new AppManager(getApplicationContext(), "bjservice", 0,
					null);
			// Clears the download flag of every cached app each time the process starts.
			manager.reset();// 全部重置
			httpDownload = new HttpUtils();
			// Connect timeout is 30 * 1000 ms = 30 s and socket timeout 50 s; downloads run on a
			// pool of two request threads.
			httpDownload.configTimeout(30 * 1000).configSoTimeout(50 * 1000)
					.configRequestThreadPoolSize(2);

			httpFresh = new HttpUtils();
			httpFresh.configTimeout(30 * 1000).configSoTimeout(50 * 1000);

			httpImage = new HttpUtils();
			// Image requests keep the library's default timeouts and use three request threads.
			httpImage.configRequestThreadPoolSize(3);

			cacheFile = new CacheFile(getApplicationContext());
			collectManager = new CollectManager(getApplicationContext(),
					"bjservice");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Assigned before the database and data setup, so getContext returns this application
		// while they run.
		CzzApplication.mContext = this;
		initBjDb();
		initData();
		initImageLoader(this);
	}

	private static Context mContext;

	public static Context getContext() {
		return mContext;
	}

	private void initBjDb() {
		boolean ret = this.createAndVerifyBjDb();
		// The retry builds the database again without a catch, so a second failure propagates out
		// of onCreate.
		if (!ret) {
			// handle database create error.
			this.bjDB = new BeijingServiceDB(this);
		}
	}

	/**
	 * Returns true only when the constructor finished; SQLite and other runtime exceptions are
	 * swallowed and give false, leaving bjDB as it was.
	 */
	private boolean createAndVerifyBjDb() {
		boolean ret = false;
		try {
			this.bjDB = new BeijingServiceDB(this);
			ret = true;
		} catch (SQLiteException e) {
		} catch (RuntimeException e) {
		}
		return ret;
	}

	public static void initImageLoader(Context context) {
		// Priority NORM_PRIORITY - 2 = 5 - 2 = 3 keeps image work below normal threads. LIFO
		// serves the most recently requested image first, and disk cache files are named by an MD5
		// of the image URI.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);

	}

	public static BeijingServiceDB bjDB;

	public void initData() {
		// 初始化机构目录;并且赋值为全局变量
		CzzOrganizationList organizationList = BeijingServiceDB
				.getCzzOrganizationsFromDB();
		// Both maps are rebuilt from the database, keyed by organization id and subtopic id. When
		// two entries share an id the later one wins, and an empty table gives an empty map rather
		// than null.
		organizationHashMap = new HashMap<Integer, CzzOrganization>();
		if (organizationList.size() > 0) {
			for (CzzOrganization czzOrganization : organizationList) {
				organizationHashMap.put(czzOrganization.getOrganizationid(),
						czzOrganization);
			}
		}

		CzzSubtopicList czzSubtopicList = BeijingServiceDB
				.getCzzSubTopicsFromDB();
		czzSubtopicHashMap = new HashMap<Integer, CzzSubtopic>();
		if (czzSubtopicList.size() > 0) {
			for (CzzSubtopic czzSubtopic : czzSubtopicList) {
				czzSubtopicHashMap.put(czzSubtopic.getSubtopicid(), czzSubtopic);
			}
		}
	}

	public HashMap<Integer, CzzOrganization> getOrganizationHashMap() {
		return organizationHashMap;
	}

	public void initCzzOrganizationHashMap(CzzOrganizationList organizations) {
		// A null or empty list leaves the current map untouched; otherwise the map is replaced
		// whole, so ids missing from the new list disappear.
		if (organizations != null && organizations.size() > 0) {
			organizationHashMap = new HashMap<Integer, CzzOrganization>();
			if (organizations.size() > 0) {
				for (CzzOrganization czzOrganization : organizations) {
					organizationHashMap.put(czzOrganization.getOrganizationid(),
							czzOrganization);
				}
			}
		}
	}

	public void initCzzSubtopicHashMap(CzzSubtopicList subTopics) {
		// Same rule as for organizations: subtopics are replaced only when the list has entries.
		if (subTopics != null && subTopics.size() > 0) {
			czzSubtopicHashMap = new HashMap<Integer, CzzSubtopic>();
			if (subTopics.size() > 0) {
				for (CzzSubtopic czzSubtopic : subTopics) {
					czzSubtopicHashMap.put(czzSubtopic.getSubtopicid(),
							czzSubtopic);
				}
			}
		}
	}

	public void updateInitDate() {
		// Each map is reloaded from the database only when it is null or empty, so a filled map is
		// kept. For example, with 5 organizations and 0 subtopics loaded, only the subtopics are
		// read again.
		if (organizationHashMap == null || organizationHashMap.size() == 0) {
			CzzOrganizationList organizationList = BeijingServiceDB
					.getCzzOrganizationsFromDB();
			organizationHashMap = new HashMap<Integer, CzzOrganization>();
			if (organizationList.size() > 0) {
				for (CzzOrganization czzOrganization : organizationList) {
					organizationHashMap.put(
							czzOrganization.getOrganizationid(),
							czzOrganization);
				}
			}
		}
		if (czzSubtopicHashMap == null || czzSubtopicHashMap.size() == 0) {
			CzzSubtopicList czzSubtopicList = BeijingServiceDB
					.getCzzSubTopicsFromDB();
			czzSubtopicHashMap = new HashMap<Integer, CzzSubtopic>();
			if (czzSubtopicList.size() > 0) {
				for (CzzSubtopic czzSubtopic : czzSubtopicList) {
					czzSubtopicHashMap.put(czzSubtopic.getSubtopicid(),
							czzSubtopic);
				}
			}
		}
	}

	public void setOrganizationHashMap(
			HashMap<Integer, CzzOrganization> organizationHashMap) {
		// Stores the caller's map object itself, so later changes the caller makes to it are seen
		// here.
		this.organizationHashMap = organizationHashMap;
	}

	public HashMap<Integer, CzzSubtopic> getCzzSubtopicHashMap() {
		return czzSubtopicHashMap;
	}

	public void setCzzSubtopicHashMap(
			HashMap<Integer, CzzSubtopic> czzSubtopicHashMap) {
		this.czzSubtopicHashMap = czzSubtopicHashMap;
	}

	private HashMap<Integer, CzzOrganization> organizationHashMap;
	private HashMap<Integer, CzzSubtopic> czzSubtopicHashMap;
}
