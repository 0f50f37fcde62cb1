/*
 * Unchecked exception that passes its message straight to RuntimeException.
 */
package com.baidu.faceplay.common.format2;

public class FormatException extends RuntimeException {

    public FormatException(String message) {
        super(message);
    }

}
