/*
 * SQLite store for the SDK, database "ksSdk" at version 1, whose methods here all work on the
 * dialogRecord table. queryRecords pages one visitor's history backwards, twenty rows at a time.
 * getLastAddTime finds the newest stored time. saveRecord and saveRecords insert only the rows
 * that recordExists does not already find, and saveRecords does this in batched transactions. Each
 * method opens the database itself through getWritableDatabase or getReadableDatabase.
 */
package cn.jalsavel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jalsavel.model.ModelDialogRecord;
import cn.jalsavel.util.KSUtil;
import cn.jalsavel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地聊天记录数据库
 */

public class DialogDbHelper extends SQLiteOpenHelper {

    public DialogDbHelper(Context context) {
        // onUpgrade does nothing, so raising this version number would leave the existing tables
        // as they are.
        super(context, "ksSdk", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        System.out.println("======aaa");
        // sdkConfig and appInfo are created here, but no method of this class reads or writes
        // them.
        db.execSQL("CREATE TABLE sdkConfig (id INTEGER PRIMARY KEY,corePath VARCHAR(100),bsPath VARCHAR(100),filePath VARCHAR(100));");
        db.execSQL("CREATE TABLE appInfo (id INTEGER PRIMARY KEY,compId INTEGER,appId VARCHAR(100),appName VARCHAR(100),appKey VARCHAR(100),appSecret VARCHAR(100),appIcon VARCHAR(100));");
        // The AUTOINCREMENT id breaks ties between records with the same addTime in the queries
        // below.
        db.execSQL("CREATE TABLE dialogRecord (id INTEGER PRIMARY KEY AUTOINCREMENT,recId NUMERIC(16),visitorId VARCHAR(100),compId INTEGER,customerId INTEGER,senderName VARCHAR(100),recType INTEGER,recContent TEXT,addTime DATETIME,localId VARCHAR(50));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 查询之前的历史聊天记录，默认条数20
     *
     * @param vstId 访客id
     * @param lastTime 只查询早于该时间的记录，为空时不限制
     * @return 按时间正序排列的聊天记录
     */

    public List<ModelDialogRecord> queryRecords(String vstId, String lastTime) {
        SQLiteDatabase db = this.getWritableDatabase();
        List<ModelDialogRecord> list = new ArrayList<ModelDialogRecord>();
        int limitNum = 20;

        // 查询本地数据库历史数据
        StringBuilder sql = new StringBuilder();
        // 思路:先倒序取最近的记录，再在外层按时间正序重新排序
        sql.append("select * from(").append("select id,recId,customerId,senderName,recType,recContent,addTime,localId from ").append("dialogRecord").append(" where visitorId=?");
        String[] parArr = null;
        if (StringUtil.isNotEmpty(lastTime)) {
            // lastTime passes through SQLite's datetime(); a string it cannot parse gives NULL,
            // and then no row matches.
            sql.append(" and addTime<datetime(?)");
            parArr = new String[]{vstId, lastTime};
        } else {
            parArr = new String[]{vstId};
        }
        // Example: with 30 stored rows with distinct times and no lastTime, the inner query takes
        // the newest 20 (the 11th to 30th by time) and the outer one returns them oldest first.
        // Passing the addTime of the oldest returned row as lastTime then yields the remaining 10.
        sql.append(" order by addTime desc limit ").append(limitNum).append(" ) order by addTime asc,id asc");
        KSUtil.print("查询本地聊天记录 visitorId:" + vstId + "  lastTime:" + lastTime);
        KSUtil.print("查询本地聊天记录 sql:" + sql.toString());
        Cursor cursor = db.rawQuery(sql.toString(), parArr);
        // Column 0 is id and is not read; columns 1 to 7 follow the inner select list.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                ModelDialogRecord model = new ModelDialogRecord();
                model.setRecId(cursor.getLong(1));
                model.setCustomerId(cursor.getInt(2));
                model.setSenderName(cursor.getString(3));
                model.setRecType(cursor.getInt(4));
                model.setRecContent(cursor.getString(5));
                model.setAddTime(cursor.getString(6));
                model.setLocalId(cursor.getString(7));
                list.add(model);
            }
        }
        cursor.close();
        return list;
    }

    /**
     * 判断聊天记录是在数据库中已存在
     *
     * @param db
     * @param recId
     * @param addTime
     * @param senderName
     * @param recContent
     * @param recType
     * @param localId
     * @return 是否已存在
     */
    public boolean recordExists(SQLiteDatabase db, Long recId, String addTime, String senderName, String recContent, Integer recType, String localId) {
        // 有localId时按recId和localId判断，否则按recId、时间、内容和类型判断
        Cursor cur = null;
        // With a localId, only recId and localId are matched, so a row that differs only in time
        // or content still counts as existing.
        if (StringUtil.isNotEmpty(localId)) {
            cur = db.rawQuery("select * from dialogRecord where recId=? and localId=?", new String[]{recId.toString(), localId});
        } else {
            // Without a localId, recId, addTime, recContent and recType must all match a stored
            // row.
            cur = db.rawQuery("select * from dialogRecord where recId=? and addTime=? and recContent=? and recType=? ",
                    new String[]{recId.toString(), addTime, recContent, recType.toString()});
        }
        boolean exists = (cur.getCount() > 0);
        cur.close();
        return exists;
    }

    public boolean saveRecords(List<ModelDialogRecord> list) {
        SQLiteDatabase db = getWritableDatabase();
        boolean isUpdate = false, isCommitted = false;
        try {
            db.beginTransaction();
            // Duplicates don't count toward a batch. commitNum is checked before it is
            // incremented, so the first commit comes after the 51st insert and later ones after
            // every further 50. With 120 new records, commits follow the 51st and 101st, and the
            // last 19 are committed at the end.
            int commitNum = 0, subNum = 50;
            for (ModelDialogRecord m : list) {
                // 判断是否存在
                if (!recordExists(db, m.getRecId(), m.getAddTime(), m.getSenderName(), m.getRecContent(), m.getRecType(), m.getLocalId())) {
                    insertRecord(db, m);
                    isUpdate = true;
                    if (commitNum >= subNum) {// 批量提交
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        isCommitted = true;
                        commitNum = 0;

                        // 重新开启事务
                        db.beginTransaction();
                    }
                    commitNum++;
                }
            }
            // This commits the last partial batch. If an exception occurs, only the open batch is
            // rolled back; earlier batches stay committed, and true is returned only if one was.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            db.endTransaction();
            return isCommitted;
        } catch (Throwable t) {
            db.endTransaction();
            return isCommitted;
        }
        db.endTransaction();
        // True if at least one record was inserted; false when every record already existed.
        return isUpdate;
    }

    public String getLastAddTime() {
        try {
            SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
            String lastAddTime = "";
            // Newest by addTime, then by the highest id among equal times; this covers every
            // visitor, not only the current one.
            Cursor cursor = sqLiteDatabase.rawQuery("select addTime from dialogRecord order by addtime desc,id desc limit 1", null);
            cursor.moveToFirst();
            // Returns an empty string when the table is empty, and null on any exception.
            if (cursor.getCount() > 0) {
                lastAddTime = cursor.getString(0);
            }
            cursor.close();
            return lastAddTime;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 保存单条聊天记录，已存在则不保存
     *
     * @param model
     */
    public boolean saveRecord(ModelDialogRecord model) {
        // Returns true only when a new row was inserted.
        SQLiteDatabase db = getWritableDatabase();
        // 判断是否存在
        if (!recordExists(db, model.getRecId(), model.getAddTime(), model.getSenderName(), model.getRecContent(), model.getRecType(), model.getLocalId())) {
            insertRecord(db, model);
            return true;
        }
        return false;
    }

    public void insertRecord(SQLiteDatabase db, ModelDialogRecord model) {
        ContentValues values = new ContentValues();
        values.put("recId", model.getRecId());
        values.put("visitorId", model.getVisitorId());
        values.put("compId", model.getCompId());
        values.put("customerId", model.getCustomerId());
        values.put("senderName", model.getSenderName());
        values.put("recType", model.getRecType());
        values.put("recContent", model.getRecContent());
        values.put("addTime", model.getAddTime());
        values.put("localId", model.getLocalId());
        db.insert("dialogRecord", null, values);
    }
}
