/*
 * Stand-in for com.zhy:okhttputils' FileCallBack (see OkHttpUtils): writes the response body to
 * destFileDir/destFileName and hands on that file.
 */
package com.zhy.http.okhttp.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import okhttp3.Response;

public abstract class FileCallBack extends Callback<File> {

    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response, int id) throws Exception {
        File dir = new File(destFileDir);
        dir.mkdirs();
        File file = new File(dir, destFileName);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(response.body().bytes());
        }
        return file;
    }
}
