/*
 * Lets a view bind one model item with its position and extra.
 */
package ir.co.quaberex.dastine.model;

public interface GenericAdapterView<Model> {
    void onBind(Model model, int pos, Object extra);
}
