/*
 * A text part: the value as text/plain in the given charset.
 */
package com.taldatec.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;

public class StringPart extends Part {

    private final StringBody body;

    public StringPart(String name, String value, String charset) {
        super(name);
        body = new StringBody(value, ContentType.create("text/plain", charset));
    }

    @Override
    ContentBody getBody() {
        return body;
    }
}
