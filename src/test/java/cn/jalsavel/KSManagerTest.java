/*
 * Drives KSManager the way an app would, against a ChatServer started afresh for each test. setUp
 * points the "ks.baseUrl" system property at that server and clears the manager singleton, so no
 * state carries over between tests. Most tests first run openDialog, meaning initSdk and then
 * gotoDialog, before the job under test. Replies come back asynchronously, so await pumps the main
 * looper until a condition holds. serverCall reads or changes the dialog on the server side, and
 * broadcasts picks out the intents that Robolectric recorded.
 */
package cn.jalsavel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import chatserver.ChatServer;

import cn.jalsavel.callback.SdkSendMessageCallback;
import cn.jalsavel.core.KSManager;
import cn.jalsavel.core.KSService;
import cn.jalsavel.listener.KsInitListener;
import cn.jalsavel.model.ModelDialogRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs, through KSManager as an app calls it, against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KSManagerTest {
    private ChatServer server;
    private Application app;
    private KSManager ks;
    /**
     * Shared by initListener and collect, so init errors and send failures end up in the same
     * list.
     */
    private final List<String> errors = new ArrayList<>();
    /**
     * Counts onSuccess calls of the init listener, and openDialog waits for it to reach 1.
     */
    private final AtomicInteger successes = new AtomicInteger();

    /** KSManager is a process-wide singleton: each test starts as a newly started app. */
    static void resetKSManager() throws Exception {
        // Reflection sets the static field "instance" to null, so the next getInstance call does
        // not find the previous test's manager.
        Field instance = KSManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        // The server starts first so that its base URL exists before it is written into the
        // property that the manager is created under.
        server = ChatServer.start(0);
        System.setProperty("ks.baseUrl", server.baseUrl());
        resetKSManager();
        app = RuntimeEnvironment.getApplication();
        ks = KSManager.getInstance(app);
    }

    @After
    public void tearDown() {
        // The singleton is not reset here. The next setUp clears it.
        server.stop();
    }

    @Test
    public void initSdkWithRegisteredKeyTakesTheServersConfig() throws Exception {
        ks.initSdk("demo-app-key", initListener());
        await(() -> successes.get() == 1);
        assertEquals(server.baseUrl().replaceAll("/$", ""), ks.getConfig("bsPath"));
        assertEquals(server.baseUrl() + "file/", ks.getFilePath());
        assertEquals(1, server.calls("app/initSdk.do"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void initSdkWithRefusedKeyTriesEachUrlThenErrorsOnce() throws Exception {
        ks.initSdk("unknown-key", initListener());
        await(() -> !errors.isEmpty());
        // A further second of looper time lets any late retry or second error show up before the
        // counts are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A refused key leads to three initSdk requests and exactly one error for the listener,
        // with code 2.
        assertEquals(3, server.calls("app/initSdk.do"));
        assertEquals(List.of("2 sdk初始化失败！"), errors);
        assertEquals(0, successes.get());
    }

    @Test
    public void gotoDialogAnswersWhatTheServerSentAndAShieldedVisitorIsShielded() throws Exception {
        openDialog();
        assertEquals("Bob", ks.getCurCsName());
        assertEquals(Integer.valueOf(6), ks.getCurCsId());
        // The icon path is looked up by the current agent id, here 6.
        assertEquals("icons/bob.png", ks.getCustIcon(ks.getCurCsId()));
        assertEquals(Integer.valueOf(2), ks.getCurStatus());
        assertEquals("success", ks.getConversationResult());
        assertFalse(ks.isShield());

        // msgType 706 is the type that MessageDispatcherTest shows marking the visitor as
        // shielded.
        serverCall("agent/send.do", "msgType", "706");
        AtomicBoolean opened = new AtomicBoolean();
        // A second gotoDialog is needed for the shielded state to show up in getConversationResult
        // and isShield.
        ks.gotoDialog(() -> opened.set(true));
        await(opened::get);
        assertEquals("isShiled", ks.getConversationResult());
        assertTrue(ks.isShield());
    }

    @Test
    public void sendMessageReachesTheServerAndIsKeptLocallyOnce() throws Exception {
        openDialog();
        Map<String, Object> result = sendMessage("hello");
        // assertEquals(1001, Object) boxes 1001 to an Integer, so the server's recId arrives as an
        // Integer.
        assertEquals(1001, result.get("recId"));
        List<Map<String, Object>> records = (List<Map<String, Object>>) serverCall("agent/dialog.do").get("records");
        assertEquals("hello", records.get(0).get("recContent"));
        // The server echoes the same add time that it stored for the record.
        assertEquals(result.get("addTime"), records.get(0).get("addTime"));

        Map<String, Object> line = new HashMap<>(result);
        line.put("recContent", "hello");
        line.put("recType", 1);
        assertTrue(ks.saveDialogRecord(line));
        // Saving the same line again returns false, so the local store holds it once.
        assertFalse(ks.saveDialogRecord(line));
        List<Map> local = ks.getDialogRecords("");
        assertEquals(1, local.size());
        assertEquals("hello", local.get(0).get("recContent"));
        // Read back from the local store, recId is a Long (1001L), not the Integer the server
        // returned.
        assertEquals(1001L, local.get(0).get("recId"));
    }

    @Test
    public void openKsServiceBroadcastsWhatTheAgentSends() throws Exception {
        openDialog();
        ks.openKsService();
        // Robolectric only records started services, so the test takes the intent and creates
        // KSService itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KSService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(KSService.class, started).create();

        // Types 711, 713 and 712 are sent in this order, and the test waits for the last one's
        // broadcast, inputStop.
        serverCall("agent/send.do", "msgType", "711");
        serverCall("agent/send.do", "msgType", "713", "content", "how can I help?");
        serverCall("agent/send.do", "msgType", "712");
        await(() -> !broadcasts("ksaction.inputStop").isEmpty());
        assertEquals(1, broadcasts("ksaction.inputStart").size());
        // The receiveMessages broadcast carries a List of ModelDialogRecord under the "data"
        // extra.
        List<ModelDialogRecord> received = (List<ModelDialogRecord>) broadcasts("ksaction.receiveMessages").get(0).getSerializableExtra("data");
        assertEquals("how can I help?", received.get(0).getRecContent());
        assertEquals("Bob", received.get(0).getSenderName());
        // A received message is also saved locally, not only broadcast.
        assertEquals("how can I help?", ((Map) ks.getDialogRecords("").get(0)).get("recContent"));

        // msgType 721 with curStatus 3 updates the manager's status and sends a visitorSubInfo
        // broadcast.
        serverCall("agent/send.do", "msgType", "721", "curStatus", "3");
        await(() -> !broadcasts("ksaction.visitorSubInfo").isEmpty());
        assertEquals(Integer.valueOf(3), ks.getCurStatus());
    }

    @Test
    public void getDialogRecordsGivesTwentyAtATimeOldestFirst() throws Exception {
        openDialog();
        // The 25 lines get seconds 00 to 24, so their add times sort in the same order as i.
        for (int i = 0; i < 25; i++) {
            Map<String, Object> line = new HashMap<>();
            line.put("recContent", "line " + i);
            line.put("recType", 1);
            line.put("addTime", String.format("2026-01-01 10:00:%02d", i));
            ks.saveDialogRecord(line);
        }
        List<Map> newest = ks.getDialogRecords("");
        assertEquals(20, newest.size());
        assertEquals("line 5", newest.get(0).get("recContent"));
        assertEquals("line 24", newest.get(19).get("recContent"));
        List<Map> before = ks.getDialogRecords((String) newest.get(0).get("addTime"));
        assertEquals(5, before.size());
        assertEquals("line 0", before.get(0).get("recContent"));
        assertEquals("line 4", before.get(4).get("recContent"));
    }

    @Test
    public void queryInfoAndRecordSavesWhatTheServerHasSinceTheNewestLocalRecord() throws Exception {
        AtomicBoolean saved = new AtomicBoolean();
        openDialog();
        ks.queryInfoAndRecord(saved::set);
        // With no local record yet, a second of looper time passes and still no queryInfoAndRecord
        // request reaches the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, server.calls("app/queryInfoAndRecord.do"));

        Map<String, Object> old = new HashMap<>();
        old.put("recContent", "long ago");
        old.put("recType", 1);
        // This old add time is the point from which the server's records are then fetched.
        old.put("addTime", "2000-01-01 00:00:00");
        ks.saveDialogRecord(old);
        serverCall("agent/send.do", "msgType", "713", "content", "are you there?");
        ks.queryInfoAndRecord(saved::set);
        await(saved::get);
        List<Map> local = ks.getDialogRecords("");
        assertEquals(2, local.size());
        // The agent's message is saved after the old line, with recType 2.
        assertEquals("are you there?", local.get(1).get("recContent"));
        assertEquals(Integer.valueOf(2), local.get(1).get("recType"));
    }

    @Test
    public void sendPredicteReachesTheServerHalfASecondLater() throws Exception {
        openDialog();
        ks.sendPredicte("I am typ");
        // A real 300 ms sleep plus 400 ms of looper time is still too early, and the server has no
        // preview yet.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(serverCall("agent/dialog.do").get("preview"));
        // await then pumps further until the preview text reaches the server.
        await(() -> "I am typ".equals(serverCall("agent/dialog.do").get("preview")));
    }

    @Test
    public void closeDialogEndsTheDialogOnTheServer() throws Exception {
        openDialog();
        ks.closeDialog();
        await(() -> Boolean.TRUE.equals(serverCall("agent/dialog.do").get("ended")));
        // Once the dialog has ended, sending fails, so the helper returns null.
        assertNull(sendMessage("still there?"));
        // The only entry is the send failure, which also shows that init reported no error.
        assertEquals(List.of("发送消息失败"), errors);
    }

    @Test
    public void sendServiceEvaluateSavesAndBroadcastsTheRating() throws Exception {
        openDialog();
        ks.sendServiceEvaluate("5", "quick and kind");
        await(() -> !broadcasts("ksaction.receiveMessages").isEmpty());
        Map<String, Object> rating = (Map<String, Object>) serverCall("agent/dialog.do").get("rating");
        assertEquals("5", rating.get("serviceEvaluate"));
        assertEquals("quick and kind", rating.get("serviceEvaluateDesc"));
        ModelDialogRecord record = ((List<ModelDialogRecord>) broadcasts("ksaction.receiveMessages").get(0).getSerializableExtra("data")).get(0);
        // The broadcast record's content is a marker string that carries the score "5".
        assertEquals("┣sdk_content_valuate_success§5┫", record.getRecContent());
        Map local = (Map) ks.getDialogRecords("").get(0);
        assertEquals(3, local.get("recType"));
        // The locally saved rating has recType 3 and the same add time the server stored.
        assertEquals(rating.get("addTime"), local.get("addTime"));
    }

    @Test
    public void sendFeedbackLeavesAWordAndToastsTheOutcome() throws Exception {
        openDialog();
        Map<String, String> word = new HashMap<>();
        word.put("linkman", "Tom 555-0100");
        word.put("content", "please call me back");
        ks.sendFeedback(word);
        // Each submission shows exactly one toast, which is why the count is awaited.
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("提交成功，感谢您的反馈！", ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> words = (List<Map<String, Object>>) serverCall("agent/dialog.do").get("leaveWords");
        assertEquals("please call me back", words.get(0).get("content"));
        assertEquals("Tom 555-0100", words.get(0).get("linkman"));

        // The same map is reused with only its content emptied, and the server refuses it, giving
        // a failure toast that carries code 4.
        word.put("content", "");
        ks.sendFeedback(word);
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("sdk用户反馈失败【4】", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadImageAndVoiceSendTheFile() throws Exception {
        openDialog();
        File file = File.createTempFile("photo", ".jpg");
        // A 5-byte file, so the server can report size 5.
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
        List<Map> results = new ArrayList<>();
        ks.uploadImage(file.getPath(), collect(results));
        await(() -> results.size() == 1);
        ks.uploadVoice(file.getPath(), collect(results));
        await(() -> results.size() == 2);
        // A file URL is the manager's file path with the returned fileCode appended.
        assertEquals(ks.getFilePath() + results.get(1).get("fileCode"), results.get(1).get("fileUrl"));
        List<Map<String, Object>> files = (List<Map<String, Object>>) serverCall("agent/dialog.do").get("files");
        // The server records the two uploads in call order, as image and then voice.
        assertEquals(List.of("image", "voice"), List.of(files.get(0).get("type"), files.get(1).get("type")));
        assertEquals(5, files.get(0).get("size"));
    }

    @Test
    public void downloadFileWritesTheServedFileToTheGivenFolderAndName() throws Exception {
        openDialog();
        File file = File.createTempFile("voice", ".amr");
        byte[] bytes = "a voice message".getBytes();
        Files.write(file.toPath(), bytes);
        List<Map> results = new ArrayList<>();
        ks.uploadVoice(file.getPath(), collect(results));
        await(() -> results.size() == 1);
        // The test never creates the downloads folder itself.
        File folder = new File(app.getCacheDir(), "downloads");
        File target = new File(folder, "voice.amr");
        ks.downloadFile((String) results.get(0).get("fileUrl"), folder.getPath(), "voice.amr");
        // Waiting on the length first means the content comparison reads a complete file.
        await(() -> target.length() == bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
    }

    /** Runs the main looper, moving its clock, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private KsInitListener initListener() {
        return new KsInitListener() {
            public void onSuccess() {
                successes.incrementAndGet();
            }

            public void onError(int statusCode, String msg) {
                errors.add(statusCode + " " + msg);
            }
        };
    }

    /**
     * Every job below needs a finished init followed by an opened dialog, in that order.
     */
    private void openDialog() throws InterruptedException {
        ks.initSdk("demo-app-key", initListener());
        await(() -> successes.get() == 1);
        AtomicBoolean opened = new AtomicBoolean();
        ks.gotoDialog(() -> opened.set(true));
        await(opened::get);
    }

    /** Calls one of the stand-in's routes for the test's dialog, the first that a new server opens. */
    private Map<String, Object> serverCall(String route, Object... keysAndValues) {
        // recId is always "1001" as text, and route-specific pairs are added after it. Keys must
        // be Strings, and an odd count of arguments throws ArrayIndexOutOfBoundsException.
        Map<String, Object> params = new HashMap<>();
        params.put("recId", "1001");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // Only the "result" part of the server's reply is returned.
        return (Map<String, Object>) server.call(route, params).get("result");
    }

    private SdkSendMessageCallback collect(List<Map> results) {
        return new SdkSendMessageCallback() {
            public void onSuccess(Map result) {
                results.add(result);
            }

            public void onFailure(String msg) {
                errors.add(msg);
            }
        };
    }

    private Map<String, Object> sendMessage(String content) throws InterruptedException {
        List<Map> results = new ArrayList<>();
        ks.sendMessage(content, collect(results));
        // The wait also ends on any earlier entry in errors, so a test that calls this should have
        // none before the call.
        await(() -> results.size() + errors.size() > 0);
        // Returns null when the send failed.
        return results.isEmpty() ? null : (Map<String, Object>) results.get(0);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Intents are returned in the order in which they were broadcast.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }
}
