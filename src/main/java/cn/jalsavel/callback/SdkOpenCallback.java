/*
 * One argument-free method, so a lambda such as () -> flag.set(true) fits it.
 */
package cn.jalsavel.callback;

/**
 * 打开聊天窗口的回调
 */
public interface SdkOpenCallback {

    void onResult();
}
