/*
 * Stores complaint threads locally through xUtils DbUtils. Each CzzInteract row is a thread tagged
 * with a user id in serverId, and each CzzComplain row is a message linked to its thread by
 * recordId, which holds the thread's local id. createCzzInteract allocates a thread and reads back
 * its generated id, which later calls pass as czzInteractId or recordId to read, update and delete
 * messages. Query helpers filter threads by owner, reply state, text in the title or in any
 * message, and display status. Failures are mostly printed and turned into null, false or 0.
 */
package com.brivotra.beijingserv.database;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.CzzComplain;
import com.brivotra.beijingserv.models.CzzInteract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ComplaintManager {
    private final String TAG = "ComplaintManager";
    public Context context;
    public int version;
    public String path;
    public String dbName;
    public String tbName;
    /**
     * Created in getDbManager; every method assumes it is non-null.
     */
    DbUtils dbUtils = null;

    public ComplaintManager(Context context, String dbName, int version,
                            String path) {
        this.context = context;
        this.version = version;
        getDbManager(context, dbName, version, path);
    }

    public void getDbManager(Context context, String dbName, int version,
                             String path) {
        // A null or blank name falls back to a fixed default. DbUtils.create sits outside any try,
        // so its failure propagates to the constructor.
        if (dbName != null && dbName.trim().length() > 0) {
            this.dbName = dbName;
        } else {
            this.dbName = "DB_COMPLAINT_MESSAGE";
        }
        dbUtils = DbUtils.create(context, this.dbName);
    }

    /**
     * 数据库操作方法：创建一个投诉记录
     */
    public CzzInteract createCzzInteract() {
        // The creation time is stored as a formatted local-time string, not as epoch milliseconds.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String createTime = df.format(new Date());// new Date()为获取当前系统时间
        CzzInteract czzInteract = new CzzInteract();
        // serverId holds the current user's id from the application, so this throws before
        // anything is saved if that user is null.
        czzInteract.setServerId(CzzApplication.user.getId());
        czzInteract.setCreateTime(createTime);
        try {
            dbUtils.save(czzInteract);
            Selector selector = Selector.from(CzzInteract.class);
            // After save, the row with the highest id is read back so the returned object carries
            // the generated id; this requires that no other insert lands in between. If save
            // throws, the unsaved local object is returned. Only DbException is caught here.
            selector.orderBy("id", true);// 降序查询
            selector.limit(1);
            selector.offset(0);
            czzInteract = (CzzInteract) dbUtils.findAll(selector).get(0);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return czzInteract;
    }

    /**
     * 数据库操作方法：根据ID查询 CzzInteract
     */
    public CzzInteract getCzzInteract(int id) {
        CzzInteract czzInteract = null;
        try {
            czzInteract = dbUtils.findById(CzzInteract.class, id);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return czzInteract;
    }

    /**
     * 数据库操作方法：根据ServerId查询 返回 CzzInteracts
     */
    public List<CzzInteract> getCzzInteracts(long serverId) {
        List<CzzInteract> cList = null;
        try {
            Selector selector = Selector.from(CzzInteract.class);
            selector.where("serverId", "=", serverId);
            // Skips threads with an empty title; under SQL rules a NULL title also fails <> and is
            // skipped too.
            selector.and("title", "<>", "");
            selector.orderBy("id", true);// 降序查询
            cList = dbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return cList;
    }

    public List getCzzInteracts(long serverId, boolean isRead) {
        List cList = null;

        // isRead true selects hasNewReply = 0 and false selects 1. For example, getCzzInteracts(7,
        // false) lists the threads of serverId 7 whose hasNewReply is 1, newest id first.
        int flag = 1;
        if (isRead) {
            flag = 0;
        }

        try {
            Selector selector = Selector.from(CzzInteract.class);
            selector.where("serverId", "=", serverId);
            selector.and("hasNewReply", "=", flag);

            selector.orderBy("id", true);// 降序查询
            cList = dbUtils.findAll(selector);

        } catch (DbException e) {
            e.printStackTrace();
        }
        return cList;

    }

    public List getCzzInteracts(long serverId, String search) {
        List resultList = null;
        List complaintsList = null;
        List cList = null;
        try {
            Selector selector = Selector.from(CzzInteract.class);
            selector.where("serverId", "=", serverId);
            selector.orderBy("id", true);// 降序查询
            resultList = dbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // With no threads, the null or empty query result is returned as is, so callers may
        // receive null.
        if (resultList != null && !resultList.isEmpty()) {
            cList = new ArrayList();
            for (int i = 0; i < resultList.size(); i++) {
                CzzInteract czzInteract = (CzzInteract) resultList.get(i);
                String title = czzInteract.getTitle();
                // A title match includes the thread without loading its messages. contains is
                // case-sensitive, and an empty search matches every title.
                if(title.contains(search)){
                    cList.add(czzInteract);
                }else{
                    //查询Complaints
                    Selector selector = Selector.from(CzzComplain.class);
                    // Otherwise the thread's non-empty messages are loaded, and the first one
                    // containing search includes the thread. A thread with no matching message, or
                    // with no messages at all, is left out.
                    selector.where("recordId", "=", czzInteract.getId());
                    selector.and("message", "<>", "");
                    selector.orderBy("id", true);// 降序查询
                    complaintsList = null;
                    try {
                        complaintsList = dbUtils.findAll(selector);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    if (complaintsList != null && complaintsList.size() > 0) {
                        boolean flag = false;
                        for (int j = 0; j < complaintsList.size(); j++) {
                            CzzComplain czzComplain = (CzzComplain) complaintsList
                                    .get(j);
                            String message = czzComplain.getMessage();
                            if (message.contains(search)) {
                                flag = true;
                                break;
                            }
                        }
                        if (flag) {
                            cList.add(czzInteract);
                        }
                    }

                }
            }
        } else {
            cList = resultList;
        }
        return cList;
    }

    /**
     * 根据ServerId查询 用户需要展示的InteractList
     *
     * @return InteractList
     */
    public List getManagerCzzInteracts(long serverId) {
        List resultList = null;
        List cList = null;
        try {
            Selector selector = Selector.from(CzzInteract.class);
            selector.where("serverId", "=", serverId);
            selector.orderBy("id", true);// 降序查询
            resultList = dbUtils.findAll(selector);

        } catch (DbException e) {
            e.printStackTrace();
        }
        // Never returns null: a failed or empty query yields an empty list.
        cList = new ArrayList();
        if (resultList == null || resultList.isEmpty()) {
            return cList;
        }
        for (int i = 0; i < resultList.size(); i++) {
            CzzInteract czzInteract = (CzzInteract) resultList.get(i);

            // Keeps finished threads (isFinish 1) and unfinished ones without a submitTime. For
            // example, isFinish 0 with submitTime set is dropped, while isFinish 0 with a null
            // submitTime is kept.
            if (czzInteract.getIsFinish() == 1) {
                // 已经结束
                cList.add(czzInteract);
            } else {
                // 尚未提交
                if (czzInteract.getSubmitTime() == null) {
                    cList.add(czzInteract);
                }
            }
        }
        return cList;
    }

    /**
     * 数据库操作方法：根据ID删除 CzzInteract
     */
    public boolean deleteCzzInteract(int id) {
        boolean flag = true;
        // The thread's messages are removed by recordId after the thread itself. If the thread
        // delete throws, the message delete is skipped and false is returned.
        WhereBuilder whereBuilder = WhereBuilder.b("id", "=", id);
        WhereBuilder b = WhereBuilder.b("recordId", "=", id);
        try {
            dbUtils.delete(CzzInteract.class, whereBuilder);
            dbUtils.delete(CzzComplain.class, b);
        } catch (DbException e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 数据库操作方法：根据ID更新 CzzInteract
     */
    public boolean updateCzzInteract(CzzInteract czzInteract) {
        boolean flag = true;
        try {
            WhereBuilder whereBuilder = WhereBuilder.b("id", "=",
                    czzInteract.getId());
            // A null column list writes every column, so the passed object must carry the full
            // current state of the row.
            dbUtils.update(czzInteract, whereBuilder, (String[]) null);
        } catch (DbException e) {
            flag = false;
            e.printStackTrace();
        }
        return flag;
    }

    public void updateInteract(int czzInteractId, long updateDate) {
        try {
            // This is a read-modify-write. A missing id makes getCzzInteract return null, and the
            // resulting NullPointerException is swallowed, so nothing is updated.
            CzzInteract czzInteract = getCzzInteract(czzInteractId);
            czzInteract.setLastShowTime(updateDate);
            updateCzzInteract(czzInteract);
        } catch (Exception e) {

        }
    }

    public long getLastShowTime(int czzInteractId) {
        long lastTime = 0;
        try {
            // Returns 0 when the thread is missing or the lookup fails.
            CzzInteract czzInteract = getCzzInteract(czzInteractId);
            lastTime = czzInteract.getLastShowTime();
        } catch (Exception e) {

        }
        return lastTime;
    }

    /**
     * 添加数据
     *
     * @param czzComplain
     * @return
     */
    public boolean addComplaints(CzzComplain czzComplain) {
        boolean result = true;
        try {
            // save always inserts a new row; it does not look for an existing copy of the message.
            dbUtils.save(czzComplain);
        } catch (DbException e) {
            result = false;
        }
        return result;
    }

    public boolean addComplaintList(List complainList) {
        boolean result = true;
        try {
            dbUtils.saveAll(complainList);
        } catch (DbException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public boolean deleteComplaint(int recordId) {
        boolean result = true;
        try {
            // Removes all messages of one thread but keeps the thread row, unlike
            // deleteCzzInteract.
            WhereBuilder b = WhereBuilder.b("recordId", "=", recordId);
            dbUtils.delete(CzzComplain.class, b);
        } catch (DbException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 查询
     *
     * @return List
     */
    public List getComplaints(int recordId) {
        List mList = null;
        try {
            Selector selector = Selector.from(CzzComplain.class);
            selector.where("recordId", "=", recordId);
            // false sorts time ascending, so the oldest message comes first, the reverse of the
            // thread queries.
            selector.orderBy("time", false);
            mList = dbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return mList;
    }

    public List getComplaints(int recordId, boolean isOnlyImg) {
        List mList = null;
        try {
            Selector selector = Selector.from(CzzComplain.class);
            selector.where("recordId", "=", recordId);
            // Excludes system messages by comparing isSystemMsg with the string "0". isOnlyImg
            // further keeps only messages whose imgUrl is non-empty.
            selector.and("isSystemMsg", "=", "0");
            if (isOnlyImg) {
                selector.and("imgUrl", "<>", "");
            }
            selector.orderBy("time", false);
            mList = dbUtils.findAll(selector);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return mList;
    }

    /**
     * 更新
     *
     * @param complaint
     * @return
     */
    public boolean updateComplaint(CzzComplain complaint) {
        boolean flag = true;
        try {
            WhereBuilder whereBuilder = WhereBuilder.b("id", "=",
                    complaint.getId());
            // Matched by local id with every column written. Any exception, not only DbException,
            // gives false.
            dbUtils.update(complaint, whereBuilder, (String[]) null);
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }
}
