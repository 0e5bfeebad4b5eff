/*
 * Forwards one item's progress to a parent listener, offset by the progress already reached before
 * this item started.
 */
package ru.torteza.update.updater;

public class ItemProgressListener implements ProgressListener {

    private ProgressListener parentListener;
    private int parentTotal;
    private int parentProgress;

    public ItemProgressListener(ProgressListener parentListener, int parentTotal, int parentProgress) {
        this.parentListener = parentListener;
        this.parentTotal = parentTotal;
        this.parentProgress = parentProgress;
    }

    public void onProgress(String title, int total, int progress) {
        // The item's own total is ignored. With parentTotal 100 and parentProgress 40, a progress
        // of 5 reaches the parent as (title, 100, 45).
        parentListener.onProgress(title, parentTotal, parentProgress + progress);
    }
}
