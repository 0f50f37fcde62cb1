/*
 * One named part of a multipart/form-data body. The encoding itself is done by httpmime: each part
 * carries the httpmime body that MultipartEntity adds under the part's name.
 */
package com.taldatec.http.multipart;

import org.apache.http.entity.mime.content.ContentBody;

public abstract class Part {

    private final String name;

    protected Part(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    abstract ContentBody getBody();
}
