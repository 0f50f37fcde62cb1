/*
 * Computes the width and height a video view should take from the parent's measure specs, the
 * video size, rotation, sample aspect ratio and a resize mode. Callers set the video properties,
 * call measure, then read the results from getMeasuredWidth and getMeasuredHeight. For 90 and 270
 * degree rotations the specs are swapped first, so the results are in the video's own orientation.
 */
package com.obmeria.playerlibrary.ijkplayer.media;

import android.view.View;

import java.lang.ref.WeakReference;

public final class AspectRatioMeasurer {

    private int videoRotation;

    private int videoWidth;

    private int videoHeight;

    private int sarNum;

    private int sarDen;

    // 0: fit inside, 1: fill, 3: take the specs as given, 4/5: fit at 16:9/4:3, others: wrap the video size
    private int resizeMode = 0;

    private int measuredWidth;

    private int measuredHeight;

    private WeakReference<View> viewRef;

    public AspectRatioMeasurer(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }

    public void setVideoRotation(int degrees) {
        this.videoRotation = degrees;
    }

    public void setVideoSize(int w, int h) {
        this.videoWidth = w;
        this.videoHeight = h;
    }

    public void setSampleAspectRatio(int num, int den) {
        this.sarNum = num;
        this.sarDen = den;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }

    public void measure(int widthSpec, int heightSpec) {
        if(videoRotation == 90 || videoRotation == 270) {
            int temp = widthSpec;
            widthSpec = heightSpec;
            heightSpec = temp;
        }

        // This is the fallback while the video size is still unknown: the view's default size for
        // each spec.
        int width = View.getDefaultSize(videoWidth, widthSpec);
        int height = View.getDefaultSize(videoHeight, heightSpec);

        // Mode 3 skips all the ratio logic and ignores the video size.
        if(resizeMode == 3) {
            width = widthSpec;
            height = heightSpec;
        } else if(videoWidth > 0 && videoHeight > 0) {

            int widthSpecMode = View.MeasureSpec.getMode(widthSpec);
            width = View.MeasureSpec.getSize(widthSpec);
            int heightSpecMode = View.MeasureSpec.getMode(heightSpec);
            height = View.MeasureSpec.getSize(heightSpec);

            // With two AT_MOST limits, the box is fitted by aspect ratio according to resizeMode.
            if(widthSpecMode == View.MeasureSpec.AT_MOST && heightSpecMode == View.MeasureSpec.AT_MOST) {

                float specAspectRatio = (float)width / height;
                float displayAspectRatio = 0;
                switch (resizeMode) {
                    case 4: {
                        displayAspectRatio = 16.0f / 9.0f;
                        if(videoRotation == 90 || videoRotation == 270) {
                            displayAspectRatio = 1.0f / displayAspectRatio;
                        }
                    }break;
                    case 5: {
                        displayAspectRatio = 4.0f / 3.0f;
                        if(videoRotation == 90 || videoRotation == 270) {
                            displayAspectRatio = 1.0f / displayAspectRatio;
                        }
                    }break;
                    default: {
                        // The sample aspect ratio corrects non-square pixels: 720x576 with a 16:15
                        // SAR gives 1.25 * 16 / 15 = 1.33.
                        displayAspectRatio = (float)videoWidth / videoHeight;
                        if(sarNum > 0 && sarDen > 0) {
                            displayAspectRatio = displayAspectRatio * sarNum / sarDen;
                        }
                    }break;
                }

                // True when the video is wider, relative to its height, than the available box.
                boolean shouldBeWider = displayAspectRatio > specAspectRatio;

                switch (resizeMode) {
                    case 0:
                    case 4:
                    case 5: {

                        // Fit inside: for a 1000x1000 box and a 1600x900 video, the width stays
                        // 1000 and the height becomes 562.
                        if(shouldBeWider) {

                            height = (int)(width / displayAspectRatio);
                        } else {

                            width = (int)(height * displayAspectRatio);
                        }
                    }break;
                    default: {

                        if(shouldBeWider) {

                            // The size never grows past the video's own size, so a 640x360 video
                            // in a 1000x1000 box stays 640x360.
                            width = Math.min(videoWidth, width);
                            height = (int)(width / displayAspectRatio);
                        } else {

                            height = Math.min(videoHeight, height);
                            width = (int)(height * displayAspectRatio);
                        }
                    }break;
                    case 1: {

                        // Fill: the other side grows past the box, so a 1600x900 video in a
                        // 1000x1000 box measures 1777x1000, larger than the box.
                        if(shouldBeWider) {

                            width = (int)(height * displayAspectRatio);
                        } else {

                            height = (int)(width / displayAspectRatio);
                        }
                    }break;
                }
            } else if(widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {

                // Cross-multiplying the ratios avoids division, and the longer side shrinks to
                // match the video: a 1000x1000 box with a 1600x900 video gives height
                // 1000*900/1600 = 562.
                if(videoWidth * height < width * videoHeight) {

                    width = height * videoWidth / videoHeight;
                } else if(videoWidth * height > width * videoHeight) {

                    height = width * videoHeight / videoWidth;
                }
            } else if(widthSpecMode == View.MeasureSpec.EXACTLY) {

                // The height follows the exact width at the video's ratio.
                int tempHeight = width * videoHeight / videoWidth;

                // an AT_MOST height keeps its limit when the scaled height exceeds it
                if(heightSpecMode != View.MeasureSpec.AT_MOST || tempHeight <= height) {

                    height = tempHeight;
                }
            } else if(heightSpecMode == View.MeasureSpec.EXACTLY) {

                // This mirrors the case above with the height fixed. An AT_MOST width keeps its
                // limit when the scaled width exceeds it.
                int tempWidth = height * videoWidth / videoHeight;

                if(widthSpecMode != View.MeasureSpec.AT_MOST || tempWidth <= width) {

                    width = tempWidth;
                }
            } else {

                // Neither side is exact, so the code starts from the video's own size and shrinks
                // to any AT_MOST limit, height first, then width.
                int tempWidth = videoWidth;

                if(heightSpecMode == View.MeasureSpec.AT_MOST && videoHeight > height) {

                    tempWidth = height * videoWidth / videoHeight;
                } else {
                    height = videoHeight;
                }

                if(widthSpecMode == View.MeasureSpec.AT_MOST && tempWidth > width) {

                    height = width * videoHeight / videoWidth;
                } else {
                    width = tempWidth;
                }
            }
        }

        // The results stay here until the next measure call.
        measuredWidth = width;
        measuredHeight = height;
    }
}
