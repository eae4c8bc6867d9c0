/*
 * Wraps the HTTP calls a chat session makes to the service, sending each through OkHttpUtils and
 * parsing replies with JsonResponseCallback, while keeping session state in the shared
 * SessionData. initSdk must succeed first: it stores the company map and merges the config whose
 * bsPath is the base of every later endpoint. openDialog then stores the visitor, whose recId most
 * later calls need. Most calls that lack the company or a recId return without sending anything or
 * calling back; requestMessage instead reports back after a delay. Results reach callers through
 * the given callbacks, toasts, a MessageDispatcher run or the KSManager record store.
 */
package cn.jalsavel;

import android.content.Context;
import android.widget.Toast;

import cn.jalsavel.callback.SdkLastQueryCallback;
import cn.jalsavel.callback.SdkOpenCallback;
import cn.jalsavel.callback.SdkSendMessageCallback;
import cn.jalsavel.callback.SdkServiceEvaluateCallback;
import cn.jalsavel.core.KSManager;
import cn.jalsavel.core.KSService;
import cn.jalsavel.listener.KsInitListener;
import cn.jalsavel.message.MessageDispatcher;
import cn.jalsavel.model.ApiResponse;
import cn.jalsavel.model.ModelDialogRecord;
import cn.jalsavel.util.KSUtil;
import cn.jalsavel.util.StringUtil;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * 聊天客户端
 */
public class ChatClient {

    /**
     * Used for toasts, app and device details, and deriving the visitor id.
     */
    private Context context;
    /**
     * Built on first use by nextBaseUrl, either from the defaults or from the ks.baseUrl override.
     */
    private List<String> baseUrls;
    /**
     * Position of the URL last returned by nextBaseUrl; since nextBaseUrl increments before
     * reading, 0 means no entry has been tried in the current cycle.
     */
    private int urlIndex;

    /**
     * Used only when ks.baseUrl is unset; its length also sets how many copies of an override are
     * made.
     */
    private static final String[] defaultBaseUrls = new String[]{"https://service.example/OnlineCore/","https://service.example/OnlineCore/",
            "https://service.example/OnlineCore/","https://service.example/OnlineCore/"};


    /**
     * Written by the replies to initSdk, openDialog and queryLastRecords, and read to build the
     * parameters of every request.
     */
    private SessionData sessionData;

    public ChatClient(Context context,SessionData sessionData) {
        this.context = context;
        this.sessionData = sessionData;

        // Sets the client behind every OkHttpUtils request, with 10 s connect and read timeouts;
        // it runs again on each construction.
        OkHttpUtils.initClient(new OkHttpClient.Builder()
                .connectTimeout( 10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS)
                .build());

    }

    /**
     * Posts appKey to initSdk.do on the next base URL. A successful reply merges the config,
     * stores the form map as the company, resets the rotation and calls onSuccess; a server-side
     * failure moves on to another URL.
     */
    public void initSdk(final String appKey, final KsInitListener listener) {
        String baseUrl = nextBaseUrl();
        // With the rotation exhausted, it returns without calling the listener.
        if(baseUrl == null || baseUrl.isEmpty()){
            return;
        }
        String url = baseUrl + "app/initSdk.do";
        OkHttpUtils.post().url(url)
                .addParams("appKey", appKey)
                .build()
                .execute(new JsonResponseCallback() {
                    // Transport errors are only logged: the listener is not called and no other
                    // URL is tried.
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        KSUtil.print("sdk初始化失败 i:" + i + " e:" + e.getMessage());
                    }

                    @Override
                    public void onResponse(ApiResponse o, int i) {
                        handleResponse(o, i);
                    }

                    public void handleResponse(ApiResponse model, int i) {
                        KSUtil.print("sdk初始化结果 i:" + i + "  model:" + model);
                        if (model.isSuccess()) {
                            Map result = model.getResultMap();
                            // The config supplies keys such as bsPath; the form becomes the
                            // company map whose compId, appId, appKey and appSecret are sent with
                            // later requests.
                            Map config = (Map) result.get("config");
                            Map appInfo = (Map) result.get("form");

                            KSUtil.print("sdk初始化结果 config:" + config);
                            KSUtil.print("sdk初始化结果 appInfo:" + appInfo);

                            sessionData.mergeKsConfig(config);
                            sessionData.setCompany(appInfo);
                            // Resets the rotation so that a later initSdk starts again from entry
                            // 1.
                            urlIndex = 0;

                            listener.onSuccess();
                        }
                        else {
                            // This call checks that a URL is left, then steps back so that
                            // initSdk's own nextBaseUrl call retries on that same URL. With the
                            // four defaults, the attempts use entries 1, 2 and 3; the next failure
                            // reaches index 4, which resets the index to 0 and reports onError.
                            String baseUrl = nextBaseUrl();
                            if(baseUrl == null || baseUrl.isEmpty()){
                               //失败回调
                                listener.onError(model.getStatusCode(), "sdk初始化失败！");
                            }else {
                                urlIndex = urlIndex - 1;
                                initSdk(appKey, listener);
                            }
                        }


                    }
                });

    }

    /**
     * Tells the server the dialog identified by recId has ended; the request carries no callback,
     * so its reply is not observed.
     */
    public void endDialog() {

        Object bsPath = sessionData.getKsConfigValue("bsPath");
        String uri = "/app/endDialog.do";
        // bsPath comes from config merged by initSdk or openDialog, and the uri, with its leading
        // slash, is appended to it as is.
        String url = bsPath + uri;

        Map company = sessionData.getCompany();
        String recId = StringUtil.getString(sessionData.getRecId());

        // Without company or recId, nothing is sent.
        if(company==null || StringUtil.isEmpty(recId))return;

        OkHttpUtils.post().url(url)
                .addParams("recId", recId)
                .addParams("compId",StringUtil.getString(company.get("compId")))
                .addParams("appId", StringUtil.getString(company.get("appId")))
                .addParams("appKey", StringUtil.getString(company.get("appKey")))
                .addParams("appSecret", StringUtil.getString(company.get("appSecret")))
                .build()
                .execute(null);
    }

    /**
     * Opens a dialog for this device, sending the company keys, visitor id and app and device
     * details, then stores the reply's conversation result, config, visitor and agent list.
     */
    public void openDialog(final SdkOpenCallback openCallback) {

        Object bsPath = sessionData.getKsConfigValue("bsPath");
        String uri = "/app/gotoDialog.do";
        String url = bsPath + uri;

        Map company = sessionData.getCompany();

        // Returns without calling openCallback when initSdk has not stored a company.
        if(company==null)return;

        // Before a visitor is stored, getVisitorId derives the id from appKey and the device id.
        OkHttpUtils.post().url(url)
                .addParams("compId",StringUtil.getString(company.get("compId")))
                .addParams("appId", StringUtil.getString(company.get("appId")))
                .addParams("appKey", StringUtil.getString(company.get("appKey")))
                .addParams("appSecret", StringUtil.getString(company.get("appSecret")))
                .addParams("visitorId", sessionData.getVisitorId(context))
                .addParams("appEdition", "1.1.03")
                .addParams("appName", KSUtil.getAppName(context))
                .addParams("appVersion",KSUtil.getAppVersion(context))
                .addParams("appSys",KSUtil.getOSVersion() )
                .addParams("appDevice",KSUtil.getBrand()+" "+ KSUtil.getModel())
                .build()
                .execute(new JsonResponseCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        // Only logged; openCallback is not called on a transport error.
                        KSUtil.print("sdk打开聊天窗口失败 i:" + i + " e:" + e.getMessage());
                    }

                    @Override
                    public void onResponse(ApiResponse o, int i) {
                        handleResponse(o, i);
                    }

                    public void handleResponse(ApiResponse model, int i) {
                        KSUtil.print("sdk打开聊天窗口结果 i:" + i + "  model:" + model);
                        if (model.isSuccess()) {
                            Map result = model.getResultMap();
                            String conversationResult = (String) result.get("result");
                            Map config = (Map) result.get("config");
                            Map visitor = (Map) result.get("visitor");
                            List custs = (List) result.get("custs");

                            // setConversationResult also updates the shielded flag in SessionData.
                            sessionData.setConversationResult(conversationResult);
                            sessionData.mergeKsConfig(config);
                            // The visitor must be set before setCusts, since setCusts picks the
                            // current agent by matching the visitor's curCsId.
                            sessionData.setVisitor(visitor);
                            sessionData.setCusts(custs);


                        } else {
                            Toast.makeText(context, "sdk窗口打开失败【" + model.getStatusCode() + "】", Toast.LENGTH_LONG).show();

                        }
                        // Called after both a successful reply and a server-side failure.
                        openCallback.onResult();

                    }
                });


    }

    /**
     * Posts a text message for the current recId and passes the reply's result map to
     * callback.onSuccess.
     */
    public void sendMessage(String content, final SdkSendMessageCallback callback) {

        Object bsPath = sessionData.getKsConfigValue("bsPath");
        String uri = "/app/sendMessage.do";
        String url = bsPath + uri;


        Map company = sessionData.getCompany();
        String recId = StringUtil.getString(sessionData.getRecId());

        if(company==null || StringUtil.isEmpty(recId))return;

        OkHttpUtils.post().url(url)
                .addParams("recId", recId)
                .addParams("compId",StringUtil.getString(company.get("compId")))
                .addParams("appId", StringUtil.getString(company.get("appId")))
                .addParams("appKey", StringUtil.getString(company.get("appKey")))
                .addParams("appSecret", StringUtil.getString(company.get("appSecret")))
                .addParams("content", StringUtil.getString(content))
                .build()
                .execute(new JsonResponseCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        KSUtil.print("sdk发送消息失败 i:" + i + " e:" + e.getMessage());
                        // Transport and server failures both end in onFailure with the same
                        // message.
                        callback.onFailure("发送消息失败");
                    }

                    @Override
                    public void onResponse(ApiResponse o, int i) {
                        handleResponse(o, i);
                    }

                    public void handleResponse(ApiResponse model, int i) {
                        KSUtil.print("sdk发送消息结果 i:" + i + "  model:" + model);
                        if (model.isSuccess()) {
                            Map result = model.getResultMap();
                            callback.onSuccess(result);
                        }
                        else{
                            callback.onFailure("发送消息失败");
                        }
                    }
                });
    }



    /**
     * Fetches pending messages for the current recId and hands a non-empty list to a
     * MessageDispatcher. In every path shown, callback.onSuccess is called exactly once, even on
     * errors.
     */
    public void requestMessage(final KSService.RequestMessageCallback callback) {

        Object bsPath = sessionData.getKsConfigValue("bsPath");
        String uri = "/app/requestMessage.do";
        String url = bsPath + uri;

        Map company = sessionData.getCompany();
        String recId = StringUtil.getString(sessionData.getRecId());

        if(company==null || StringUtil.isEmpty(recId)){
            // nothing to request yet: report back after a short delay
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000L);
                    } catch (Exception e) {
                        return;
                    } finally {
                        // As a finally block, this runs even when the sleep is interrupted and the
                        // catch returns.
                        callback.onSuccess();
                    }
                }
            }).start();
            return;
        }

        OkHttpUtils.post().url(url)
                .addParams("recId", recId)
                .addParams("compId",StringUtil.getString(company.get("compId")))
                .addParams("appId", StringUtil.getString(company.get("appId")))
                .addParams("appKey", StringUtil.getString(company.get("appKey")))
                .addParams("appSecret", StringUtil.getString(company.get("appSecret")))
                .build()
                .execute(new JsonResponseCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        KSUtil.print("sdk接收消息失败 i:" + i + " e:" + e.getMessage());
                        callback.onSuccess();
                    }

                    @Override
                    public void onResponse(ApiResponse o, int i) {
                        handleResponse(o, i);
                    }

                    public void handleResponse(ApiResponse model, int i) {
                        KSUtil.print("sdk接收消息结果 i:" + i + "  model:" + model);
                        if (model.isSuccess()) {
                            // getResultList is set only when the reply's result was a JSON array,
                            // so an object result leaves it null and nothing is dispatched.
                            List results = model.getResultList();

                            if(results!=null && results.size()>0){
                                // The dispatcher runs right here on the response callback's
                                // thread.
                                MessageDispatcher dispatcher = new MessageDispatcher(context,sessionData,results);
                                dispatcher.run();
                            }
                        }
                        else {
                            Toast.makeText(context, "sdk消息接收失败【" + model.getStatusCode() + "】", Toast.LENGTH_LONG).show();
                        }

                        callback.onSuccess();

                    }
                });


    }


    /**
     * Fetches the visitor's state and dialog records after addTime, merges the state into the
     * visitor and saves the records through KSManager.
     */
    @SuppressWarnings("unchecked")
    public void queryLastRecords(String addTime , final SdkLastQueryCallback callback) {

        Object bsPath = sessionData.getKsConfigValue("bsPath");
        String uri = "/app/queryInfoAndRecord.do";
        String url = bsPath + uri;

        Map company = sessionData.getCompany();
        String recId = StringUtil.getString(sessionData.getRecId());

        if(company==null || StringUtil.isEmpty(recId))return;

        OkHttpUtils.post().url(url)
                .addParams("recId", recId)
                .addParams("compId",StringUtil.getString(company.get("compId")))
                .addParams("appId", StringUtil.getString(company.get("appId")))
                .addParams("appKey", StringUtil.getString(company.get("appKey")))
                .addParams("appSecret", StringUtil.getString(company.get("appSecret")))
                .addParams("addTime",addTime)
                .build()
                .execute(new JsonResponseCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        // Only logged; callback is not called.
                        KSUtil.print("sdk查询访客状态和对话记录 i:" + i + " e:" + e.getMessage());
                    }

                    @Override
                    public void onResponse(ApiResponse o, int i) {
                         handleResponse(o, i);
                    }

                    public void handleResponse(ApiResponse model, int i) {
                        KSUtil.print("sdk查询访客状态和对话记录 i:" + i + "  model:" + model);
                        if (model.isSuccess()) {
                            Map result = model.getResultMap();
                            final Map viInfo = (Map) result.get("viInfo");
                            final List viRecords = (List) result.get("viRecords");

                            // Mapping and saving run on a new thread, so callback.onSuccess is
                            // called on that thread with the save result.
                            new Thread(new Runnable() {
                                public void run() {

                                    // Runs first so that the visitor id set on each record comes
                                    // from the merged visitor; it may also change the current
                                    // agent.
                                    sessionData.updateVisitor(viInfo);
                                    List<ModelDialogRecord> records = new ArrayList<ModelDialogRecord>();
                                    for (Map map : (List<Map>) viRecords) {
                                        ModelDialogRecord record = new ModelDialogRecord();

                                        // Each field goes through a StringUtil converter, so the
                                        // record's types do not depend on how the JSON parser
                                        // typed them.
                                        Long recId = StringUtil.getLong(map.get("recId"));
                                        String addTime = StringUtil.getString(map.get("addTime"));
                                        String senderName = StringUtil.getString(map.get("senderName"));
                                        String recContent = StringUtil.getString(map.get("recContent"));
                                        Integer recType = StringUtil.getInteger(map.get("recType"));

                                        record.setCompId(StringUtil.getInteger(map.get("compId")));
                                        record.setCustomerId(StringUtil.getInteger(map.get("customerId")));
                                        record.setRecId(recId);
                                        record.setVisitorId(sessionData.getVisitorId(context));
                                        record.setRecType(recType);
                                        record.setRecContent(recContent);
                                        record.setSenderName(senderName);
                                        record.setAddTime(addTime);
                                        record.setLocalId(StringUtil.getString(map.get("localId")));
                                        records.add(record);
                                    }
                                    // success is the value returned by saveDialogRecords.
                                    boolean success = KSManager.getInstance(context).saveDialogRecords(records);

                                    callback.onSuccess(success);
                                }
                            }).start();

                        }else {
                            // A server-side failure shows a toast and the callback is not called.
                            Toast.makeText(context, "sdk查询访客状态和对话记录失败【" + model.getStatusCode() + "】", Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }


    /**
     * Posts content for the current recId to sendPredicte.do; no callback is attached.
     */
    public void sendPredicate(String content) {
        Object bsPath = sessionData.getKsConfigValue("bsPath");
        String uri = "/app/sendPredicte.do";
        String url = bsPath + uri;


        Map company = sessionData.getCompany();
        String recId = StringUtil.getString(sessionData.getRecId());

        if(company==null || StringUtil.isEmpty(recId))return;

        OkHttpUtils.post().url(url)
                .addParams("recId", recId)
                .addParams("compId",StringUtil.getString(company.get("compId")))
                .addParams("appId", StringUtil.getString(company.get("appId")))
                .addParams("appKey", StringUtil.getString(company.get("appKey")))
                .addParams("appSecret", StringUtil.getString(company.get("appSecret")))
                .addParams("content", StringUtil.getString(content))
                .build()
                .execute(null);
    }

    /**
     * Posts a rating and its description for the current recId; on success the callback gets a
     * locally built record for the rating.
     */
    public void sendServiceEvaluate(final String serviceEvaluate, String serviceEvaluateDesc, final SdkServiceEvaluateCallback callback) {
        Object bsPath = sessionData.getKsConfigValue("bsPath");
        String uri = "/app/sendServiceEvaluate.do";
        String url = bsPath + uri;


        Map company = sessionData.getCompany();
        String recId = StringUtil.getString(sessionData.getRecId());

        if(company==null || StringUtil.isEmpty(recId))return;

        OkHttpUtils.post().url(url)
                .addParams("recId", recId)
                .addParams("compId",StringUtil.getString(company.get("compId")))
                .addParams("appId", StringUtil.getString(company.get("appId")))
                .addParams("appKey", StringUtil.getString(company.get("appKey")))
                .addParams("appSecret", StringUtil.getString(company.get("appSecret")))
                .addParams("serviceEvaluate", serviceEvaluate)
                .addParams("serviceEvaluateDesc", serviceEvaluateDesc)
                .build()
                .execute(new JsonResponseCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        KSUtil.print("sdk发送服务评价 i:" + i + " e:" + e.getMessage());
                        Toast.makeText(context, "sdk发送服务评价失败" , Toast.LENGTH_LONG).show();
                        // A transport error shows a toast and calls onFailure with null.
                        callback.onFailure(null);
                    }

                    @Override
                    public void onResponse(ApiResponse o, int i) {
                        handleResponse(o, i);
                    }

                    public void handleResponse(ApiResponse model, int i) {
                        KSUtil.print("sdk发送服务评价 i:" + i + "  model:" + model);
                        if (model.isSuccess()) {
                            Map result = model.getResultMap();
                            // Only addTime comes from the reply; the rest is taken from the
                            // session, with recType 3 and a content marker wrapping the
                            // serviceEvaluate value.
                            ModelDialogRecord record = new ModelDialogRecord();
                            record.setRecId(sessionData.getRecId());
                            record.setVisitorId(sessionData.getVisitorId(context));
                            record.setAddTime(StringUtil.getString(result.get("addTime")));
                            record.setRecType(3);
                            record.setRecContent("┣sdk_content_valuate_success§"+serviceEvaluate+"┫");

                            callback.onSuccess(record);
                        }
                        else {
                            // A server-side failure shows a toast only; the callback is not
                            // called.
                            Toast.makeText(context, "sdk发送服务评价失败【" + model.getStatusCode() + "】", Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    /**
     * Posts a feedback form with the linkman and content entries of forms. The company is read
     * directly, so initSdk must have stored it; no recId is needed. Outcomes are shown only as
     * toasts.
     */
    public void sendLeaveWord(Map forms) {
        Object bsPath = sessionData.getKsConfigValue("bsPath");
        String uri = "/app/sendLeaveWord.do";
        String url = bsPath + uri;


        Map company = sessionData.getCompany();

        OkHttpUtils.post().url(url)
                .addParams("compId", StringUtil.getString(company.get("compId")))
                .addParams("appId", StringUtil.getString(company.get("appId")))
                .addParams("appKey", StringUtil.getString(company.get("appKey")))
                .addParams("appSecret", StringUtil.getString(company.get("appSecret")))
                .addParams("visitorId", sessionData.getVisitorId(context))
                .addParams("linkman", StringUtil.getString(forms.get("linkman")))
                .addParams("content", StringUtil.getString(forms.get("content")))
                .build()
                .execute(new JsonResponseCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        KSUtil.print("sdk用户反馈 i:" + i + " e:" + e.getMessage());
                        Toast.makeText(context, "sdk用户反馈失败" , Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResponse(ApiResponse o, int i) {
                        handleResponse(o, i);
                    }

                    public void handleResponse(ApiResponse model, int i) {
                        KSUtil.print("sdk用户反馈 i:" + i + "  model:" + model);
                        if (model.isSuccess()) {
                            Toast.makeText(context, "提交成功，感谢您的反馈！", Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(context, "sdk用户反馈失败【" + model.getStatusCode() + "】", Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }

    /**
     * Fetches path with a GET; FileCallBack is given the target directory and file name for the
     * body.
     */
    public void downloadFile(String path, String destFileDir, String destFileName) {
        OkHttpUtils.get().url(path).build().execute(new FileCallBack(destFileDir, destFileName) {

            public void handleResponse(File response, int id) {

            }

            @Override
            public void onResponse(File response, int id) {
                handleResponse(response, id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {

            }

        });
    }

    /**
     * Uploads the file at filePath for the current recId, tagged with type, and passes the reply's
     * result map to callback.onSuccess.
     */
    public void uploadFile(String type, String filePath,final SdkSendMessageCallback callback) {



        Object bsPath = sessionData.getKsConfigValue("bsPath");
        String uri = "/app/uploadFile.do";
        String url = bsPath + uri;


        Map company = sessionData.getCompany();
        String recId = StringUtil.getString(sessionData.getRecId());

        if(company==null || StringUtil.isEmpty(recId))return;

        OkHttpUtils.post().url(url)
                .addParams("type", type)
                .addParams("recId",recId)
                .addParams("compId",StringUtil.getString(company.get("compId")))
                .addParams("appId", StringUtil.getString(company.get("appId")))
                .addParams("appKey", StringUtil.getString(company.get("appKey")))
                .addParams("appSecret", StringUtil.getString(company.get("appSecret")))
                .addFile("file", "file.amr", new File(filePath))
                .build()
                .execute(new JsonResponseCallback() {
                    @Override
                    public void onError(Call call, Exception e, int i) {
                        KSUtil.print("sdk发送文件失败 i:" + i + " e:" + e.getMessage());
                        // Transport and server failures both call onFailure with the same message;
                        // a server failure also shows a toast.
                        callback.onFailure("发送文件失败");
                    }

                    @Override
                    public void onResponse(ApiResponse o, int i) {
                        handleResponse(o, i);
                    }

                    public void handleResponse(ApiResponse model, int i) {
                        KSUtil.print("sdk发送文件结果 i:" + i + "  model:" + model);
                        if (model.isSuccess()) {
                            Map result = model.getResultMap();
                            callback.onSuccess(result);
                        }
                        else {
                            Toast.makeText(context, "sdk文件上传失败【" + model.getStatusCode() + "】", Toast.LENGTH_LONG).show();
                            callback.onFailure("发送文件失败");
                        }
                    }
                });
    }

    /**
     * Returns the next base URL in rotation, or null once the list is exhausted. With four entries
     * from a fresh start, successive calls return entries 1, 2 and 3, then null with the index
     * back at 0.
     */
    private String nextBaseUrl() {

        if(this.baseUrls==null){
            // The system property ks.baseUrl, when set, replaces each default entry.
            String baseUrl = System.getProperty("ks.baseUrl");
            // Arrays.asList gives a fixed-size view of the defaults; nCopies gives an immutable
            // list of the override repeated four times, so with an override the same URL is tried
            // three times.
            this.baseUrls = baseUrl == null ? Arrays.asList(defaultBaseUrls) : Collections.nCopies(defaultBaseUrls.length, baseUrl);
            this.urlIndex =0;
        }

        // An empty list yields the fixed URL without moving the index.
        if(this.baseUrls.size()<=0) {

            return "https://service.example/OnlineCore/";

        }
        else {
            // The increment comes before the read, so entry 0 is never returned: the first call
            // yields index 1.
            this.urlIndex = this.urlIndex + 1;
            if (this.urlIndex < this.baseUrls.size()) {

                return baseUrls.get(this.urlIndex);
            } else {
                // Going past the end resets the index, so the next call starts again at entry 1.
                this.urlIndex = 0;
                return null;
            }
        }
    }

}
