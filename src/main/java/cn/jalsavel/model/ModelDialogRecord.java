/*
 * A plain bean for one dialog line. It implements Serializable so that a list of records can
 * travel as an Intent extra, since KSUtil.sendBroadcast casts its data to Serializable and
 * receivers read it back with getSerializableExtra. Every field is a boxed type, so a value that
 * was never set stays null instead of turning into 0.
 */
package cn.jalsavel.model;

import java.io.Serializable;

/**
 * 聊天记录
 */
public class ModelDialogRecord implements Serializable {

    private Long recId;
    private String visitorId;
    private Integer compId;
    private Integer customerId;
    private String senderName;
    private Integer recType;
    private String recContent;
    private String addTime;
    private String localId;

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    public void setVisitorId(String visitorId) {
        this.visitorId = visitorId;
    }

    public Integer getCompId() {
        return compId;
    }

    public void setCompId(Integer compId) {
        this.compId = compId;
    }

    public Integer getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Integer customerId) {
        this.customerId = customerId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public Integer getRecType() {
        return recType;
    }

    public void setRecType(Integer recType) {
        this.recType = recType;
    }

    public String getRecContent() {
        return recContent;
    }

    public void setRecContent(String recContent) {
        this.recContent = recContent;
    }

    public String getAddTime() {
        return addTime;
    }

    public void setAddTime(String addTime) {
        this.addTime = addTime;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }
}
