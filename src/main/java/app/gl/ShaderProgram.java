/*
 * Renders a bound 2D texture onto a full-screen quad with OpenGL ES 2.0. create() compiles and
 * links the two shaders, uploads the quad vertices and pre-caches the attribute and uniform
 * locations. draw() then binds that state, runs the onPreDraw hook and draws. release() deletes
 * every GL object and clears the location cache. All calls need a current GL context.
 */
package app.gl;

import android.opengl.GLES20;

import java.util.HashMap;

import app.graphics.FrameBuffer;
import app.graphics.GlUtil;

public class ShaderProgram {

    /**
     * Four vertices of five floats each, so 20 bytes per vertex. In strip order (top-left,
     * top-right, bottom-left, bottom-right) they form two triangles that cover clip space, with
     * V=1 at the top.
     */
    private static final float[] VERTEX_DATA = new float[] {
            // X, Y, Z, U, V
            -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 1.0f,
            -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 0.0f
    };

    protected String programName = "default";
    private final String vertexShaderSource;
    private String fragmentShaderSource;

    private int programId;
    private int vertexShaderId;
    private int fragmentShaderId;
    private int vertexBufferId;
    /**
     * Maps each name to its location for the current programId only.
     */
    private final HashMap attribLocations = new HashMap();

    public ShaderProgram() {
        this("attribute highp vec4 aPosition;\nattribute highp vec4 aTextureCoord;\nvarying highp vec2 vTextureCoord;\nvoid main() {\ngl_Position = aPosition;\nvTextureCoord = aTextureCoord.xy;\n}\n",
                "precision mediump float;\nvarying highp vec2 vTextureCoord;\nuniform lowp sampler2D sTexture;\nvoid main() {\ngl_FragColor = texture2D(sTexture, vTextureCoord);\n}\n");
    }

    public ShaderProgram(String vertexShaderSource, String fragmentShaderSource) {
        this.vertexShaderSource = vertexShaderSource;
        this.fragmentShaderSource = fragmentShaderSource;
    }

    // Looks up an attribute location, falling back to a uniform, and caches the result.
    protected final int getLocation(String name) {
        Integer location = (Integer) attribLocations.get(name);
        if (location != null) {
            return location.intValue();
        }
        // glGetAttribLocation returns -1 for a name that is not an active attribute. For example,
        // the uniform sTexture gets -1 here and is then found by the uniform lookup.
        int location2 = GLES20.glGetAttribLocation(programId, name);
        if (location2 == -1) {
            location2 = GLES20.glGetUniformLocation(programId, name);
        }
        if (location2 == -1) {
            throw new IllegalStateException("Could not get attrib or uniform location for " + name);
        }
        attribLocations.put(name, Integer.valueOf(location2));
        return location2;
    }
    public void onSizeChanged(int i, int i2) {
    }

    protected final int getVertexBuffer() {
        return vertexBufferId;
    }

    protected void onPreDraw() {
    }

    public void draw(int textureId, FrameBuffer frameBuffer) {
        useProgram();
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        GLES20.glEnableVertexAttribArray(getLocation("aPosition"));
        // Position uses 3 floats at byte offset 0 within the 20-byte stride.
        GLES20.glVertexAttribPointer(getLocation("aPosition"), 3, GLES20.GL_FLOAT, false, 20, 0);
        GLES20.glEnableVertexAttribArray(getLocation("aTextureCoord"));
        // Texture coordinates use 2 floats starting 12 bytes in, after the three position floats.
        GLES20.glVertexAttribPointer(getLocation("aTextureCoord"), 2, GLES20.GL_FLOAT, false, 20, 12);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Points the sampler at unit 0 to match GL_TEXTURE0 above.
        GLES20.glUniform1i(getLocation("sTexture"), 0);
        // Runs with the program, buffer and texture already bound, so subclasses can set extra
        // uniforms here.
        onPreDraw();
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(getLocation("aPosition"));
        GLES20.glDisableVertexAttribArray(getLocation("aTextureCoord"));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }


    public void create() {
        // Deletes any earlier objects so a repeated create does not leak them. On the first call
        // all ids are 0, and GL ignores deleting 0.
        release();
        vertexShaderId = GlUtil.compileShader(vertexShaderSource, GLES20.GL_VERTEX_SHADER);
        fragmentShaderId = GlUtil.compileShader(fragmentShaderSource, GLES20.GL_FRAGMENT_SHADER);
        programId = GlUtil.linkProgram(vertexShaderId, fragmentShaderId);
        vertexBufferId = GlUtil.createBufferFromArray(VERTEX_DATA);
        // Looking the names up now makes a missing name throw during create instead of during
        // draw.
        getLocation("aPosition");
        getLocation("aTextureCoord");
        getLocation("sTexture");
    }

    protected final void useProgram() {
        GLES20.glUseProgram(programId);
    }

    public void release() {
        GLES20.glDeleteProgram(programId);
        programId = 0;
        GLES20.glDeleteShader(vertexShaderId);
        vertexShaderId = 0;
        GLES20.glDeleteShader(fragmentShaderId);
        fragmentShaderId = 0;
        GLES20.glDeleteBuffers(1, new int[] { vertexBufferId }, 0);
        vertexBufferId = 0;
        // Cached locations belong to the deleted program, so the cache must be cleared.
        attribLocations.clear();
    }

}
