/*
 * Keeps the app's local SQLite store of messages, topics, subtopics, organizations, replies, apps
 * and app pictures, and converts rows to and from the model classes. The constructor opens the
 * database file and creates each table if it is missing. Most instance methods write through the
 * db field, while the static methods and the transaction wrappers go through the handle held by
 * CzzApplication.bjDB, so the statics need that object to be built first. Batch inserts and bulk
 * updates run the per-row method for each item inside one transaction. List reads turn each cursor
 * row into a model with that model's fromCursor factory and close the cursor in a finally block.
 * Messages are hidden by setting deletestate rather than removed, and paged reads count pages from
 * 1 with NUM_PER_PAGE rows each.
 */
package com.brivotra.beijingserv.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.models.CzzAppList;
import com.brivotra.beijingserv.models.CzzAppPic;
import com.brivotra.beijingserv.models.CzzAppPicList;
import com.brivotra.beijingserv.models.CzzMessage;
import com.brivotra.beijingserv.models.CzzMessageList;
import com.brivotra.beijingserv.models.CzzOrganization;
import com.brivotra.beijingserv.models.CzzOrganizationList;
import com.brivotra.beijingserv.models.CzzReplay;
import com.brivotra.beijingserv.models.CzzReplayList;
import com.brivotra.beijingserv.models.CzzSubtopic;
import com.brivotra.beijingserv.models.CzzSubtopicList;
import com.brivotra.beijingserv.models.CzzTopic;
import com.brivotra.beijingserv.models.CzzTopicList;
import com.brivotra.beijingserv.util.SqlUtils;

public class BeijingServiceDB{
    private Context context;
    /**
     * Opened in the constructor and used directly by the instance methods; getDatabase hands this
     * same handle to the static methods when this object is the one stored in CzzApplication.bjDB.
     */
    private SQLiteDatabase db;
    /**
     * Name of the server-id column that the messages and replies tables share;
     * getCzzMessageFromDB, getCzzReplyFromDB and isCzzMessageInDatabase look rows up by it.
     */
    public static final String SERVER_SQL_ID = "seversqlid";
    // 每个页面的显示的条目数
    public static final int NUM_PER_PAGE = 20;
    // 最大页数
    public static final int MAX_PAGE_NUM = 10;

    /**
     * Queries build their SQL from these names, but the CREATE statements below write the table
     * names out literally, so a rename has to change both places.
     */
    private static final String MESSAGE_TABLE = "messages";
    private static final String ORGANIZATION_TABLE = "organizations";
    private static final String TOPIC_TABLE = "topics";
    private static final String SUBTOPIC_TABLE = "subtopics";
    private static final String REPLY_TABLE = "replies";
    private static final String APP_TABLE = "apps";
    private static final String APP_PIC_TABLE = "appspic";
    
    /** 数据库名 */
    public static final String DATABASE_NAME = "bjservice";
    /** 数据库存储的当前版本 */
    private static final int DATABASE_VERSION = 1;
    /** 创建信息表 */ 
    private static final String CREATE_TABLE_MESSAGES =
            "create table if not exists messages (localid integer primary key autoincrement, title text, "
            + "content text, year integer, month integer, day integer, "
            + "hour integer, minute integer, subtopicid integer, organizationid integer, readstate integer DEFAULT 0, "
            + "deletestate integer DEFAULT 0, msgtype integer, alerttype integer, alertlevel integer, "
            + "isSendByPlatform integer, saygood integer, seversqlid integer, isCollect boolean default false ,"
            + "publishtime text"
            + ")";
    /** 创建栏目表 */    
    private static final String CREATE_TABLE_TOPICS =
            "create table if not exists topics (id integer primary key autoincrement, topicid integer, name text, "
                    + "abbr text, remark text, status integer, isforcesub boolean default false, isChoose boolean default false , createtime integer"
                    + ")";
    /** 创建组织表 */    
    private static final String CREATE_TABLE_ORGANIZATIONS =
            "create table if not exists organizations (id integer primary key autoincrement, organizationid integer, name text, "
                    + "remark text, pri integer , isarea boolean default false , isYinji boolean default false ,  "
                    + "isYunjin boolean default false, isPublishApp boolean default false, createtime integer "
                    + ")";
    /** 创建子栏目表 */    
    private static final String CREATE_TABLE_SUBTOPICS =
            "create table if not exists subtopics (id integer primary key autoincrement, subtopicid integer," 
                    + "name text, abbr text, remark text,"
                    + "organizations text, pri integer, topic_id integer," 
                    + "organization_id integer,msg_type_id integer,old_parent_id integer,"
                    + "old_id integer, isarea boolean default false, isforcesub boolean default false, isChoose boolean default false , createtime integer "
                    + ")";    
    /** 创建回复表 */    
    private static final String CREATE_TABLE_REPLIES =
            "create table if not exists replies (id integer primary key autoincrement, title text, "
                    + "content text, created text, updated text, seversqlid integer "
                    + ")";
    /** 创建应用表 */    
    private static final String CREATE_TABLE_APPS =
            "create table if not exists apps (id integer primary key autoincrement, appID integer, " 
            + "appName text, summary text, count integer,"
            + "organizationid integer, orgName text,"
            + "size text, publishedDate text, appType text, description text, "
            + "specialFunc text, version text,"
            + "localIcon text, iconUrl text, appDownUrl text, isCollect boolean default false "
            + ")";
    /** 创建应用图片表 */  
    private static final String CREATE_TABLE_APPS_PIC =
            "create table if not exists appspic (id integer primary key autoincrement, appID integer, "
            + "picUrl text "
            + ")";

    /**
     * The static helpers reach storage only through CzzApplication.bjDB.getDatabase(), so whatever
     * this returns is the one connection that both static and instance code share.
     */
    public SQLiteDatabase getDatabase() {
        return db;
    }
    
    /**
     * Deletes the database file by name through the given context. The db field still refers to
     * the handle opened earlier, and nothing here reopens the file or creates the tables again.
     */
    public void deleteDatabase(Context ctx) {
        ctx.deleteDatabase(DATABASE_NAME);
    } 
    
    /**
     * Each CREATE statement uses "if not exists", so building this object again keeps existing
     * rows. For the same reason, a column added to a schema string never reaches a table that
     * already exists, and setVersion only records DATABASE_VERSION without any upgrade step.
     */
    public BeijingServiceDB(Context ctx)
    {
        context = ctx;
        // openOrCreateDatabase creates the file on first use and opens the existing one
        // afterwards; MODE_PRIVATE keeps it in the app's own storage.
        db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.execSQL(CREATE_TABLE_MESSAGES);   //信息表
        db.execSQL(CREATE_TABLE_TOPICS); //一级栏目表
        db.execSQL(CREATE_TABLE_ORGANIZATIONS); //组织表
        db.execSQL(CREATE_TABLE_SUBTOPICS); //二级栏目表
        db.execSQL(CREATE_TABLE_REPLIES); //回复表
        db.execSQL(CREATE_TABLE_APPS); //应用表
        db.execSQL(CREATE_TABLE_APPS_PIC);//应用图片表
        db.setVersion(DATABASE_VERSION);
    }



    /**
     * Both helpers return the same handle, so reads and writes share one connection and one
     * transaction state; the readable and writable names do not select different access.
     */
    private static SQLiteDatabase getReadableDb() {
        return CzzApplication.bjDB.getDatabase();
    }
    
    private static SQLiteDatabase getWritableDb() {
        return CzzApplication.bjDB.getDatabase();
    }
    
    /******************************************************************************
     *                    此类为数据库表格--信息表的操作集合                                                  
     ******************************************************************************/
    public boolean addMessage(CzzMessage Message)
    {
        // Writes every column except localid, which SQLite fills through autoincrement. The result
        // is true unless insert returns -1, which it does when the write fails; it does not throw
        // in that case.
        boolean bAdd = false;
        ContentValues args = new ContentValues();
        args.put("title", Message.getTitle());
        args.put("content", Message.getContent());
        args.put("year", Message.getYear());
        args.put("month", Message.getMonth());
        args.put("day", Message.getDay());
        args.put("hour", Message.getHour());
        args.put("minute", Message.getMinute());
        args.put("subtopicid", Message.getSubtopicid());
        args.put("organizationid", Message.getOrganizationid());
        args.put("readstate", Message.getReadstate());
        args.put("deletestate", Message.getDeletestate());
        args.put("msgtype", Message.getMsgtype());
        args.put("alerttype", Message.getAlerttype());
        args.put("alertlevel", Message.getAlertlevel());
        args.put("isSendByPlatform", Message.getIsSendByPlatform());
        args.put("saygood", Message.getSaygood());
        args.put("seversqlid", Message.getSeversqlid());
        // ContentValues binds a boolean as 1 or 0, which is why the collect queries below compare
        // isCollect with 1.
        args.put("isCollect", Message.isCollect());
        args.put("publishtime", Message.getPublishtime());
        bAdd = (db.insert(MESSAGE_TABLE, null, args) > -1);
        return bAdd;
    }
    
    /**
     * Removes every message row, including soft-deleted ones, instead of changing deletestate as
     * the other delete methods do.
     */
    public void deletAllCzzMessage() {
        getWritableDb().delete(MESSAGE_TABLE, null, null);
    }
    
    public void addCzzMessageListToDatabase(CzzMessageList msgList) {
        // A null or empty list returns before any transaction is opened.
        if (msgList == null || msgList.size() == 0) return;
        
        // The transaction is opened on the shared handle while addMessage writes through this
        // object's db field, so the inserts commit as one unit only when this object is
        // CzzApplication.bjDB. A row whose insert fails returns -1 without throwing, so the rest
        // of the batch still commits.
        getWritableDb().beginTransaction();
        try {
            for (CzzMessage message : msgList) {
                addMessage(message);
            }
        // Without this mark, endTransaction in the finally block rolls back every insert made in
        // the loop.
        getWritableDb().setTransactionSuccessful();
        } finally {
            getWritableDb().endTransaction();
        }
    }
    
    /**
     * Returns all visible messages with the newest publishtime first, and an empty list rather
     * than null when none match. publishtime is a text column, so the ordering compares strings
     * and the stored format has to sort chronologically as text.
     */
    public static CzzMessageList getCzzMessagesFromDB() {
        CzzMessageList czzMessageList = new CzzMessageList();
        
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + MESSAGE_TABLE + " WHERE deletestate=0 ORDER BY publishtime DESC", null);
        try {
            // The do-while reads a row before it advances, so this check keeps it from reading an
            // empty cursor.
            if (cursor.moveToFirst()) {
                do {
                    CzzMessage czzMessage = CzzMessage.getCzzMessageFromCursor(cursor); 
                    czzMessageList.add(czzMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzMessageList;
    }
    
    
    /**
     * strSearch is wrapped in % on both ends, so it matches anywhere in the title or the content;
     * "park" is bound as "%park%". A % or _ typed by the user acts as a wildcard, and a null
     * argument becomes the text "%null%" through string concatenation.
     */
    public static CzzMessageList getCzzMessagesFromDBBySearch(String strSearch) {
        CzzMessageList czzMessageList = new CzzMessageList();
        
        // The parentheses around the OR make deletestate=0 apply to both title and content
        // matches; without them a deleted message whose title matched would be returned.
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + MESSAGE_TABLE + " WHERE (" 
        + "title like ? OR content like ?) AND deletestate=0 ORDER BY publishtime DESC", 
        new String[] {"%"+strSearch+"%","%"+strSearch+"%"});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzMessage czzMessage = CzzMessage.getCzzMessageFromCursor(cursor); 
                    czzMessageList.add(czzMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzMessageList;
    }
    
    /**
     * Visible messages of one subtopic, newest first, with no paging.
     */
    public static CzzMessageList getCzzMessagesFromDBBySubtopic(int subtopicid) {
        CzzMessageList czzMessageList = new CzzMessageList();
        
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + MESSAGE_TABLE + " WHERE subtopicid=? AND deletestate=0 ORDER BY publishtime DESC", 
                new String[] {Integer.toString(subtopicid)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzMessage czzMessage = CzzMessage.getCzzMessageFromCursor(cursor); 
                    czzMessageList.add(czzMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzMessageList;
    }
    
    /**
     * Visible messages of one organization, newest first, with no paging.
     */
    public static CzzMessageList getCzzMessagesFromDBByOrganization(int organizationid) {
        CzzMessageList czzMessageList = new CzzMessageList();
        
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + MESSAGE_TABLE + " WHERE organizationid=? AND deletestate=0 ORDER BY publishtime DESC", 
                new String[] {Integer.toString(organizationid)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzMessage czzMessage = CzzMessage.getCzzMessageFromCursor(cursor); 
                    czzMessageList.add(czzMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzMessageList;
    }
    
    /**
     * Counts visible rows only. For example, 45 visible messages fill pages 1 and 2 with 20 rows
     * each and page 3 with 5.
     */
    public int getNumOfMesssage() {
        int numOfMessage = 0;
        String sql = "SELECT COUNT(*) FROM " + MESSAGE_TABLE + " WHERE deletestate = 0";
        numOfMessage = SqlUtils.intForQuery(db, sql, null);
        return numOfMessage;
    }
    
    /**
     * 获取某页的信息
     * @param numOfPage 第几页
     * @return 某页的信息集合
     */
    public static CzzMessageList getCzzMessagesFromDBByPage(int numOfPage) {
        CzzMessageList czzMessageList = new CzzMessageList();
        int limit = NUM_PER_PAGE;
        // numOfPage counts from 1: page 1 gives offset 0, and page 3 gives (3-1)*20 = 40, so it
        // returns the 41st to 60th newest visible messages.
        int offset = (numOfPage - 1) * limit;
        // LIMIT and OFFSET are bound as strings through the rawQuery selection arguments, the same
        // way as the other parameters.
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + MESSAGE_TABLE 
                + " WHERE deletestate=0 ORDER BY publishtime DESC LIMIT ? OFFSET ?", 
                new String[] {Integer.toString(limit), Integer.toString(offset)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzMessage czzMessage = CzzMessage.getCzzMessageFromCursor(cursor);
                    czzMessageList.add(czzMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzMessageList;
    }
    
    /**
     * Same count as getNumOfMesssage, restricted to one msgtype.
     */
    public int getNumOfMesssageByMsgType(int msgType) {
        int numOfMessage = 0;
        String sql = "SELECT COUNT(*) FROM " + MESSAGE_TABLE + " WHERE msgtype=? AND deletestate=0";
        numOfMessage = SqlUtils.intForQuery(db, sql, new String[] {Integer.toString(msgType)});
        return numOfMessage;
    }
    
    public static CzzMessageList getCzzMessagesFromDBByMsgType(int msgType, int pageNum) {
        CzzMessageList czzMessageList = new CzzMessageList();
        
        // Offset follows NUM_PER_PAGE while the SQL below writes LIMIT 20 literally; the two must
        // stay equal, or consecutive pages overlap or skip rows. The same holds for every other
        // paged query below.
        int offset = (pageNum - 1) * NUM_PER_PAGE;
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + MESSAGE_TABLE + " WHERE msgtype=? AND deletestate=0 ORDER BY publishtime DESC LIMIT 20 OFFSET ?", 
                new String[] {Integer.toString(msgType),Integer.toString(offset)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzMessage czzMessage = CzzMessage.getCzzMessageFromCursor(cursor); 
                    czzMessageList.add(czzMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzMessageList;
    }
    
    /**
     * Returns the first visible message with this server id, or null when none exists or the match
     * is soft-deleted. The cursor is closed directly here instead of through SqlUtils.
     */
    public static CzzMessage getCzzMessageFromDB(int seversqlid) {
        
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + MESSAGE_TABLE + " WHERE seversqlid=? AND deletestate=0",
                new String[] {Integer.toString(seversqlid)});
        CzzMessage czzMessage = null;
        if(cursor.moveToFirst()) {
            czzMessage = CzzMessage.getCzzMessageFromCursor(cursor);
        }
        cursor.close();
        return czzMessage;
    }
    
    /**
     * Removes rows for good, one delete per message by its localid, inside one transaction. Unlike
     * the deletestate update, these rows are then gone from isCzzMessageInDatabase too.
     */
    public void deleteCzzMessageListFromDatabase(CzzMessageList msgList) {
        if (msgList == null || msgList.size() == 0) return;
        
        getWritableDb().beginTransaction();
        try {
            for (CzzMessage message : msgList) {
                deleteCzzMessageFromDatabase(message.getLocalid());
            }
        getWritableDb().setTransactionSuccessful();
        } finally {
            getWritableDb().endTransaction();
        }
    }
    
    /**
     * Returns how many rows were removed: 0 when no row has this localID, and at most 1 because
     * localid is the primary key.
     */
    public int deleteCzzMessageFromDatabase(int localID) {
        return db.delete(MESSAGE_TABLE, "localid=?", new String[] {Integer.toString(localID)});
    }
    
    /**
     * Soft delete or restore: writes iDeleteState to each message's row in one transaction. Any
     * nonzero value hides the row from every message read except isCzzMessageInDatabase, because
     * they all filter on deletestate=0.
     */
    public void updateCzzMessageListFromDatabaseByDeleteState(CzzMessageList msgList, int iDeleteState) {
        if (msgList == null || msgList.size() == 0) return;
        
        getWritableDb().beginTransaction();
        try {
            for (CzzMessage message : msgList) {
                updateCzzMessageFromDatabaseByDeleteState(message.getLocalid(), iDeleteState);
            }
        getWritableDb().setTransactionSuccessful();
        } finally {
            getWritableDb().endTransaction();
        }
    }
    
    /**
     * localID is an int, so it can be concatenated into the where clause without quoting. The
     * update count is discarded.
     */
    public static void updateCzzMessageFromDatabaseByDeleteState(int localID, int iDeleteState) {
        ContentValues args = new ContentValues();
        args.put("deletestate", iDeleteState);
        getWritableDb().update(MESSAGE_TABLE, args, "localid=" + localID, null);
        
    }
    
    /**
     * Counts visible messages whose readstate is 0, the same condition that the unread paged
     * queries below use.
     */
    public int getNumUnreadMesssage() {
        int numOfMessage = 0;
        String sql = "SELECT COUNT(*) FROM " + MESSAGE_TABLE + " WHERE readstate = 0 AND deletestate=0";
        numOfMessage = SqlUtils.intForQuery(db, sql, null);
        return numOfMessage;
    }
    
    public static CzzMessageList getCzzMessagesFromDBByReadstate(int pageNum) {
        CzzMessageList czzMessageList = new CzzMessageList();
        // Fixed at 0, so this method can only return unread messages; pageNum is its only
        // argument.
        int iReadState = 0;
        int offset = (pageNum - 1) * NUM_PER_PAGE;
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + MESSAGE_TABLE + " WHERE readstate=? AND deletestate=0 ORDER BY publishtime DESC LIMIT 20 OFFSET ?", 
                new String[] {Integer.toString(iReadState),Integer.toString(offset)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzMessage czzMessage = CzzMessage.getCzzMessageFromCursor(cursor); 
                    czzMessageList.add(czzMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzMessageList;
    }
    
    /**
     * The argument order is (pageNum, msgType), the reverse of
     * getCzzMessagesFromDBByMsgType(msgType, pageNum); swapping them at a call site still compiles
     * because both are int.
     */
    public static CzzMessageList getCzzMessagesFromDBByReadstateByMsgType(int pageNum,int msgType) {
        CzzMessageList czzMessageList = new CzzMessageList();
        int iReadState = 0;
        int offset = (pageNum - 1) * NUM_PER_PAGE;
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + MESSAGE_TABLE + " WHERE readstate=? AND msgtype=? AND deletestate=0 ORDER BY publishtime DESC LIMIT 20 OFFSET ?", 
                new String[] {Integer.toString(iReadState),Integer.toString(msgType),Integer.toString(offset)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzMessage czzMessage = CzzMessage.getCzzMessageFromCursor(cursor); 
                    czzMessageList.add(czzMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzMessageList;
    }
    
    /**
     * Unread, visible messages of one subtopic, 20 per page, with the same offset arithmetic as
     * the other paged queries.
     */
    public static CzzMessageList getCzzMessagesFromDBByReadstateBySubtopic(int pageNum, int subtopicid) {
        CzzMessageList czzMessageList = new CzzMessageList();
        int iReadState = 0;
        int offset = (pageNum - 1) * NUM_PER_PAGE;
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + MESSAGE_TABLE + " WHERE readstate=? AND subtopicid=? AND deletestate=0 ORDER BY publishtime DESC LIMIT 20 OFFSET ?", 
                new String[] {Integer.toString(iReadState),Integer.toString(subtopicid),Integer.toString(offset)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzMessage czzMessage = CzzMessage.getCzzMessageFromCursor(cursor); 
                    czzMessageList.add(czzMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzMessageList;
    }
    
    /**
     * Unread, visible messages of one organization, 20 per page, with the same offset arithmetic
     * as the other paged queries.
     */
    public static CzzMessageList getCzzMessagesFromDBByReadstateByOrganization(int pageNum, int orgID) {
        CzzMessageList czzMessageList = new CzzMessageList();
        int iReadState = 0;
        int offset = (pageNum - 1) * NUM_PER_PAGE;
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + MESSAGE_TABLE + " WHERE readstate=? AND organizationid=? AND deletestate=0 ORDER BY publishtime DESC LIMIT 20 OFFSET ?",
                new String[] {Integer.toString(iReadState),Integer.toString(orgID),Integer.toString(offset)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzMessage czzMessage = CzzMessage.getCzzMessageFromCursor(cursor); 
                    czzMessageList.add(czzMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzMessageList;
    }
    
    /**
     * Counts visible messages whose isCollect is 1, matching the rows that
     * getCzzMessagesFromDBByCollectstate pages through.
     */
    public int getNuCollectMesssage() {
        int numOfMessage = 0;
        String sql = "SELECT COUNT(*) FROM " + MESSAGE_TABLE + " WHERE isCollect = 1 AND deletestate=0";
        numOfMessage = SqlUtils.intForQuery(db, sql, null);
        return numOfMessage;
    }
    
    public static CzzMessageList getCzzMessagesFromDBByCollectstate(int pageNum) {
        CzzMessageList czzMessageList = new CzzMessageList();
        // 1 is how a true isCollect is stored, as written by updateCzzMessageCollectState through
        // ContentValues.
        int iCollect = 1;
        int offset = (pageNum - 1) * NUM_PER_PAGE;
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + MESSAGE_TABLE + " WHERE isCollect=? AND deletestate=0 ORDER BY publishtime DESC LIMIT 20 OFFSET ?", 
                new String[] {Integer.toString(iCollect),Integer.toString(offset)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzMessage czzMessage = CzzMessage.getCzzMessageFromCursor(cursor); 
                    czzMessageList.add(czzMessage);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzMessageList;
    }
    
    /**
     * Sets readstate on each message by localid in one transaction, and returns at once for a null
     * or empty list. Writing 0 puts the rows back into the unread count and the unread pages.
     */
    public static void updateCzzMessageListStatus(CzzMessageList msgList, int iReadState) {
        if (msgList == null || msgList.size() == 0) return;
        
        getWritableDb().beginTransaction();
        try {
            for (CzzMessage message : msgList) {
                updateCzzMessageReadState(message.getLocalid(), iReadState);
            }
        getWritableDb().setTransactionSuccessful();
        } finally {
            getWritableDb().endTransaction();
        }
    }
    
    public static void updateCzzMessageReadState(int localID, int iReadState) {
        ContentValues args = new ContentValues();
        args.put("readstate", iReadState);
        getWritableDb().update(MESSAGE_TABLE, args, "localid=" + localID, null);
    }
    
    /**
     * Sets isCollect by localid for the whole list in one transaction; a null or empty list
     * changes nothing.
     */
    public static void updateCzzMessageListCollectStatus(CzzMessageList msgList, boolean iCollect) {
        if (msgList == null || msgList.size() == 0) return;
        
        getWritableDb().beginTransaction();
        try {
            for (CzzMessage message : msgList) {
                updateCzzMessageCollectState(message.getLocalid(), iCollect);
            }
        getWritableDb().setTransactionSuccessful();
        } finally {
            getWritableDb().endTransaction();
        }
    }
    
    /**
     * id is the message's localid, not its seversqlid.
     */
    public static void updateCzzMessageCollectState(int id, boolean iCollect) {
        ContentValues args = new ContentValues();
        args.put("isCollect", iCollect);
        getWritableDb().update(MESSAGE_TABLE, args, "localid=" + id, null);
    }
    
    /**
     * Looks at seversqlid without a deletestate filter, so a soft-deleted message still counts as
     * present, while one removed by deleteCzzMessageFromDatabase does not.
     */
    public boolean isCzzMessageInDatabase(int messageSqlid)
    {
        String[] args = new String[1];
        args[0] = Integer.toString(messageSqlid);
        return SqlUtils.boolForQuery(db, "SELECT 1 FROM " + MESSAGE_TABLE + " WHERE seversqlid=?", args);
    }
    
    
    /******************************************************************************
     *                    此类为数据库表格--栏目表的操作集合                                                  
     ******************************************************************************/
    public boolean addCzzTopic(CzzTopic czzTopic)
    {
        // createtime is stamped with the device clock at insert time instead of being taken from
        // the topic, and the id column is filled by autoincrement.
        boolean bAdd = false;
        ContentValues args = new ContentValues();
        args.put("topicid", czzTopic.getTopicid());
        args.put("name", czzTopic.getName());
        args.put("abbr", czzTopic.getAbbr());
        args.put("remark", czzTopic.getRemark());
        args.put("status", czzTopic.getStatus());
        args.put("isforcesub", czzTopic.isIsforcesub());
        args.put("isChoose", czzTopic.isChoose());
        args.put("createtime", System.currentTimeMillis());
        bAdd = (db.insert(TOPIC_TABLE, null, args) > -1);
        return bAdd;
    }
    
    /**
     * Nothing checks topicid here, so saving the same list twice stores each topic twice. A null
     * list throws NullPointerException inside the try, and the finally block then ends the
     * transaction without marking it successful.
     */
    public void SaveAddCzzTopics(CzzTopicList topiccList) {
        getWritableDb().beginTransaction();
        try {
            for (CzzTopic czztopic : topiccList) {
                addCzzTopic(czztopic);
            }
        getWritableDb().setTransactionSuccessful();
        } finally {
            getWritableDb().endTransaction();
        }
    }
    
    /**
     * True only when at least one row was removed, so clearing an already empty table reports
     * false.
     */
    public boolean deleteCzzTopics()
    {
        return db.delete(TOPIC_TABLE, null, null) != 0;
    }   
    
    /**
     * Writes each topic's isChoose back to its row, matched on the local id column rather than on
     * topicid.
     */
    public static void updateCzzTopicsChooseState(CzzTopicList topiccList) {
        if (topiccList == null || topiccList.size() == 0) return;
        
        getWritableDb().beginTransaction();
        try {
            for (CzzTopic czztopic : topiccList) {
                updateCzzTopicChooseState(czztopic.getLocalID(), czztopic.isChoose());
            }
        getWritableDb().setTransactionSuccessful();
        } finally {
            getWritableDb().endTransaction();
        }
    }

    public static void updateCzzTopicChooseState(int id, boolean iChoose) {
        ContentValues args = new ContentValues();
        args.put("isChoose", iChoose);
        getWritableDb().update(TOPIC_TABLE, args, "id=" + id, null);
    }
    
    /**
     * Ordered by the server topicid in ascending order; the subtopic queries match their topic_id
     * against that same value.
     */
    public static CzzTopicList getCzzTopicsFromDB() {
        CzzTopicList czzTopicList = new CzzTopicList();
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + TOPIC_TABLE + " ORDER BY topicid ASC", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzTopic czzTopic = CzzTopic.getCzzTopicFromCursor(cursor);
                    czzTopicList.add(czzTopic);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return( czzTopicList );
    }
    
    /******************************************************************************
     *                    此类为数据库表格--子栏目表的操作集合                                                  
     ******************************************************************************/
    public boolean addCzzSubTopic(CzzSubtopic czzSubtopic)
    {
        // Same pattern as addCzzTopic. organization_id is not among the values written, so that
        // column stays null for rows added here.
        boolean bAdd = false;
        ContentValues args = new ContentValues();
        args.put("subtopicid", czzSubtopic.getSubtopicid());
        args.put("name", czzSubtopic.getName());
        args.put("abbr", czzSubtopic.getAbbr());
        args.put("remark", czzSubtopic.getRemark());
        args.put("pri", czzSubtopic.getPri());
        args.put("topic_id", czzSubtopic.getTopic_id());
        args.put("organizations", czzSubtopic.getOrganizations());
        args.put("msg_type_id", czzSubtopic.getMsg_type_id());
        args.put("isarea",czzSubtopic.isIsarea());
        args.put("isforcesub", czzSubtopic.isIsforcesub());
        args.put("old_parent_id", czzSubtopic.getOld_parent_id());
        args.put("old_id", czzSubtopic.getOld_id());
        args.put("isChoose", czzSubtopic.isChoose());
        args.put("createtime", System.currentTimeMillis());
        bAdd = (db.insert(SUBTOPIC_TABLE, null, args) > -1);
        return bAdd;
    }
    
    /**
     * Returns true only when at least one subtopic row was removed.
     */
    public boolean deleteCzzSubopics()
    {
        return db.delete(SUBTOPIC_TABLE, null, null) != 0;
    }    
    /**
     * Same rules as SaveAddCzzTopics: there is no duplicate check, and a null list rolls back
     * after a NullPointerException.
     */
    public void SaveAddCzzSubTopics(CzzSubtopicList subTopicList) {
        getWritableDb().beginTransaction();
        try {
            for (CzzSubtopic subTopic : subTopicList) {
                addCzzSubTopic(subTopic);
            }
        getWritableDb().setTransactionSuccessful();
        } finally {
            getWritableDb().endTransaction();
        }
    }
    
    /**
     * Saves each subtopic's isChoose by local id in one transaction, and returns at once for a
     * null or empty list.
     */
    public static void updateCzzSubTopicListChooseState(CzzSubtopicList subTopicList) {
        if (subTopicList == null || subTopicList.size() == 0) return;
        
        getWritableDb().beginTransaction();
        try {
            for (CzzSubtopic subTopic : subTopicList) {
                updateCzzSubTopicChooseState(subTopic.getLocalID(), subTopic.isChoose());
            }
        getWritableDb().setTransactionSuccessful();
        } finally {
            getWritableDb().endTransaction();
        }
    }

    public static void updateCzzSubTopicChooseState(int id, boolean iChoose) {
        ContentValues args = new ContentValues();
        args.put("isChoose", iChoose);
        getWritableDb().update(SUBTOPIC_TABLE, args, "id=" + id, null);
    }
    
    /**
     * Every subtopic row, in no declared order.
     */
    public static CzzSubtopicList getCzzSubTopicsFromDB() {
        CzzSubtopicList czzSubtopicList = new CzzSubtopicList();
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + SUBTOPIC_TABLE, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzSubtopic subTopic = CzzSubtopic.getCzzSubtopicFromCursor(cursor);
                    czzSubtopicList.add(subTopic);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzSubtopicList;
    }
    
    /**
     * iTopic_id is the server topicid, not the local id of the topic row;
     * getCzzTopicsWithSubTopicsNoneArea passes czzTopic.getTopicid() here.
     */
    public static CzzSubtopicList getCzzSubTopicsFromDBByTopic(int iTopic_id) {
        CzzSubtopicList czzSubtopicList = new CzzSubtopicList();
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + SUBTOPIC_TABLE + " WHERE topic_id=?", 
                new String[] {Integer.toString(iTopic_id)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzSubtopic subTopic = CzzSubtopic.getCzzSubtopicFromCursor(cursor);
                    czzSubtopicList.add(subTopic);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzSubtopicList;
    }
    
    /**
     * This overload matches on the old_parent_id and old_id columns instead of topic_id, and is
     * selected by its two int arguments.
     */
    public static CzzSubtopicList getCzzSubTopicsFromDBByTopic(int oldParentID,int scatid) {
        CzzSubtopicList czzSubtopicList = new CzzSubtopicList();
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + SUBTOPIC_TABLE + " WHERE old_parent_id=? and old_id=?", 
                new String[] {Integer.toString(oldParentID), Integer.toString(scatid)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzSubtopic subTopic = CzzSubtopic.getCzzSubtopicFromCursor(cursor);
                    czzSubtopicList.add(subTopic);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzSubtopicList;
    }
    
    /**
     * Like getCzzSubTopicsFromDBByTopic, but only the chosen subtopics (isChoose is stored as 1).
     */
    public static CzzSubtopicList getCzzSubTopicsFromDBByTopicAndChoosed(int iTopic_id) {
        // isChoose is written as 1 or 0 through ContentValues booleans, so comparing it with 1
        // keeps the chosen rows.
        CzzSubtopicList czzSubtopicList = new CzzSubtopicList();
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + SUBTOPIC_TABLE + " WHERE topic_id=? and isChoose=1",
                new String[] {Integer.toString(iTopic_id)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzSubtopic subTopic = CzzSubtopic.getCzzSubtopicFromCursor(cursor);
                    czzSubtopicList.add(subTopic);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzSubtopicList;
    }
    
    /**
     * Area subtopics from every topic, in no declared order.
     */
    public static CzzSubtopicList getCzzSubTopicsFromDBByArea() {
        CzzSubtopicList czzSubtopicList = new CzzSubtopicList();
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + SUBTOPIC_TABLE + " WHERE isarea=1", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzSubtopic subTopic = CzzSubtopic.getCzzSubtopicFromCursor(cursor);
                    czzSubtopicList.add(subTopic);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return( czzSubtopicList );
    }
    
    /**
     * 栏目及其非区县的子栏目（区县另外列出），没有这样子栏目的栏目不列。
     */
    public static CzzTopicList getCzzTopicsWithSubTopicsNoneArea() {
        // Runs one topic query and then one subtopic query per topic. Example: a topic with three
        // subtopics, two of them marked isarea, comes back with a list of one, while a topic whose
        // subtopics are all area ones is left out.
        CzzTopicList czzTopicList = new CzzTopicList();
        for (CzzTopic czzTopic : getCzzTopicsFromDB()) {
            CzzSubtopicList subtopics = new CzzSubtopicList();
            for (CzzSubtopic czzSubtopic : getCzzSubTopicsFromDBByTopic(czzTopic.getTopicid())) {
                if (!czzSubtopic.isIsarea()) {
                    subtopics.add(czzSubtopic);
                }
            }
            if (subtopics.size() > 0) {
                czzTopic.setCzzSubtopicList(subtopics);
                czzTopicList.add(czzTopic);
            }
        }
        return czzTopicList;
    }
    
    /******************************************************************************
     *                    此类为数据库表格--组织表的操作集合                                                  
     ******************************************************************************/
    public boolean addCzzOrganiztion(CzzOrganization czzOrganization)
    {
        // isPublishApp is not written here; it is set afterwards by addCzzAppListToDatabase. The
        // isYunjin column takes its value from isYujing().
        boolean bAdd = false;
        ContentValues args = new ContentValues();
        args.put("name", czzOrganization.getName());
        args.put("organizationid", czzOrganization.getOrganizationid());
        args.put("remark", czzOrganization.getRemark());
        args.put("pri", czzOrganization.getPri());
        args.put("isarea", czzOrganization.isIsarea());
        args.put("isYinji", czzOrganization.isYinji());
        args.put("isYunjin", czzOrganization.isYujing());
        args.put("createtime", System.currentTimeMillis());
        bAdd = (db.insert(ORGANIZATION_TABLE, null, args) > -1);
        return bAdd;
    }
    
    public boolean deleteCzzOrganiztion()
    {
        // Returns true only when at least one organization row was removed.
        return db.delete(ORGANIZATION_TABLE, null, null) != 0;
    }    
    
    /**
     * Updates every row with this server organizationid, duplicates included, and discards the
     * count.
     */
    public static void updateCzzOrganiztionPublishState(int organizationid, boolean iPublishstate) {
        ContentValues args = new ContentValues();
        args.put("isPublishApp", iPublishstate);
        getWritableDb().update(ORGANIZATION_TABLE, args, "organizationid=" + organizationid, null);
    }
    
    /**
     * Binds the text that Boolean.toString(false) returns rather than 0. That text is not equal to
     * 1, so the isPublishApp=1 queries stop matching these rows. Any exception is caught and
     * dropped, so the caller gets no signal if the update fails.
     */
    public static void initeAllOrganizationsPublishState() {
        String sql = " update " + ORGANIZATION_TABLE
                + " set isPublishApp = ? ";
        try {
            getWritableDb().execSQL(sql, new String[] {Boolean.toString(false)});
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Returns the name of the first organization with this id, or null when no row matches.
     */
    public static String getCzzOrgNameFromDBById(int organizationid)
    {
        Cursor cursor = null;
        String sql = "SELECT NAME FROM " + ORGANIZATION_TABLE
                + " WHERE organizationid=?";
        String OrgName = null;
        try {
            cursor = getReadableDb().rawQuery(sql, new String[] {Integer.toString(organizationid)});
            if (cursor.moveToFirst()) {
                OrgName = cursor.getString(cursor.getColumnIndex("name"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return OrgName;
    }
    
    public static CzzOrganizationList getCzzOrganizationsFromDBByPublishState(int pageNum) {
        CzzOrganizationList czzOrganizationList = new CzzOrganizationList();
        // Fixed to true, so this binds "1" and returns only organizations that
        // addCzzAppListToDatabase has marked as published, ordered by pri and 20 per page.
        boolean isPublished = true;
        int offset = (pageNum - 1) * NUM_PER_PAGE;
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + ORGANIZATION_TABLE + " WHERE isPublishApp=? ORDER BY pri ASC LIMIT 20 OFFSET ?", 
                new String[] {Integer.toString(isPublished ? 1 : 0),Integer.toString(offset)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzOrganization organization = CzzOrganization.getCzzOrganizationFromCursor(cursor);
                    czzOrganizationList.add(organization);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzOrganizationList;
    }
    
    /**
     * No null check or duplicate check, the same as the topic and subtopic savers.
     */
    public void saveCzzOrganiztions(CzzOrganizationList orgList) {
        getWritableDb().beginTransaction();
        try {
            for (CzzOrganization org : orgList) {
                addCzzOrganiztion(org);
            }
        getWritableDb().setTransactionSuccessful();
        } finally {
            getWritableDb().endTransaction();
        }
    }
    
    /**
     * All organizations in ascending pri order.
     */
    public static CzzOrganizationList getCzzOrganizationsFromDB() {
        CzzOrganizationList czzOrganizationList = new CzzOrganizationList();
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + ORGANIZATION_TABLE + " ORDER BY pri ASC", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzOrganization organization = CzzOrganization.getCzzOrganizationFromCursor(cursor);
                    czzOrganizationList.add(organization);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzOrganizationList;
    }

    /**
     * Only organizations whose isarea is 0, again in pri order.
     */
    public static CzzOrganizationList getCzzOrganizationsFromDBNoneArea() {
        CzzOrganizationList czzOrganizationList = new CzzOrganizationList();
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + ORGANIZATION_TABLE + " WHERE isarea=0 ORDER BY pri ASC", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzOrganization organization = CzzOrganization.getCzzOrganizationFromCursor(cursor);
                    czzOrganizationList.add(organization);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzOrganizationList;
    }
    
    /******************************************************************************
     *                    此类为数据库表格--回复表的操作集合                                                  
     ******************************************************************************/
    public static CzzReplay getCzzReplyFromDB(int seversqlid) {
        // Returns the first reply with this server id, or null when none exists.
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + REPLY_TABLE + " WHERE seversqlid=? ",
                new String[] {Integer.toString(seversqlid)});
        CzzReplay czzReplay = null;
        if(cursor.moveToFirst()) {
            czzReplay = CzzReplay.getCzzReplayFromCursor(cursor);
        }
        cursor.close();
        return czzReplay;
    }
    
    /**
     * Newest server id first; the created and updated columns are text and play no part in the
     * ordering.
     */
    public static CzzReplayList getCzzRepliesFromDB() {
        CzzReplayList czzReplayList = new CzzReplayList();
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + REPLY_TABLE + " ORDER BY seversqlid DESC", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzReplay czzReplay = CzzReplay.getCzzReplayFromCursor(cursor);
                    czzReplayList.add(czzReplay);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzReplayList;
    }
    
    /**
     * created and updated are stored as given; seversqlid ties the reply to its server record.
     */
    public boolean addCzzReplay(CzzReplay czzReplay) {
        boolean bAdd = false;
        ContentValues args = new ContentValues();
        args.put("title", czzReplay.getTitle());
        args.put("content", czzReplay.getContent());
        args.put("created", czzReplay.getCreateTime());
        args.put("updated", czzReplay.getUpdateTime());
        args.put("seversqlid", czzReplay.getSeversqlid());
        bAdd = (db.insert(REPLY_TABLE, null, args) > -1);
        return bAdd;
    }
    
    /**
     * Inserts each reply in one transaction with no duplicate check; a null list throws inside the
     * try, and the transaction then rolls back.
     */
    public void SaveCzzReplies(CzzReplayList czzReplayList) {
        getWritableDb().beginTransaction();
        try {
            for (CzzReplay czzreplay : czzReplayList) {
                addCzzReplay(czzreplay);
            }
        getWritableDb().setTransactionSuccessful();
        } finally {
            getWritableDb().endTransaction();
        }
    }
    
    /**
     * isCollect is not written, so a newly added app starts with the column default, and a later
     * updateCzzAppCollectState call sets it.
     */
    public boolean addApp(CzzApp czzApp) {
        boolean bAdd = false;
        ContentValues args = new ContentValues();
        args.put("appID", czzApp.getAppID());
        args.put("appName", czzApp.getAppName());
        args.put("summary", czzApp.getAppSummary());
        args.put("count", czzApp.getCount());
        args.put("organizationid", czzApp.getOrganizationID());
        args.put("orgName", czzApp.getOrgName());
        args.put("publishedDate", czzApp.getPublishedDate());
        args.put("appType", czzApp.getAppTYpe());
        args.put("description", czzApp.getAppDescription());
        args.put("specialFunc", czzApp.getAppSpecial());
        args.put("version", czzApp.getVersion());
        args.put("iconUrl", czzApp.getIconUrl());
        args.put("appDownUrl", czzApp.getAppDownUrl());
        args.put("localIcon", czzApp.getLocalIcon());
        args.put("size", czzApp.getSize());
        bAdd = (db.insert(APP_TABLE, null, args) > -1);
        return bAdd;
    }
    
    /**
     * Stores one picture URL for an appID; getCzzAppPicsFromDB reads all pictures of an app back
     * by that appID.
     */
    public boolean addAppPic(CzzAppPic czzAppPic) {
        boolean bAdd = false;
        ContentValues args = new ContentValues();
        args.put("appID", czzAppPic.getAppID());
        args.put("picUrl", czzAppPic.getPicUrl());
        bAdd = (db.insert(APP_PIC_TABLE, null, args) > -1);
        return bAdd;
    }
    
    /**
     * Matches on appID, so every row stored under that appID is updated.
     */
    public static void updateCzzAppCollectState(int appID, boolean bCollect) {
        ContentValues args = new ContentValues();
        args.put("isCollect", bCollect);
        getWritableDb().update(APP_TABLE, args, "appID=" + appID, null);
    }
    
    /**
     * True when any app row has this appID, as determined by SqlUtils.boolForQuery on the SELECT 1
     * result.
     */
    public boolean isCzzAppInDatabase(int appID)
    {
        String[] args = new String[1];
        args[0] = Integer.toString(appID);
        return SqlUtils.boolForQuery(db, "SELECT 1 FROM " + APP_TABLE + " WHERE appID=?", args);
    }
    
    /**
     * For each app it inserts the row and, when the app has pictures, stores them and marks the
     * app's organization as published. An organization whose apps carry no pictures is therefore
     * never marked by this method.
     */
    public void addCzzAppListToDatabase(CzzAppList appList) {
        if (appList == null || appList.size() == 0) return;
        
        getWritableDb().beginTransaction();
        try {
            for (CzzApp czzApp : appList) {
                addApp(czzApp);
                CzzAppPicList appPicList = czzApp.getCzzAppPicList();
                if (appPicList != null && appPicList.size() > 0) {
                    // addCzzAppPicListToDatabase opens a transaction nested inside this one.
                    // Android commits nested work only when the outer transaction is marked
                    // successful, so a failure before the outer mark rolls back the pictures too.
                    addCzzAppPicListToDatabase(appPicList);
                    updateCzzOrganiztionPublishState(czzApp.getOrganizationID(), true);
                }
            }
        getWritableDb().setTransactionSuccessful();
        } finally {
            getWritableDb().endTransaction();
        }
    }
    
    /**
     * Clears pictures first and then apps in one transaction. It returns false and rolls back if
     * either delete throws, and true otherwise, even when both tables were already empty.
     */
    public boolean deleteApps()
    {
        try {
            getWritableDb().beginTransaction();
            getWritableDb().delete(APP_PIC_TABLE, null, null);
            getWritableDb().delete(APP_TABLE, null, null);
            getWritableDb().setTransactionSuccessful();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return( false );
        }
        finally
        {
            getWritableDb().endTransaction();
        }
        return( true );
    }
    
    /**
     * Returns at once for a null or empty list; otherwise inserts each picture in one transaction.
     */
    public void addCzzAppPicListToDatabase(CzzAppPicList appPicList) {
        if (appPicList == null || appPicList.size() == 0) return;
        
        getWritableDb().beginTransaction();
        try {
            for (CzzAppPic czzapppic : appPicList) {
                addAppPic(czzapppic);
            }
        getWritableDb().setTransactionSuccessful();
        } finally {
            getWritableDb().endTransaction();
        }
    }
    
    /**
     * Counts every app row; apps have no deletestate column.
     */
    public int getNumOfApp() {
        int numOfApp = 0;
        String sql = "SELECT COUNT(*) FROM " + APP_TABLE;
        numOfApp = SqlUtils.intForQuery(db, sql, null);
        return numOfApp;
    }
    
    /**
     * Counts organizations whose isPublishApp is 1, the same condition the published-organization
     * pages use.
     */
    public int getNumOfPublishedAppOrg() {
        int numOfApp = 0;
        String sql = "SELECT COUNT(*) FROM " + ORGANIZATION_TABLE + " WHERE isPublishApp=1";
        numOfApp = SqlUtils.intForQuery(db, sql, null);
        return numOfApp;
    }
    
    /**
     * Runs one extra picture query per app, so each returned app carries its picture list.
     */
    public static CzzAppList getCzzAppsFromDB() {
        CzzAppList czzAppList = new CzzAppList();
        
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + APP_TABLE, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzApp czzApp = CzzApp.getCzzAppFromCursor(cursor);
                    czzApp.setCzzAppPicList(getCzzAppPicsFromDB(czzApp.getAppID()));
                    czzAppList.add(czzApp);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzAppList;
    }
    
    public static CzzAppList getCzzAppsFromDBBySearch(String strSearch) {
        CzzAppList czzAppList = new CzzAppList();
        
        // The search text is wrapped in % on both ends and bound three times, so a match in the
        // name, the summary or the organization name is enough; the same wildcard and null rules
        // as the message search apply.
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + APP_TABLE 
                + " WHERE appName like ? OR summary like ? OR orgName like ?",
                new String[] {"%"+strSearch+"%","%"+strSearch+"%","%"+strSearch+"%"});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzApp czzApp = CzzApp.getCzzAppFromCursor(cursor);
                    czzApp.setCzzAppPicList(getCzzAppPicsFromDB(czzApp.getAppID()));
                    czzAppList.add(czzApp);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzAppList;
    }
    
    /**
     * true sorts by the count column in ascending order; false sorts by appID in descending order.
     * Either way each app gets its pictures attached.
     */
    public static CzzAppList getCzzAppsFromDBByorder(boolean bAsc) {
        CzzAppList czzAppList = new CzzAppList();
        Cursor cursor;
        if (bAsc) {
            cursor = getReadableDb().rawQuery("SELECT * FROM " + APP_TABLE + " ORDER BY count ASC", null);
        } else {
            cursor = getReadableDb().rawQuery("SELECT * FROM " + APP_TABLE + " ORDER BY appID DESC", null);
        }
        
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzApp czzApp = CzzApp.getCzzAppFromCursor(cursor);
                    czzApp.setCzzAppPicList(getCzzAppPicsFromDB(czzApp.getAppID()));
                    czzAppList.add(czzApp);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzAppList;
    }
    
    /**
     * Apps of one organization by ascending appID, each with its pictures attached.
     */
    public static CzzAppList getCzzAppsFromDBByOrganization(int organizationid) {
        CzzAppList czzAppList = new CzzAppList();
        
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + APP_TABLE + " WHERE organizationid=? ORDER BY appID ASC", 
                new String[] {Integer.toString(organizationid)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzApp czzApp = CzzApp.getCzzAppFromCursor(cursor);
                    czzApp.setCzzAppPicList(getCzzAppPicsFromDB(czzApp.getAppID()));
                    czzAppList.add(czzApp);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzAppList;
    }
    
    /**
     * Collected apps, 20 per page, with the usual offset arithmetic. Unlike the other app reads,
     * it does not call getCzzAppPicsFromDB, so no picture list is attached here.
     */
    public static CzzAppList getCzzAppsFromDBByCollectstate(int pageNum) {
        CzzAppList czzAppList = new CzzAppList();
        int iCollect = 1;
        int offset = (pageNum - 1) * NUM_PER_PAGE;
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + APP_TABLE + " WHERE isCollect=? ORDER BY appID ASC LIMIT 20 OFFSET ?", 
                new String[] {Integer.toString(iCollect),Integer.toString(offset)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzApp czzApp = CzzApp.getCzzAppFromCursor(cursor);
                    czzAppList.add(czzApp);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzAppList;
    }
    
    /**
     * Returns the first app with this appID, with its pictures attached, or null when none
     * matches.
     */
    public static CzzApp getCzzAppFromDB(int appID) {
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + APP_TABLE + " WHERE appID=? ", 
                new String[] {Integer.toString(appID)});
        CzzApp czzApp=null;
        if(cursor.moveToFirst()) {
            czzApp = CzzApp.getCzzAppFromCursor(cursor);
            czzApp.setCzzAppPicList(getCzzAppPicsFromDB(czzApp.getAppID()));
        }
        cursor.close();
        return czzApp;
    }
    
    /**
     * Returns an empty list, not null, when an app has no stored pictures.
     */
    public static CzzAppPicList getCzzAppPicsFromDB(int appID) {
        CzzAppPicList czzAppPicList = new CzzAppPicList();
        
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM " + APP_PIC_TABLE + " WHERE appID=? ", 
                new String[] {Integer.toString(appID)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    CzzAppPic czzAppPic = CzzAppPic.getCzzAppPicFromCursor(cursor);
                    czzAppPicList.add(czzAppPic);
                } while (cursor.moveToNext());
            }
        } finally {
            SqlUtils.closeCursor(cursor);
        }
        return czzAppPicList;
    }
}
