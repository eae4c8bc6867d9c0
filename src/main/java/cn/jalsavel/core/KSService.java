/*
 * Started service that keeps polling the server for new messages. onCreate schedules pollTask 500
 * ms later on its Handler, and each run calls KSManager.requestMessage, whose callback schedules
 * the next run.
 */
package cn.jalsavel.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import cn.jalsavel.util.KSUtil;

public class KSService extends Service {
	private KSManager ksManager;
	private Handler handler;
	private boolean destroyed;

	public void onCreate() {
		KSUtil.print("===KSService onCreate");
		this.ksManager = KSManager.getInstance(this);
		// Created in onCreate, which Android runs on the main thread, so pollTask runs there too.
		this.handler = new Handler();
		this.requestMessage();
		super.onCreate();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only logs; polling begins in onCreate, so repeated starts don't begin a second loop.
		KSUtil.print("===KSService onStartCommand handler:" + handler + "  pollTask:" + pollTask);
		return super.onStartCommand(intent, flags, startId);
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy() {
		// A request still in flight may post pollTask again after removeCallbacks; this flag makes
		// that run return at once.
		this.destroyed = true;
		this.handler.removeCallbacks(this.pollTask);
		super.onDestroy();
	}

	/**
	 * Polling continues only while onSuccess is called, 500 ms after each success. A request that
	 * never calls it ends the loop, and so does onDestroy.
	 */
	private Runnable pollTask = new Runnable() {
		public void run() {
			if (destroyed) return;
			ksManager.requestMessage(new RequestMessageCallback() {
				public void onSuccess() {
					handler.postDelayed(pollTask, 500);
				}
			});
		}
	};

	private void requestMessage() {
		this.handler.postDelayed(this.pollTask, 500);
	}

	public interface RequestMessageCallback {
		void onSuccess();
	}
}
