/*
 * Holds per-session state that ChatClient fills from server replies and reads to build requests:
 * merged config, company, visitor, agent list and the current agent. Visitor fields such as recId,
 * curStatus and curCsId are read on demand from the visitor map. The current agent is chosen when
 * the agent list is set or the visitor is updated with a curCsId.
 */
package cn.jalsavel;

import android.content.Context;

import cn.jalsavel.util.HashUtil;
import cn.jalsavel.util.KSUtil;
import cn.jalsavel.util.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * * session保存的数据
 */
public class SessionData {



    private String conversationResult;//会话结果
    private Map ksConfig = new HashMap(); //配置文件
    private Map company;//公司信息
    private Map visitor;//访客信息
    private boolean shielded;//被屏蔽

    private Map currentCust;
    private List<Map> custs;//坐席列表



    public void setConversationResult(String conversationResult) {
        this.conversationResult = conversationResult;
        // Only the exact string isShiled sets shielded; any other value, null included, clears it.
        if("isShiled".equals(conversationResult)) {
            this.shielded =true;
        }else{
            this.shielded =false;
        }

        KSUtil.print("KSData conversationResult:" + conversationResult);
    }

    public String getConversationResult() {
        return conversationResult;
    }

    public void mergeKsConfig(Map config) {
        if (config == null) return;
        // New values replace entries with the same keys; keys missing from config keep their
        // earlier values.
        ksConfig.putAll(config);

        KSUtil.print("KSData ksConfig:" + ksConfig);
    }

    public Object getKsConfigValue(String key) {
        return ksConfig.get(key);
    }

    public void setCompany(Map company) {
        this.company = company;
    }

    public Map getCompany() {
        return company;
    }

    public void setVisitor(Map visitor) {

        this.visitor = visitor;
    }

    /**
     * Merges into the existing visitor map, creating one if needed. When curCsId is present,
     * findCust walks custs directly, so setCusts must have stored a list first; if no agent
     * matches, currentCust becomes null.
     */
    public void updateVisitor(Map newVisitor) {
        if(this.visitor==null){
            this.visitor = new HashMap();
        }
        this.visitor.putAll(newVisitor);

        Integer curCsId =  StringUtil.getInteger(newVisitor.get("curCsId"));
        if(curCsId != null){
            this.currentCust=findCust(curCsId);
        }

    }



    public boolean isShielded() {
        return shielded;
    }

    public void setShielded(boolean shielded) {
        this.shielded = shielded;
    }

    public void setCusts(List<Map> custs) {
        // A null list keeps the previous one. The first agent whose custId equals the visitor's
        // curCsId becomes current; with no match, currentCust is left unchanged.
        if(custs==null)return;
        this.custs = custs;

        if(visitor != null){
            for(Map cust : custs){
                Object curCsId = visitor.get("curCsId");
                if(curCsId != null){
                  if(curCsId.equals(cust.get("custId"))){
                      this.currentCust =cust;
                      break;
                  }
                }

            }
        }

        KSUtil.print("KSData custs:" + custs);
    }

    public String getCustNickName() {
        if(currentCust==null){
            return "";
        }else {
            return (String) currentCust.get("nickName");
        }
    }

    /**
     * Integer.equals matches only entries whose custId is an Integer with the same value.
     */
    public Map findCust(Integer custId) {
        for (Map cust : custs) {
            if(custId.equals(cust.get("custId"))){
              return cust;
            }
        }
        return null;
    }

    public Long getRecId() {
        if(this.visitor!=null){
            return StringUtil.getLong(this.visitor.get("recId"));
        }
        return null;
    }

    public String getVisitorId(Context context) {

        if(this.visitor!=null){
            return (String)this.visitor.get("visitorId") ;
        }else {
            // Without a visitor, the id is a hash of the company's appKey joined with the device's
            // unique id, so the company must be set; openDialog relies on this before any visitor
            // exists.
            return HashUtil.hash( company.get("appKey") + KSUtil.getUniqueId(context)) ;
        }
    }

    public Integer getCurStatus() {
        if(this.visitor!=null){
            return StringUtil.getInteger(this.visitor.get("curStatus"));
        }
        return null;
    }
    public Integer getCurCsId() {
        if(this.visitor!=null){
            return StringUtil.getInteger(this.visitor.get("curCsId"));
        }
        return null;
    }

    public Integer getCompId() {
        if(this.company!=null){
            return StringUtil.getInteger(this.company.get("compId"));
        }
        return null;
    }
}
