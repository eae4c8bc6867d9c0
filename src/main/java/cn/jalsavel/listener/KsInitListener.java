/*
 * Failure reports the server's status code and a message, while success carries nothing.
 */
package cn.jalsavel.listener;

/**
 * sdk初始化结果监听
 */
public interface KsInitListener {

    void onSuccess();

    void onError(int statusCode, String msg);
}
