/*
 * Success hands over the server's result as a raw Map, and failure hands over a message text.
 */
package cn.jalsavel.callback;

import java.util.Map;

/**
 * 发送消息、上传文件的回调
 */
public interface SdkSendMessageCallback {

    void onSuccess(Map result);

    void onFailure(String msg);
}
