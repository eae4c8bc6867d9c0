/*
 * Single-method callback whose onSuccess carries a boolean outcome, so a method reference such as
 * AtomicBoolean::set fits it.
 */
package cn.jalsavel.callback;

/**
 * 查询访客状态和对话记录的回调
 */
public interface SdkLastQueryCallback {

    void onSuccess(boolean success);
}
