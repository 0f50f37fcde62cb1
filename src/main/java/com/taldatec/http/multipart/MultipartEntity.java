/*
 * A multipart/form-data request body made of the given parts, built by httpmime; its content type
 * header carries the boundary used in the body.
 */
package com.taldatec.http.multipart;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class MultipartEntity extends HttpEntityWrapper {

    public MultipartEntity(Part[] parts) {
        super(build(parts));
    }

    private static HttpEntity build(Part[] parts) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (Part part : parts) {
            builder.addPart(part.getName(), part.getBody());
        }
        return builder.build();
    }
}
