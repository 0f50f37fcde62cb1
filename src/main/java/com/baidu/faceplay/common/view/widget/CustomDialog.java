/*
 * Builds and shows an AlertDialog whose window holds a custom layout, in one of two ViewStub
 * variants picked by the theme value given to the constructor: 1 inflates the normal variant and 2
 * the loading variant. Setters store their values in fields and, once the views exist, also push
 * them straight into those views. The inner content class reads the stored fields when it
 * inflates. The AlertDialog and its views are created only on the first show(), so setters called
 * before then just record values, and later show() calls re-show the same dialog.
 */
package com.baidu.faceplay.common.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fantasy.fancyu.R;

public class CustomDialog {
    private Context context;
    private DialogContent content;
    private DialogInterface.OnDismissListener dismissListener;
    private boolean shown = false;
    private int theme;
    private AlertDialog dialog;
    /**
     * Sentinel meaning no button text resource was given; yesRes and noRes start at it, while
     * titleRes, contentRes and mailRes use the int default 0 for the same meaning.
     */
    private int unsetRes = -1;

    private int titleRes;
    private CharSequence titleText;
    private int contentRes;
    private CharSequence contentText;
    private int mailRes;
    private CharSequence mailText;
    private TextView yesButton;
    private TextView noButton;
    private int yesRes = -1;
    private String yesText;
    private View.OnClickListener yesListener;
    private int noRes = -1;
    private String noText;
    private View.OnClickListener noListener;
    private boolean cancelable;

    /**
     * theme is passed to DialogContent as its variant: 1 gives the normal layout, 2 the loading
     * layout, and any other value inflates neither stub.
     */
    public CustomDialog(Context context, int theme) {
        this.context = context;
        this.theme = theme;
    }

    private static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public CustomDialog setTitle(int titleRes) {
        this.titleRes = titleRes;
        if (content != null) {
            content.setTitle(titleRes);
        }
        return this;
    }

    /**
     * Before the normal layout exists yesButton is null, so only the fields are stored and
     * showNormalDialog applies them; afterwards the button is updated directly and made visible.
     */
    public CustomDialog setYesButton(int yesRes, View.OnClickListener l) {
        this.yesRes = yesRes;
        this.yesListener = l;
        if (yesButton != null) {
            yesButton.setVisibility(View.VISIBLE);
            yesButton.setText(yesRes);
            yesButton.setOnClickListener(l);
        }
        return this;
    }

    /**
     * cancelable defaults to false, so unless this is called the back key and outside touches do
     * not cancel the dialog; the value is applied when the content is built, or at once if it
     * already exists.
     */
    public CustomDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (content != null) {
            content.setCancelable(cancelable);
        }
        return this;
    }


    /**
     * The first call creates DialogContent, which creates and shows the AlertDialog; later calls
     * re-show that same dialog, e.g. show(), dismiss(), show() reuses the views and settings from
     * the first call.
     */
    public void show() {
        if (!shown) {
            content = new DialogContent(theme);
        } else {
            dialog.show();
        }
        shown = true;
    }

    public CustomDialog setContent(int contentRes) {
        this.contentRes = contentRes;
        if (content != null) {
            content.setContent(contentRes);
        }
        return this;
    }

    public CustomDialog setNoButton(int noRes, View.OnClickListener l) {
        this.noRes = noRes;
        this.noListener = l;
        if (noButton != null) {
            noButton.setVisibility(View.VISIBLE);
            noButton.setText(noRes);
            noButton.setOnClickListener(l);
        }
        return this;
    }

    /**
     * Requires show() to have run first, since dialog is assigned only when DialogContent is
     * built.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public CustomDialog setMail(int mailRes) {
        this.mailRes = mailRes;
        if (content != null) {
            content.setMail(mailRes);
        }
        return this;
    }

    /**
     * Assigns the outer dialog, yesButton and noButton fields, so the outer setters can reach the
     * views once it has run.
     */
    private class DialogContent {
        private Window window;
        private View contentView;
        private ViewStub loadingStub;
        private ViewStub normalStub;
        /**
         * contentText and mailText here are TextViews that shadow the outer CharSequence fields of
         * the same names; the outer values are reached through CustomDialog.this.
         */
        private TextView titleView, contentText, mailText;

        private DialogContent(int type) {
            // The dialog is shown before its window content is replaced, because AlertDialog
            // installs its own layout when it is first shown and a view set earlier would be
            // overwritten.
            dialog = new AlertDialog.Builder(context).create();
            dialog.show();

            // AlertDialog sets these flags when it has no text input of its own; clearing them
            // lets views in the custom layout take focus and bring up the soft keyboard, which the
            // next line asks to be visible.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            window = dialog.getWindow();
            // Transparent window background, so only the inflated layout's own background is
            // drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_view, null);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            window.setContentView(view);

            // A tap on the outer layout dismisses the dialog whatever the cancelable setting; the
            // card inside consumes its own touches, so only taps around it reach this listener.
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });

            // 1: normal dialog, 2: loading dialog
            switch (type) {
                case 1:
                    showNormalDialog();
                    break;
                case 2:
                    showLoadingDialog();
                    break;
                default:
                    break;
            }
        }

        private void showLoadingDialog() {
            loadingStub = (ViewStub) window.findViewById(R.id.vs_loading_dialog);
            contentView = loadingStub.inflate();
            // Returning true consumes every touch on the card, so taps inside it never fall
            // through to the outer layout's dismiss listener.
            contentView.findViewById(R.id.contentView).setOnTouchListener(new
                      View.OnTouchListener() {
                          @Override
                          public boolean onTouch(View view, MotionEvent motionEvent) {
                              return true;
                          }
                      });

            contentView.findViewById(R.id.iv_dialog_close).setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });

            titleView = (TextView) contentView.findViewById(R.id.dialog_title);
            // A title resource wins over title text; 0 means no resource, and with neither set the
            // title view is hidden.
            if (titleRes != 0) {
                setTitle(titleRes);
            } else if (titleText != null) {
                setTitle(titleText);
            } else {
                titleView.setVisibility(View.GONE);
            }

            // The loading variant applies cancelable and the dismiss listener too, since it is
            // built without the normal variant's setup.
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setCancelable(cancelable);

            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
        }

        private void setCancelable(boolean cancelable) {
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setCancelable(cancelable);
        }

        private void showNormalDialog() {
            normalStub = (ViewStub) window.findViewById(R.id.vs_normal_dialog);
            contentView = normalStub.inflate();
            titleView = (TextView) contentView.findViewById(R.id.dialog_title);
            contentText = (TextView) contentView.findViewById(R.id.dialog_content);
            mailText = (TextView) contentView.findViewById(R.id.dialog_mail);
            yesButton = (TextView) contentView.findViewById(R.id.dialog_yes);
            noButton = (TextView) contentView.findViewById(R.id.dialog_no);

            // Same touch-consuming guard as the loading card, so taps on the dialog body do not
            // dismiss it.
            contentView.findViewById(R.id.ll_dialog).setOnTouchListener(new View
                      .OnTouchListener() {
                          @Override
                          public boolean onTouch(View view, MotionEvent motionEvent) {
                              return true;
                          }
                      });

            contentView.findViewById(R.id.iv_dialog_close).setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });

            if (titleRes != 0) {
                setTitle(titleRes);
            } else if (titleText != null) {
                setTitle(titleText);
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (contentRes != 0) {
                setContent(contentRes);
            } else if (CustomDialog.this.contentText != null) {
                setContent(CustomDialog.this.contentText);
            } else {
                contentText.setVisibility(View.GONE);
            }

            if (mailRes != 0) {
                setMail(mailRes);
            } else if (CustomDialog.this.mailText != null) {
                setMail(CustomDialog.this.mailText);
            } else {
                mailText.setVisibility(View.GONE);
            }

            // The button is shown only if a resource or text was given, and a resource wins over
            // text; e.g. after setYesButton(res, l), yesRes is no longer -1, so the text comes
            // from res and l is attached.
            if (yesRes == unsetRes && yesText == null) {
                yesButton.setVisibility(View.GONE);
            } else {
                yesButton.setVisibility(View.VISIBLE);
                if (yesRes != unsetRes) {
                    yesButton.setText(yesRes);
                } else {
                    yesButton.setText(yesText);
                }
                yesButton.setOnClickListener(yesListener);
                // setElevation exists only from API 21, hence the version check; elevation 0 drops
                // the button's shadow.
                if (isLollipop()) {
                    yesButton.setElevation(0);
                }
            }

            if (noRes == unsetRes && noText == null) {
                noButton.setVisibility(View.GONE);
            } else {
                noButton.setVisibility(View.VISIBLE);
                if (noRes != unsetRes) {
                    noButton.setText(noRes);
                } else {
                    noButton.setText(noText);
                }
                noButton.setOnClickListener(noListener);
                if (isLollipop()) {
                    noButton.setElevation(0);
                }
            }

            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setCancelable(cancelable);

            if (dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
        }

        /**
         * titleView is looked up by both variants, so this can run for either; content and mail
         * views exist only in the normal variant, hence the null checks in the setters below.
         */
        public void setTitle(int resId) {
            titleView.setText(resId);
        }

        public void setTitle(CharSequence text) {
            titleView.setText(text);
        }

        public void setContent(int resId) {
            if (contentText != null) {
                contentText.setText(resId);
            }
        }

        public void setContent(CharSequence text) {
            if (contentText != null) {
                contentText.setText(text);
            }
        }

        public void setMail(int resId) {
            if (mailText != null) {
                mailText.setText(resId);
            }
        }

        public void setMail(CharSequence text) {
            if (mailText != null) {
                mailText.setText(text);
            }
        }
    }
}
