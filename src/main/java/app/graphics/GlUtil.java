/*
 * Static helpers for GLES 2.0 setup: they copy float arrays into direct buffers and vertex buffer
 * objects, compile and link shaders, and set texture filtering and wrapping. Every GL call needs a
 * current context on the calling thread.
 */
package app.graphics;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public abstract class GlUtil {
    public static int createBuffer(FloatBuffer data) {
        int[] buffers = new int[1];
        GLES20.glGenBuffers(buffers.length, buffers, 0);
        uploadBufferData(buffers[0], data);
        return buffers[0];
    }

    public static int createBufferFromArray(float[] data) {
        return createBuffer(toFloatBuffer(data));
    }

    public static void uploadBufferData(int buffer, FloatBuffer data) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        // The size comes from capacity, not remaining, so the whole buffer is uploaded in bytes: 6
        // floats give 24. The array-buffer binding is reset to 0 afterwards.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.capacity() * 4, data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public static int compileShader(String src, int type) {
        int[] result = new int[1];
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, src);
        GLES20.glCompileShader(shader);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, result, 0);
        // A failed compile returns 0 instead of throwing, so callers must check the result.
        if(result[0] == GLES20.GL_FALSE) {
            new StringBuilder().append("Compilation\n").append(GLES20.glGetShaderInfoLog(shader));
            return 0;
        }
        return shader;
    }

    public static int linkProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        if(program == 0) {
            throw new RuntimeException("Could not create program");
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] result = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, result, 0);
        // On link failure the program is deleted before throwing; the attached shaders are left to
        // the caller.
        if(result[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program");
        }
        return program;
    }

    public static FloatBuffer toFloatBuffer(float[] data) {
        // GL reads direct, native-order memory. The position is reset to 0 after put so the data
        // is read from the start.
        FloatBuffer buf = ByteBuffer.allocateDirect(data.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buf.put(data).position(0);
        return buf;
    }

    public static void setTextureParameters(int target, int magFilter, int minFilter) {
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }
}
