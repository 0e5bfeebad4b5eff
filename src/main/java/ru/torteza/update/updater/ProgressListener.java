/*
 * A callback that receives a titled progress update given as a count out of a total.
 */
package ru.torteza.update.updater;

public interface ProgressListener {
    public void onProgress(String title, int total, int progress);
}
