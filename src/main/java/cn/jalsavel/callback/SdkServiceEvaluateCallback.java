/*
 * Success hands back the saved rating as one dialog record, and failure hands back a message.
 */
package cn.jalsavel.callback;

import cn.jalsavel.model.ModelDialogRecord;

/**
 * 发送服务评价的回调
 */
public interface SdkServiceEvaluateCallback {

    void onSuccess(ModelDialogRecord record);

    void onFailure(String msg);
}
