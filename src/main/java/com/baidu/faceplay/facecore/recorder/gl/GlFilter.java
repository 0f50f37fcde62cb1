package com.baidu.faceplay.facecore.recorder.gl;

import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a {@link TextureSource} program, which
 * {@link GlUtils} can swap to change the filter.
 */
public class GlFilter {
    private static final float[] FULL_RECTANGLE_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    private static final float[] FULL_RECTANGLE_TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    };

    private final FloatBuffer vertexBuffer = GlUtils.createFloatBuffer(FULL_RECTANGLE_COORDS);
    private final FloatBuffer texBuffer = GlUtils.createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);
    private TextureSource program;

    public GlFilter(TextureSource program) {
        this.program = program;
    }

    public TextureSource getProgram() {
        return program;
    }

    /**
     * Releases the current program and draws with the new one from now on.
     */
    public void changeProgram(TextureSource program) {
        this.program.release();
        this.program = program;
    }

    public int createTexture() {
        return program.createTexture();
    }

    /**
     * @param texMatrix the SurfaceTexture's transform matrix
     */
    public void drawFrame(int textureId, float[] texMatrix) {
        program.draw(vertexBuffer, texBuffer, FULL_RECTANGLE_COORDS.length / 2, textureId,
                texMatrix);
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
    }
}
