/*
 * Builds and sends a multipart POST with the feedback text, the contact string, fixed form fields
 * and an optional image zipped into the cache directory. execute() sets the method, the entity,
 * the Content-Type header and the URL. parseResult then reads the server's JSON reply and reports
 * success only for status 0.
 */
package com.baidu.faceplay.ui.drawer.feedback;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.faceplay.common.config.ServerConfig;
import com.baidu.faceplay.common.storage.StorageUtils;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.log.Logger;
import com.taldatec.http.multipart.FilePart;
import com.taldatec.http.multipart.MultipartEntity;
import com.taldatec.http.multipart.Part;
import com.taldatec.http.multipart.StringPart;
import com.taldatec.download2.RequestTypes;
import com.taldatec.task.HttpRequestTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackRequest extends HttpRequestTask {
    private static final String TAG = FeedbackRequest.class.getSimpleName();
    private String content;
    private String imagePath;
    private String contact;

    public FeedbackRequest(Context context, String content, String imagePath, String contact) {
        super(context);
        this.content = content;
        this.imagePath = imagePath;
        this.contact = contact;
    }

    /**
     * These become form parts in execute(), not HTTP headers.
     */
    private Map<String, String> buildFormParams() {
        // This is a HashMap, so the order of the text parts in the request is not fixed; otherinfo
        // carries the app's package name.
        Map<String, String> params = new HashMap<>();
        params.put("product", String.valueOf(13));
        params.put("language", String.valueOf(0));
        params.put("content", content);
        params.put("contact", contact);
        params.put("category", String.valueOf(213));
        params.put("otherinfo", context.getPackageName());

        return params;
    }

    // Zips the attachment into the disk cache directory.
    private File compressFile(File attachFile) {
        String cacheDir = StorageUtils.getDiskCacheDir(context).getAbsolutePath();
        // The zip is named after the hash code of the file name, so attachments with the same name
        // share one cache file, and a later submit overwrites it.
        String tmpFileName = cacheDir + File.separator + attachFile.getName().hashCode() + ".zip";
        try {
            // A failed zip is only logged; the returned File may then not exist, and execute()
            // checks for that before attaching it.
            FileUtils.zip(attachFile.getAbsolutePath(), tmpFileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new File(tmpFileName);
    }

    @Override
    protected boolean parseResult(String response, boolean isCacheHit) {
        boolean result = false;
        // A null or empty response, malformed JSON and a missing status all give false.
        if (response != null && response.length() > 0) {
            try {
                JSONObject json = new JSONObject(response);
                int status = json.getInt("status");
                if (status == 0) {
                    result = true;
                } else {
                    // For a non-zero status, the server's msg is logged if there is one.
                    String msg = json.optString("msg");
                    Logger.error(TAG, "error msg：" + msg);
                }
            } catch (Exception e) {
                Log.e("parseResult_Exception", e.getMessage());
            }
        }
        return result;
    }


    @Override
    protected void execute() {
        setMethod(RequestTypes.HttpMethod.METHOD_POST);
        Map<String, String> params = buildFormParams();

        File imageFile = null;
        if (!TextUtils.isEmpty(imagePath)) {
            imageFile = new File(imagePath);
        }
        List<Part> partList = new ArrayList<>();

        try {
            // The attachment is added only when a path was given and the file still exists; it
            // goes first, before the text parts.
            if (imageFile != null && imageFile.exists()) {
                File compressFile = compressFile(imageFile);
                if (compressFile != null && compressFile.exists()) {
                    Part part = new FilePart("attachment", compressFile, "application/zip", null);
                    partList.add(part);
                }

            }
            if (params != null && params.size() > 0) {
                Iterator iter = params.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
                    String key = entry.getKey();
                    String val = entry.getValue();
                    Logger.debug("debug2", "entry:" + key);
                    // Each form value is sent as a UTF-8 text part named after its key.
                    Part part = new StringPart(key, val, "UTF-8");
                    partList.add(part);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Part[] parts = partList.toArray(new Part[partList.size()]);
        MultipartEntity entity = new MultipartEntity(parts);
        setEntity(entity);
        // The header takes the entity's own content type, which for multipart includes the
        // boundary that separates the parts.
        addHeader("Content-Type", entity.getContentType().getValue());
        Logger.debug(TAG, "Content-Type: " + getHeaders().get("Content-Type"));
        // The URL is the configured server base plus the feedback endpoint and its query.
        setUrl(ServerConfig.BASE_URL + "/feedback/index.php?m=Admin&c=import&a=submitFeedback");
    }


}
