package com.baidu.faceplay.facecore.recorder.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A GL program that draws an external (camera) texture: plain, black and white, through a 3x3
 * kernel, or smoothed ("beauty"). It must be created and used on the thread whose EGL context is
 * current.
 */
public class TextureSource {

    public enum Kind {
        TEXTURE_EXT, TEXTURE_EXT_BW, TEXTURE_EXT_FILT, TEXTURE_EXT_BEAUTY
    }

    public static final int KERNEL_SIZE = 9;

    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private static final String FRAGMENT_HEADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n";

    private static final String FRAGMENT_SHADER_EXT = FRAGMENT_HEADER +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_EXT_BW = FRAGMENT_HEADER +
            "void main() {\n" +
            "    vec4 tc = texture2D(sTexture, vTextureCoord);\n" +
            "    float color = tc.r * 0.3 + tc.g * 0.59 + tc.b * 0.11;\n" +
            "    gl_FragColor = vec4(color, color, color, 1.0);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_EXT_FILT = FRAGMENT_HEADER +
            "#define KERNEL_SIZE " + KERNEL_SIZE + "\n" +
            "uniform float uKernel[KERNEL_SIZE];\n" +
            "uniform vec2 uTexOffset[KERNEL_SIZE];\n" +
            "uniform float uColorAdjust;\n" +
            "void main() {\n" +
            "    vec4 sum = vec4(0.0);\n" +
            "    for (int i = 0; i < KERNEL_SIZE; i++) {\n" +
            "        sum += texture2D(sTexture, vTextureCoord + uTexOffset[i]) * uKernel[i];\n" +
            "    }\n" +
            "    sum += uColorAdjust;\n" +
            "    gl_FragColor = vec4(sum.rgb, 1.0);\n" +
            "}\n";

    /**
     * Averages the neighbours that are close in colour to the centre (skin smoothing) and mixes
     * the result in by uLevel (0 keeps the image, 1 is fully smoothed).
     */
    private static final String FRAGMENT_SHADER_EXT_BEAUTY = FRAGMENT_HEADER +
            "#define KERNEL_SIZE " + KERNEL_SIZE + "\n" +
            "uniform vec2 uTexOffset[KERNEL_SIZE];\n" +
            "uniform float uLevel;\n" +
            "void main() {\n" +
            "    vec4 center = texture2D(sTexture, vTextureCoord);\n" +
            "    vec3 sum = vec3(0.0);\n" +
            "    float weights = 0.0;\n" +
            "    for (int i = 0; i < KERNEL_SIZE; i++) {\n" +
            "        vec3 c = texture2D(sTexture, vTextureCoord + uTexOffset[i] * 2.0).rgb;\n" +
            "        float w = 1.0 - clamp(distance(c, center.rgb) * 4.0, 0.0, 1.0);\n" +
            "        sum += c * w;\n" +
            "        weights += w;\n" +
            "    }\n" +
            "    vec3 smooth = weights > 0.0 ? sum / weights : center.rgb;\n" +
            "    gl_FragColor = vec4(mix(center.rgb, smooth, uLevel), 1.0);\n" +
            "}\n";

    private Kind kind;
    private int programHandle;
    private int positionLoc;
    private int textureCoordLoc;
    private int texMatrixLoc;
    private int kernelLoc = -1;
    private int texOffsetLoc = -1;
    private int colorAdjustLoc = -1;
    private int levelLoc = -1;

    private float[] kernel = new float[KERNEL_SIZE];
    private float[] texOffset;
    private float colorAdjust;
    private float level;

    public TextureSource(Kind kind) {
        this.kind = kind;
        String fragment;
        switch (kind) {
            case TEXTURE_EXT_BW:
                fragment = FRAGMENT_SHADER_EXT_BW;
                break;
            case TEXTURE_EXT_FILT:
                fragment = FRAGMENT_SHADER_EXT_FILT;
                break;
            case TEXTURE_EXT_BEAUTY:
                fragment = FRAGMENT_SHADER_EXT_BEAUTY;
                break;
            default:
                fragment = FRAGMENT_SHADER_EXT;
                break;
        }
        programHandle = GlUtils.createProgram(VERTEX_SHADER, fragment);
        if (programHandle == 0) {
            throw new RuntimeException("Unable to create program");
        }
        positionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition");
        textureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        texMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix");
        if (kind == Kind.TEXTURE_EXT_FILT) {
            kernelLoc = GLES20.glGetUniformLocation(programHandle, "uKernel");
            colorAdjustLoc = GLES20.glGetUniformLocation(programHandle, "uColorAdjust");
            // Identity kernel until setKernel is called.
            kernel[4] = 1f;
        }
        if (kind == Kind.TEXTURE_EXT_FILT || kind == Kind.TEXTURE_EXT_BEAUTY) {
            texOffsetLoc = GLES20.glGetUniformLocation(programHandle, "uTexOffset");
            setTexSize(256, 256);
        }
        if (kind == Kind.TEXTURE_EXT_BEAUTY) {
            levelLoc = GLES20.glGetUniformLocation(programHandle, "uLevel");
        }
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * Creates an external texture for a SurfaceTexture to write into.
     */
    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int texId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        GlUtils.checkGlError("createTexture");
        return texId;
    }

    /**
     * Sets the texture size, from which the kernel's neighbour offsets are computed.
     */
    public void setTexSize(int width, int height) {
        float rw = 1.0f / width;
        float rh = 1.0f / height;
        texOffset = new float[]{
                -rw, -rh, 0f, -rh, rw, -rh,
                -rw, 0f, 0f, 0f, rw, 0f,
                -rw, rh, 0f, rh, rw, rh
        };
    }

    public void setKernel(float[] values, float colorAdjust) {
        System.arraycopy(values, 0, kernel, 0, KERNEL_SIZE);
        this.colorAdjust = colorAdjust;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    void draw(FloatBuffer vertexBuffer, FloatBuffer texBuffer, int vertexCount, int textureId,
              float[] texMatrix) {
        GLES20.glUseProgram(programHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLoc);
        GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer);
        if (kernelLoc >= 0) {
            GLES20.glUniform1fv(kernelLoc, KERNEL_SIZE, kernel, 0);
            GLES20.glUniform1f(colorAdjustLoc, colorAdjust);
        }
        if (texOffsetLoc >= 0) {
            GLES20.glUniform2fv(texOffsetLoc, KERNEL_SIZE, texOffset, 0);
        }
        if (levelLoc >= 0) {
            GLES20.glUniform1f(levelLoc, level);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(textureCoordLoc);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        GLES20.glDeleteProgram(programHandle);
        programHandle = -1;
    }
}
