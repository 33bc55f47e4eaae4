/*
 * Callback interface whose single method hands over a DateModel.
 */
package app.model;

public interface DateModelListener {

    void onDateReady(DateModel dto);
}
