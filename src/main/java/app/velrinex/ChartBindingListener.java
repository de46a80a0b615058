/*
 * Selection listener for a ChartLineView that keeps a reference to the ChartLineBinder which
 * created it.
 */
package app.velrinex;

import com.draronex.appcore.widgetview.ChartLineView;

public final class ChartBindingListener implements ChartLineView.SelectionListener {
    public final ChartLineBinder binder;

    public ChartBindingListener(ChartLineBinder binder) {
        this.binder = binder;
    }
}
