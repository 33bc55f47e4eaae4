/*
 * Renders each frame in two passes: a subclass draws into an offscreen FrameBuffer, then a
 * ShaderProgram draws that buffer's color texture to the screen. GLSurfaceView drives the three
 * final callbacks in this order: onSurfaceCreated builds the buffer and program, onSurfaceChanged
 * sizes them, and onDrawFrame draws. The subclass hooks run inside these callbacks on the GL
 * thread.
 */
package app.graphics;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.gl.ShaderProgram;

public abstract class BaseRenderer implements GLSurfaceView.Renderer {
    private final Queue pendingTasks;
    private FrameBuffer frameBuffer;
    private ShaderProgram postProcessor;

    @Override
    protected void finalize() {
    }

    protected BaseRenderer() {
        pendingTasks = new LinkedList();
    }

    @Override
    public final void onDrawFrame(GL10 p1) {
        // The queue is drained under its own lock, so each queued Runnable runs on the GL thread
        // before this frame's drawing.
        synchronized (pendingTasks) {
            while(!pendingTasks.isEmpty()) {
                ((Runnable)pendingTasks.poll()).run();
            }
        }

        frameBuffer.bind();
        drawScene(frameBuffer);
        // Binding 0 returns to the window surface, so the post-process pass draws on screen after
        // it is cleared.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        postProcessor.draw(frameBuffer.getTextureId(), null);
    }

    @Override
    public final void onSurfaceChanged(GL10 p1, int width, int height) {
        frameBuffer.allocate(width, height);
        postProcessor.onSizeChanged(width, height);
        onResize(width, height);
        GLES20.glViewport(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
    }

    @Override
    public final void onSurfaceCreated(GL10 p1, EGLConfig config) {
        frameBuffer = new FrameBuffer();
        postProcessor = new ShaderProgram();
        postProcessor.create();
        initScene(config);
    }

    public abstract void drawScene(FrameBuffer frameBuffer);
    public abstract void initScene(EGLConfig config);
    public abstract void onResize(int width, int height);
}
