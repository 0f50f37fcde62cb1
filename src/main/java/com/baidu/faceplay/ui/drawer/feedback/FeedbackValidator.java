/*
 * The feedback form's rules: some content must be written, and the contact must be an e-mail
 * address.
 */
package com.baidu.faceplay.ui.drawer.feedback;

import android.text.TextUtils;
import android.util.Patterns;

class FeedbackValidator {

    boolean validateContent(String content) {
        return !TextUtils.isEmpty(content) && content.trim().length() > 0;
    }

    boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
