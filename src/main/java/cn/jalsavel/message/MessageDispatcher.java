/*
 * Runnable that turns one batch of server message maps into local state. Chat-type messages become
 * ModelDialogRecord objects carrying the current visitor and company ids. Status-type messages
 * update SessionData and send a broadcast at once. After the loop, all collected records are saved
 * in one call to KSManager, and ksaction.receiveMessages is broadcast only when something new was
 * stored. An exception not handled inside the loop drops the whole batch, records included.
 */
package cn.jalsavel.message;

import android.content.Context;

import cn.jalsavel.SessionData;
import cn.jalsavel.core.KSManager;
import cn.jalsavel.model.ModelDialogRecord;
import cn.jalsavel.util.JsonUtil;
import cn.jalsavel.util.KSUtil;
import cn.jalsavel.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageDispatcher implements Runnable {
    private Context context;
    private List<Map> messages;
    private SessionData sdkData;

    /**
     * The list is kept as given and is read only when run executes.
     */
    public MessageDispatcher(Context context, SessionData sdkData, List<Map> messages) {
        this.context = context;
        this.sdkData = sdkData;
        this.messages = messages;
    }

    public void run() {
        try {
            ModelDialogRecord rec;
            List<ModelDialogRecord> list = new ArrayList<ModelDialogRecord>();
            for (Map map : this.messages) {
                rec = new ModelDialogRecord();

                // receiverIds becomes the record's recId.
                Long receiverIds = StringUtil.getLong(map.get("receiverIds"));
                String senderName = StringUtil.getString(map.get("senderName"));
                Integer senderId = StringUtil.getInteger(map.get("senderId"));
                Integer msgType = StringUtil.getInteger(map.get("msgType"));
                String msgContent = StringUtil.getString(map.get("msgContent"));
                String sendTime = StringUtil.getString(map.get("sendTime"));
                String languageType = StringUtil.getString(map.get("languageType"));// 该字段存放localId
                // An entry without msgType carries nothing to show and is skipped, so that the
                // rest of the batch is still saved.
                if (msgType == null) continue;
                // 713 and 716 become type-2 records, the only kind that keeps senderName.
                if (msgType == 713 || msgType == 716) {
                    rec.setRecId(receiverIds);
                    rec.setSenderName(senderName);
                    rec.setVisitorId(sdkData.getVisitorId(context));
                    rec.setCompId(sdkData.getCompId());
                    rec.setCustomerId(senderId);
                    rec.setRecType(2);
                    rec.setRecContent(msgContent);
                    rec.setAddTime(sendTime);
                    rec.setLocalId(languageType);
                    list.add(rec);
                } else if ((msgType == 701) || (msgType == 703) || (msgType == 715) || (msgType == 705)) {
                    rec.setRecId(receiverIds);
                    rec.setVisitorId(sdkData.getVisitorId(context));
                    rec.setCompId(sdkData.getCompId());
                    rec.setCustomerId(senderId);
                    rec.setRecType(3);
                    rec.setRecContent(msgContent);
                    rec.setAddTime(sendTime);
                    rec.setLocalId(languageType);
                    list.add(rec);
                    // 705 is still saved as a record; it also clears recId and curCsId, sets
                    // curStatus to 6 and announces the change. 706 below makes the same change but
                    // adds no record, and first marks the session shielded.
                    if (msgType == 705) {
                        Map changes = new HashMap();
                        changes.put("recId", null);
                        changes.put("curStatus", 6);
                        changes.put("curCsId", null);
                        sdkData.updateVisitor(changes);
                        this.broadcast("ksaction.visitorSubInfo", null);
                    }
                    // 输入开始
                } else if (msgType == 711) {
                    // Typing notices are only broadcast and never stored.
                    this.broadcast("ksaction.inputStart", null);
                    // 输入停止
                } else if (msgType == 712) {
                    this.broadcast("ksaction.inputStop", null);
                } else if (msgType == 721) {// 访客信息更新
                    // msgContent must be a JSON object. One that is not is logged and skipped, so
                    // that the rest of the batch is still saved.
                    JSONObject json;
                    try {
                        json = new JSONObject(msgContent);
                    } catch (Exception e) {
                        KSUtil.print("MessageDispatcher: 721 content is not JSON: " + msgContent);
                        continue;
                    }
                    // The parsed object goes to updateVisitor as a map before the broadcast.
                    Map data = JsonUtil.toMap(json);
                    sdkData.updateVisitor(data);
                    this.broadcast("ksaction.visitorSubInfo", null);
                } else if (msgType == 717) {
                    rec.setRecId(receiverIds);
                    rec.setVisitorId(sdkData.getVisitorId(context));
                    rec.setCompId(sdkData.getCompId());
                    rec.setCustomerId(senderId);
                    rec.setRecType(4);
                    // A type-4 record stores this fixed marker instead of msgContent.
                    rec.setRecContent("┣sdk_content_valuate┫");
                    rec.setAddTime(sendTime);
                    rec.setLocalId(languageType);
                    list.add(rec);
                    // 屏蔽
                } else if (msgType == 706) {
                    sdkData.setShielded(true);
                    Map changes = new HashMap();
                    changes.put("recId", null);
                    changes.put("curStatus", 6);
                    changes.put("curCsId", null);
                    sdkData.updateVisitor(changes);
                    this.broadcast("ksaction.visitorSubInfo", null);
                }
            }
            // Any other msgType matched no branch above and was ignored. Records are saved only
            // after the whole batch is read, so this batch's status broadcasts go out before
            // ksaction.receiveMessages.
            this.saveAndNotify(list);
        } catch (Exception e) {
            KSUtil.print("MessageDispatcher: batch dropped: " + e);
        }
    }

    private void saveAndNotify(List<ModelDialogRecord> list) {
        // An empty list, for example from a batch of only typing notices, saves and broadcasts
        // nothing.
        if (list.size() == 0)
            return;
        // getInstance ignores this context once the singleton exists.
        boolean isSave = KSManager.getInstance(context).saveDialogRecords(list);// 保存本地聊天记录
        // True when at least one record was new, so the broadcast carries the whole list,
        // including records that already existed.
        if (isSave) {
            broadcast("ksaction.receiveMessages", list);
        }
    }

    private void broadcast(String action, Object data) {
        KSUtil.sendBroadcast(this.context, action, data);
    }
}
