/*
 * Context factory that always requests OpenGL ES 2.0 contexts.
 */
package app.graphics;

public class Gles2ContextFactory extends ContextFactory {
    public Gles2ContextFactory() {
        super(2);
    }
}
