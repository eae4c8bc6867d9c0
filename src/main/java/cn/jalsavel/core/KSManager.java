/*
 * Process-wide facade that the SDK's screens and service go through: one instance holds the
 * application context, a main-thread Handler, a SessionData, a ChatClient built on that same
 * SessionData, and a DialogDbHelper. Getters read session and config values from SessionData.
 * Network actions are passed straight to ChatClient. Local chat history is read and written
 * through DialogDbHelper. openKsService starts KSService, which polls through requestMessage. A
 * successful satisfaction evaluation is saved locally and broadcast as ksaction.receiveMessages.
 */
package cn.jalsavel.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.jalsavel.ChatClient;
import cn.jalsavel.SessionData;
import cn.jalsavel.callback.SdkLastQueryCallback;
import cn.jalsavel.callback.SdkOpenCallback;
import cn.jalsavel.callback.SdkSendMessageCallback;
import cn.jalsavel.callback.SdkServiceEvaluateCallback;
import cn.jalsavel.db.DialogDbHelper;
import cn.jalsavel.listener.KsInitListener;
import cn.jalsavel.model.ModelDialogRecord;
import cn.jalsavel.util.KSUtil;
import cn.jalsavel.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KSManager {
    private Context context;
    private Handler handler;
    private SessionData ksData;
    private ChatClient ksHttp;
    private DialogDbHelper dbHelper;

    /**
     * volatile lets the double-checked locking in getInstance hand a fully constructed object to
     * other threads.
     */
    private static volatile KSManager instance;

    // 获取实例的唯一入口
    public static KSManager getInstance(Context context) {
        if (instance == null) {
            synchronized (KSManager.class) {
                if (instance == null) {
                    // Only the first caller's context is used, and only as its application
                    // context, so the singleton never holds an Activity; the argument of later
                    // calls is ignored.
                    instance = new KSManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private KSManager(Context context) {
        this.context = context;
        // Bound to the main looper, so sendPredicte's delayed task runs on the main thread
        // whichever thread calls it.
        this.handler = new Handler(Looper.getMainLooper());
        this.ksData = new SessionData();
        // The client gets the same SessionData instance that the getters below read.
        this.ksHttp = new ChatClient(context, this.ksData);
        this.dbHelper = new DialogDbHelper(context);
    }

    public void openKsService() {
        Intent intent = new Intent(this.context, KSService.class);
        // Android creates the service once while it is running; further calls only reach its
        // onStartCommand.
        this.context.startService(intent);
    }

    public String getConversationResult() {
        return ksData.getConversationResult();
    }

    public Object getConfig(String name) {
        return ksData.getKsConfigValue(name);
    }

    public String getFilePath() {
        // Config values are untyped Objects; StringUtil converts each one to the type its getter
        // returns.
        return StringUtil.getString(this.getConfig("filePath"));
    }

    public Boolean isWeb() {
        return StringUtil.getBoolean(this.getConfig("isWeb"));
    }

    public String getCompLogo() {
        return StringUtil.getString(this.getConfig("compLogo"));
    }

    public boolean isShield() {
        return ksData.isShielded();
    }

    /**
     * Returns an empty string for a null id, and for any exception raised while finding the
     * agent's map or reading its portrait entry.
     */
    public String getCustIcon(Integer curCsId) {
        try {
            if (curCsId == null) {
                return "";
            }
            Map cust = ksData.findCust(curCsId);
            return StringUtil.getString(cust.get("portrait"));
        } catch (Exception e) {
            return "";
        }
    }

    public String getCurCsName() {
        return ksData.getCustNickName();
    }

    public Integer getCurStatus() {
        return ksData.getCurStatus();
    }

    public Integer getCurCsId() {
        return ksData.getCurCsId();
    }

    /**
     * Flattens each stored record into a map with seven keys, leaving out visitorId and compId. On
     * an exception it returns the list built so far, which is usually empty.
     */
    public List getDialogRecords(String lastTime) {
        List list = new ArrayList();
        try {
            List<ModelDialogRecord> dbList = this.dbHelper.queryRecords(ksData.getVisitorId(context), lastTime);
            for (ModelDialogRecord rec : dbList) {
                Map map = new HashMap();
                map.put("recId", rec.getRecId());
                map.put("customerId", rec.getCustomerId());
                map.put("senderName", rec.getSenderName());
                map.put("recType", rec.getRecType());
                map.put("recContent", rec.getRecContent());
                map.put("addTime", rec.getAddTime());
                map.put("localId", rec.getLocalId());
                list.add(map);
            }
        } catch (Exception e) {
        }
        return list;
    }

    public boolean saveDialogRecords(List<ModelDialogRecord> list) {
        // An empty list returns false without opening the database.
        if (list.size() == 0)
            return false;
        return this.dbHelper.saveRecords(list);
    }

    /**
     * The ids come from the current session, not from the map; only senderName, recType,
     * recContent, addTime and localId are read from it. Returns false when the record already
     * exists or on any exception.
     */
    public boolean saveDialogRecord(Map map) {
        try {
            ModelDialogRecord model = new ModelDialogRecord();
            model.setRecId(ksData.getRecId());
            model.setVisitorId(ksData.getVisitorId(context));
            model.setCompId(ksData.getCompId());
            model.setCustomerId(ksData.getCurCsId());
            model.setSenderName(StringUtil.getString(map.get("senderName")));
            model.setRecType(StringUtil.getInteger(map.get("recType")));
            model.setRecContent(StringUtil.getString(map.get("recContent")));
            model.setAddTime(StringUtil.getString(map.get("addTime")));
            model.setLocalId(StringUtil.getString(map.get("localId")));

            return this.dbHelper.saveRecord(model);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void initSdk(String appKey, KsInitListener callback) {
        this.ksHttp.initSdk(appKey, callback);
    }

    public void closeDialog() {
        this.ksHttp.endDialog();
    }

    public void gotoDialog(SdkOpenCallback callback) {
        this.ksHttp.openDialog(callback);
    }

    public void sendMessage(String content, SdkSendMessageCallback callback) {
        this.ksHttp.sendMessage(content, callback);
    }

    public void requestMessage(KSService.RequestMessageCallback callback) {
        this.ksHttp.requestMessage(callback);
    }

    // 以本地最后一条聊天记录的时间查询最新信息和聊天记录
    public void queryInfoAndRecord(SdkLastQueryCallback callback) {
        // getLastAddTime gives an empty string when the local table is empty; then no query is
        // made and the callback is never called.
        String lastTime = this.dbHelper.getLastAddTime();
        if (StringUtil.isEmpty(lastTime)) {
            return;
        }
        this.ksHttp.queryLastRecords(lastTime, callback);
    }

    public void sendPredicte(final String content) {
        // Sent 500 ms later on the main thread, through the main-looper handler.
        this.handler.postDelayed(new Runnable() {
            public void run() {
                KSManager.this.ksHttp.sendPredicate(content);
            }
        }, 500);
    }

    // 发送满意度
    public void sendServiceEvaluate(String level, String profile) {
        this.ksHttp.sendServiceEvaluate(level, profile, new SdkServiceEvaluateCallback() {
            public void onSuccess(ModelDialogRecord record) {
                // saveRecord skips a duplicate, but the broadcast below is sent either way, as a
                // one-element list; failures are ignored.
                KSManager.this.dbHelper.saveRecord(record);
                List list = new ArrayList();
                list.add(record);
                KSUtil.sendBroadcast(context, "ksaction.receiveMessages", list);
            }

            public void onFailure(String msg) {
            }
        });
    }

    public void sendFeedback(Map data) {
        this.ksHttp.sendLeaveWord(data);
    }

    public void downloadFile(String path, String destFileDir, String destFileName) {
        this.ksHttp.downloadFile(path, destFileDir, destFileName);
    }

    public void uploadImage(String path, SdkSendMessageCallback callback) {
        // The first argument tells ChatClient the kind of file: "image" here, "voice" in
        // uploadVoice.
        this.ksHttp.uploadFile("image", path, callback);
    }

    public void uploadVoice(String path, SdkSendMessageCallback callback) {
        this.ksHttp.uploadFile("voice", path, callback);
    }
}
