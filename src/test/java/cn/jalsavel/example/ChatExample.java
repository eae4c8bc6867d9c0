package cn.jalsavel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.jalsavel.callback.SdkSendMessageCallback;
import cn.jalsavel.core.KSManager;
import cn.jalsavel.core.KSService;
import cn.jalsavel.listener.KsInitListener;
import cn.jalsavel.model.ModelDialogRecord;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app: Robolectric stands for the phone. The plain test run leaves it out; README tells
 * how to start it. Input: the system properties ks.baseUrl, ks.appKey, ks.text and ks.seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    private String initError;
    private boolean ready;

    /** Runs the main looper, moving its clock, while the condition is false, at most for the given time. */
    private static void runLooper(long millis, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final KSManager ks = KSManager.getInstance(app);

        ks.initSdk(System.getProperty("ks.appKey"), new KsInitListener() {
            public void onSuccess() {
                ready = true;
            }

            public void onError(int statusCode, String msg) {
                initError = statusCode + " " + msg;
            }
        });
        runLooper(30000, () -> ready || initError != null);
        if (!ready) {
            System.out.println("initSdk failed: " + initError);
            return;
        }
        System.out.println("initSdk: ok, bsPath " + ks.getConfig("bsPath"));

        ready = false;
        ks.gotoDialog(() -> ready = true);
        runLooper(30000, () -> ready);
        System.out.println("gotoDialog: agent " + ks.getCurCsName() + ", curStatus " + ks.getCurStatus()
                + ", result " + ks.getConversationResult());

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"receiveMessages", "inputStart", "inputStop", "visitorSubInfo"}) {
            filter.addAction("ksaction." + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast " + intent.getAction());
                List<ModelDialogRecord> records = (List<ModelDialogRecord>) intent.getSerializableExtra("data");
                for (ModelDialogRecord rec : records == null ? List.<ModelDialogRecord>of() : records) {
                    System.out.println("  " + rec.getAddTime() + " " + rec.getSenderName() + ": " + rec.getRecContent());
                }
            }
        }, filter);
        ks.openKsService();
        Robolectric.buildService(KSService.class, shadowOf(app).getNextStartedService()).create();

        final String text = System.getProperty("ks.text");
        ks.sendMessage(text, new SdkSendMessageCallback() {
            public void onSuccess(Map result) {
                result.put("recContent", text);
                result.put("recType", 1);
                System.out.println("sent: " + text + " at " + result.get("addTime") + ", kept: " + ks.saveDialogRecord(result));
            }

            public void onFailure(String msg) {
                System.out.println("send failed: " + msg);
            }
        });

        System.out.println("listening for " + System.getProperty("ks.seconds") + " s");
        runLooper(Long.parseLong(System.getProperty("ks.seconds")) * 1000, () -> false);
        System.out.println("history:");
        for (Object rec : ks.getDialogRecords("")) {
            System.out.println("  " + rec);
        }
    }
}
