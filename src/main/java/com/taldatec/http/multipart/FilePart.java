/*
 * A file part: the file's bytes under its own file name, with the given content type and charset
 * (charset may be null).
 */
package com.taldatec.http.multipart;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;

import java.io.File;
import java.io.FileNotFoundException;

public class FilePart extends Part {

    private final FileBody body;

    public FilePart(String name, File file, String contentType, String charset) throws FileNotFoundException {
        super(name);
        if (!file.isFile() || !file.canRead()) {
            throw new FileNotFoundException(file.getPath());
        }
        body = new FileBody(file, ContentType.create(contentType, charset), file.getName());
    }

    @Override
    ContentBody getBody() {
        return body;
    }
}
