/*
 * Chooses an ES 2.0 RGB888 config without alpha, with depth optional.
 */
package app.graphics;

public class RgbConfigChooser extends ConfigChooser {

    public RgbConfigChooser(boolean useDepth) {
        super(useDepth, 2);
    }
}
