/*
 * Callbacks for each stage of an update run: start, skip, size confirmation, progress, success,
 * cancellation, and local or global errors.
 */
package ru.torteza.update.updater;

public interface StateListener {
    
    public void onStart();
    
    public void onSkip();
    
    public void onConfirm(UpdateSize size);
    
    public void onProgress(String title, int total, int progress);
    
    public void onSuccess(UpdateMetric metric);
    
    public void onCancel();
    
    public void onLocalError(Exception ex, UpdateMetric metric);
    
    public void onGlobalError(Exception ex);

}
