/*
 * Holds one parsed server reply: its status code, its message, and a result as either a map or a
 * list. The result fields are the raw Map and List types, so callers cast each entry themselves,
 * and isSuccess looks only at the code, never at msg or the results.
 */
package cn.jalsavel.model;

import java.util.List;
import java.util.Map;

/**
 * 接口返回的数据
 */
public class ApiResponse {

    /**
     * Defaults to 0 until it is set, so a fresh instance does not count as successful.
     */
    private int statusCode;
    private String msg;
    private Map resultMap;
    private List resultList;

    // 8 是唯一表示成功的状态码
    public boolean isSuccess() {
        return statusCode == 8;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Map getResultMap() {
        return resultMap;
    }

    public void setResultMap(Map resultMap) {
        this.resultMap = resultMap;
    }

    public List getResultList() {
        return resultList;
    }

    public void setResultList(List resultList) {
        this.resultList = resultList;
    }
}
