/*
 * Base callback for ChatClient's requests: it parses each reply body as a JSON envelope into an
 * ApiResponse, so subclasses only handle onResponse with that model, plus onError.
 */
package cn.jalsavel;

import cn.jalsavel.model.ApiResponse;
import cn.jalsavel.util.JsonUtil;

import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JsonResponseCallback extends Callback<ApiResponse> {

    @Override
    public ApiResponse parseNetworkResponse(Response response, int id) {
        return parseResult(response, id);
    }


    //解析网络请求返回的数据
    public ApiResponse parseResult(Response response, int id) {
        ApiResponse apiResponse = new ApiResponse();
        // Expects an int statusCode and a string msg. result is copied only on success, as a map
        // for an object or a list for an array, otherwise as neither. Any exception, such as a
        // non-JSON body or a missing key, is printed, and the partly filled ApiResponse is
        // returned, e.g. a status without msg.
        try {
            String resultStr = response.body().string();
            JSONObject jsonResult = new JSONObject(resultStr);
            int statusCode = jsonResult.getInt("statusCode");
            apiResponse.setStatusCode(statusCode);
            apiResponse.setMsg(jsonResult.getString("msg"));
            if (apiResponse.isSuccess()) {
                Object rst = jsonResult.get("result");
                if (rst instanceof JSONObject) {
                    apiResponse.setResultMap(JsonUtil.toMap((JSONObject) rst));
                } else if (rst instanceof JSONArray) {
                    apiResponse.setResultList(JsonUtil.toList((JSONArray) rst));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apiResponse;
    }


}
