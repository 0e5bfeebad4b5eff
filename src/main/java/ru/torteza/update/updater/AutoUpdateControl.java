/*
 * Answers every update question automatically. Updates and restarts are always approved, and
 * retries are allowed until the error count reaches the configured limit.
 */
package ru.torteza.update.updater;

public class AutoUpdateControl implements UpdateControl {
    
    private int retryCount;
    
    public AutoUpdateControl(int retryCount) {
    	if (retryCount < 1 || retryCount > 10)
    		throw new IllegalArgumentException("Retry count must be in range 1..10");
    	
        this.retryCount = retryCount;
    }

    @Override
    public boolean confirmUpdate(int size) {
        return true;
    }

    @Override
    public boolean confirmRetry(int errorCount, Exception ex) {
        // With retryCount 3, an errorCount of 2 gives true and an errorCount of 3 gives false.
        return errorCount < retryCount;
    }

    @Override
    public boolean confirmRestart() {
        return true;
    }
}
