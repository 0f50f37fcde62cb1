/*
 * Shows a feedback form with a content field, an email field and an optional image attachment, and
 * posts it to the server. The top bar's right text calls submit(), which checks both fields and
 * the network and then enqueues a FeedbackRequest on the shared HttpTaskManager, with this
 * activity as its listener. The image comes from an external picker whose result returns in
 * onActivityResult under request code 8889. onSuccess and onFailure close the loading dialog.
 * Success finishes the activity shortly afterward, and failure turns submitting back on.
 */
package com.baidu.faceplay.ui.drawer.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.faceplay.common.base.BaseActivity;
import com.baidu.faceplay.common.image.CustomDraweeView;
import com.baidu.faceplay.common.storage.NetUtils;
import com.baidu.faceplay.common.view.widget.CustomDialog;
import com.baidu.faceplay.common.view.widget.SnackBarView;
import com.baidu.faceplay.common.view.widget.TopNavigatorBar;
import com.fantasy.fancyu.R;
import com.taldatec.common.file.FileUtils;
import com.taldatec.common.log.Logger;
import com.taldatec.common.utils.MainThread;
import com.taldatec.download2.HttpRequest;
import com.taldatec.task.HttpTaskManager;
import com.taldatec.task.TaskListener;
import com.taldatec.statistic.StatAgent;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener,
        TopNavigatorBar.NavigatorListener, TaskListener {
    private static final String TAG = FeedbackActivity.class.getSimpleName();
    private CustomDraweeView imagePreview;
    private EditText contentEdit;
    private TextView contentError;
    private EditText emailEdit;
    private TextView emailError;
    private TopNavigatorBar topNavigatorBar;
    private TextView submitText;
    /**
     * Decides whether content and email are acceptable, both on submit and while the user types.
     */
    private FeedbackValidator validator;
    /**
     * Absolute path of the attached image, or empty or null when there is none; it goes to
     * FeedbackRequest as it is.
     */
    private String imagePath;
    private ImageView deleteImageButton;
    private CustomDialog loadingDialog;
    private InputMethodManager inputMethodManager;
    /**
     * The request in flight, kept so that onDestroy can reset it; each submit replaces it.
     */
    private FeedbackRequest feedbackRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initValidator();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request exists only after a submit has passed validation; it is reset and released
        // here when the activity is destroyed.
        if (feedbackRequest != null) {
            feedbackRequest.reset();
            feedbackRequest = null;
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);
    }

    /**
     * The delete button follows the imagePath field rather than the argument, so callers set the
     * field first; an empty path hides the button.
     */
    private void showImage(String imagePath) {
        imagePreview.setImageURI("file://" + imagePath);
        if (TextUtils.isEmpty(this.imagePath)) {
            deleteImageButton.setVisibility(View.GONE);
        } else {
            deleteImageButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Swaps the field background and shows or hides the message under it; setEmailError does the
     * same for the email field.
     */
    private void setContentError(boolean isError) {
        if (isError) {
            contentEdit.setBackground(getResources().getDrawable(R.drawable.edittext_error_bg));
            contentError.setVisibility(View.VISIBLE);
        } else {
            contentEdit.setBackground(getResources().getDrawable(R.drawable.edittext_normal_bg));
            contentError.setVisibility(View.GONE);
        }
    }

    private void setEmailError(boolean isError) {
        if (isError) {
            emailEdit.setBackground(getResources().getDrawable(R.drawable.edittext_error_bg));
            emailError.setVisibility(View.VISIBLE);
        } else {
            emailEdit.setBackground(getResources().getDrawable(R.drawable.edittext_normal_bg));
            emailError.setVisibility(View.GONE);
        }
    }

    private void initValidator() {
        validator = new FeedbackValidator();
    }

    private void initViews() {
        initTopNavigator();
        snackBar = (SnackBarView) findView(R.id.snack_bar);
        imagePreview = (CustomDraweeView) findView(R.id.btn_add_image);
        deleteImageButton = (ImageView) findView(R.id.btn_delete_image);
        imagePreview.setOnClickListener(this);
        deleteImageButton.setOnClickListener(this);
        contentEdit = (EditText) findView(R.id.content_edittext);
        contentError = (TextView) findView(R.id.content_error_tv);
        emailEdit = (EditText) findView(R.id.email_edittext);
        emailError = (TextView) findView(R.id.email_error_tv);
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            // This only clears the error and never sets it, so a field turns red only after a
            // failed submit and returns to normal as soon as its text passes validation.
            public void afterTextChanged(Editable text) {
                if (validator.validateContent(text.toString())) {
                    setContentError(false);
                }
            }
        });

        emailEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            public void afterTextChanged(Editable text) {
                // The same rule applies to the email field.
                if (validator.validateEmail(text.toString())) {
                    setEmailError(false);
                }
            }
        });
    }

    private void initTopNavigator() {
        topNavigatorBar = (TopNavigatorBar) findView(R.id.feedback_top_bar);
        TopNavigatorBar.NavigatorConfig navigatorConfig = new TopNavigatorBar.NavigatorConfig();
        navigatorConfig.backVisible = true;
        navigatorConfig.rightText = getString(R.string.submit);
        // rightVisible covers only the icon; the submit text shows since rightText is set, and
        // submitText is fetched so submit() can disable it while a request runs.
        navigatorConfig.rightVisible = false;
        navigatorConfig.listener = this;
        topNavigatorBar.setupNavigator(navigatorConfig);
        submitText = (TextView) topNavigatorBar.findViewById(R.id.navigator_right_text);
    }


    private void openImagePicker() {
        // 8889 is the request code that onActivityResult matches.
        FileUtils.pickImage(this, 8889);
    }

    private void clearImage() {
        // Does nothing when no image is attached; otherwise it clears the field before showImage
        // so that the delete button hides.
        if (!TextUtils.isEmpty(imagePath)) {
            imagePath = "";
            showImage(imagePath);
        }
    }

    private void hideKeyboard() {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Hides the keyboard for both fields, because focus may be in either one.
        inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        inputMethodManager.hideSoftInputFromWindow(emailEdit.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void submit() {
        hideKeyboard();
        String content = contentEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        // The checks run in order and stop at the first failure, so when both fields fail only the
        // content error appears.
        if (!validator.validateContent(content)) {
            setContentError(true);
        } else if (!validator.validateEmail(email)) {
            setEmailError(true);
        } else if (!NetUtils.isNetworkAvailable(this)) { // 网络状态判断
            // A missing network shows the same error snackbar that onFailure uses.
            showSubmitError();
        } else {
            // The submit text stays unclickable, which blocks a second request until onFailure
            // turns it back on; on success the activity finishes instead.
            submitText.setClickable(false);
            showLoadingDialog(); // 显示loading框
            HttpTaskManager taskMgr = HttpTaskManager.getInstance();

            feedbackRequest = new FeedbackRequest(this, content, imagePath, email);
            feedbackRequest.setHandler(new Handler());
            feedbackRequest.setTaskListener(this); // 回调接口
            taskMgr.enqueue(feedbackRequest);
        }
    }

    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new CustomDialog(this, 2);
            // The dialog is created once and reused, and it is not cancelable, so the user cannot
            // dismiss it while the request runs.
            loadingDialog.setTitle(R.string.loading_dialog_txt).setCancelable(false);
        }
        loadingDialog.show();
    }

    /**
     * Used both when there is no network and by onFailure.
     */
    private void showSubmitError() {
        snackBar.setMessage(getResources().getString(R.string.feedback_error));
        showSnackBar(3);
    }


    @Override
    public void onCacheSuccess(HttpRequest task) {

    }

    @Override
    public void onSuccess(HttpRequest task) {
        Logger.debug(TAG, "onSuccess httpTask===" + task.getEntity());
        StatAgent.append("fb_success");
        // The dialog always exists here, because submit() shows it before it enqueues the request.
        loadingDialog.dismiss();
        snackBar.setMessage(getResources().getString(R.string.feedback_success_toast));
        showSnackBar(3);
        // Finishing waits 1500 ms so the success snackbar can be seen before the screen closes.
        MainThread.getMainHandler().postDelayed(new Runnable() {
            public void run() {
                FeedbackActivity.this.finish();
            }
        }, 1500);
    }

    @Override
    public void onFailure(HttpRequest task) {
        Logger.debug(TAG, "onFailure httpTask===" + task.getErrorCode());
        loadingDialog.dismiss();
        // Turns submit back on so the user can retry with the same input.
        submitText.setClickable(true);
        showSubmitError();
    }


    @Override
    public void onBackClick() {
        onBackPressed();
    }

    @Override
    public void onRightClick() {
        submit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8889 && resultCode == Activity.RESULT_OK) {
            // FileUtils.getPath turns the picker's Uri into a file path; if the path comes back
            // empty, nothing is shown.
            Uri selectedImageUri = data.getData();
            imagePath = FileUtils.getPath(this, selectedImageUri);
            if (!TextUtils.isEmpty(imagePath)) {
                // Decoding the file checks that it is a readable image. If it is not, the path is
                // dropped so no attachment is sent, and the preview stays as it was.
                Drawable d = Drawable.createFromPath(imagePath);
                if (d == null) {
                    imagePath = "";
                } else {
                    showImage(imagePath);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the preview and the delete button are registered here; the top bar reports through
        // onBackClick and onRightClick.
        switch (view.getId()) {
            case R.id.btn_add_image:
                openImagePicker();
                return;
            case R.id.btn_delete_image:
                clearImage();
                return;
            default:
                break;
        }
    }
}
