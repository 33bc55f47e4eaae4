/*
 * Owns one offscreen render target: an RGBA texture as the color attachment plus a 16-bit depth
 * renderbuffer. allocate sizes it and release frees it. allocate needs a current GL context and
 * must run before bind or getTextureId give useful results. It replaces any previous objects and,
 * on success, restores the framebuffer, renderbuffer and texture bindings that were current before
 * the call.
 */
package app.graphics;

import android.opengl.GLES20;

public class FrameBuffer {
    private int framebufferId;
    private int renderbufferId;
    private int textureId;
    private int width;
    private int height;

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getWidth() {
        return width;
    }

    public void allocate(int width, int height) {
        int[] data = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, data, 0);
        // Both limits are checked before anything is freed, so a size that is too large throws
        // with the old objects still intact.
        if(width > data[0] || height > data[0]) {
            throw new IllegalArgumentException("GL_MAX_TEXTURE_SIZE " + data[0]);
        }
        GLES20.glGetIntegerv(GLES20.GL_MAX_RENDERBUFFER_SIZE, data, 0);
        if(width > data[0] || height > data[0]) {
            throw new IllegalArgumentException("GL_MAX_RENDERBUFFER_SIZE " + data[0]);
        }
        // The current bindings are saved here and restored at the end, because generating and
        // attaching below rebinds all three targets.
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, data, 0);
        int framebuffer = data[0];
        GLES20.glGetIntegerv(GLES20.GL_RENDERBUFFER_BINDING, data, 0);
        int renderbuffer = data[0];
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, data, 0);
        int texture = data[0];

        // On the first call every id is 0, and the glDelete calls ignore the name 0.
        release();

        try {
            this.width = width;
            this.height = height;
            GLES20.glGenFramebuffers(1, data, 0);
            framebufferId = data[0];
            bind();
            GLES20.glGenRenderbuffers(1, data, 0);
            renderbufferId = data[0];
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferId);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbufferId);
            GLES20.glGenTextures(1, data, 0);
            textureId = data[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // Minifying with GL_NEAREST needs no mipmaps, and edges are clamped, so ES 2.0 can
            // sample a texture of any window size, including non-power-of-two sizes.
            GlUtil.setTextureParameters(GLES20.GL_TEXTURE_2D, GLES20.GL_LINEAR, GLES20.GL_NEAREST);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if(status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                throw new RuntimeException("Failed to initialize framebuffer object " + status);
            }
        } catch (RuntimeException e) {
            release();
            throw e;
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    }

    public void release() {
        int[] data = new int[1];
        data[0] = textureId;
        GLES20.glDeleteTextures(1, data, 0);
        textureId = 0;
        data[0] = renderbufferId;
        GLES20.glDeleteRenderbuffers(1, data, 0);
        renderbufferId = 0;
        data[0] = framebufferId;
        GLES20.glDeleteFramebuffers(1, data, 0);
        framebufferId = 0;
    }
}
