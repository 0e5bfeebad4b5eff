/*
 * Runs update requests one at a time on a worker thread. A caller hands in a request through
 * addUpdateRequest, and run wakes up, builds an Updater for the request's store and directories,
 * and asks the request's UpdateControl to confirm the computed size. It then downloads and reports
 * every stage to two StateListeners. Each notification goes first to the optional system listener
 * fixed at construction, then to the client listener taken from the current request. The request
 * field is the only hand-off between threads and stays set until processing ends, so another
 * request is refused until then.
 */
package ru.torteza.update.updater;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.update.updater.exceptions.ChangeStoreException;
import ru.torteza.update.updater.exceptions.UpdateException;

public class UpdateHandler implements Runnable {

    private UpdateRequest request;
    private Logger log;
    /**
     * Optional listener fixed for the handler's life; every notify method skips it when null.
     */
    private StateListener system;
    /**
     * Listener of the request being processed, set from that request before any notification; the
     * notify methods call it without a null check.
     */
    private StateListener client;

    public UpdateHandler(StateListener system) {
        this.system = system;
        log = Logger.getLogger("update");
        // With additivity off, the named update logger's output does not also reach parent
        // appenders.
        log.setAdditivity(false);
    }

    /**
     * Returns false for a null request or while one is still pending or running, because the field
     * is cleared only when processing ends; on acceptance it wakes the worker waiting in run.
     */
    public boolean addUpdateRequest(UpdateRequest updateRequest) {
        synchronized (this) {

            if (updateRequest == null || request != null) {
                return false;
            }
            request = updateRequest;
            notifyAll();
            return true;

        }
    }

    @Override
    public void run() {
        log.info("Start thread");
        // Loops until the thread is interrupted; an interrupt during wait lands in the
        // InterruptedException branch, which restores the flag so this test ends the loop.
        while (!Thread.currentThread().isInterrupted()) {
            try {

                synchronized (this) {
                    while (request == null) {
                        // Re-checks the field after each wakeup, since wait can return without a
                        // notify.
                        this.wait();
                    }
                }
                // Новый запрос 
                client = request.getStateListener();

                log.info("Get update request, url: " + request.getUpdateStore().getUrl());
                Updater updater = new Updater(request.getUpdateStore(), request.getAppDir(),
                        request.getUpdateDir());

                // The lock is cleared only on the successful path below; the error branches leave
                // it set.
                UpdateLocks.getInstance().setSoftwareLocked(true);
                try {

                    boolean success = false;
                    // Makes at most two passes, and only a ChangeStoreException leads to a second
                    // one. Updater throws it when list.xml changes on the server mid-download. The
                    // same Updater is reused, so getUpdateSize reads the list again.
                    for (int i = 0; i < 2; i++) {

                        try {

                            notifyStart();
                            UpdateSize updateSize = updater.getUpdateSize();
                            if (updateSize == null) {
                                // Новых файлов нет             
                                log.info("Nothing todo");
                                notifySkip();
                            } else if (request.getUpdateControl().confirmUpdate(updateSize.getSize())) {
                                // Получено разрешение 
                                log.info("Update confirmed");

                                notifyConfirm(updateSize);

                                // Получить список и обновиться

                                long start = System.currentTimeMillis();
                                updater.process(updateSize.getFiles(),
                                        new LocalProgressListener(client), request.getUpdateControl());

                                long duration = System.currentTimeMillis() - start;
                                if (duration > 0) {
                                    log.info("Download time: " + String.format("%.2f", duration * 1.0 / 1000)
                                            + " s");
                                    // Size is in bytes and duration in milliseconds, so 2,048,000
                                    // bytes over 4000 ms gives 2048000 / 1024 * 1000 / 4000 = 500
                                    // kBps; the duration > 0 check avoids dividing by zero.
                                    log.info("Average speed: "
                                            + String.format("%.2f", updateSize.getSize() * 1.0 / 1024 * 1000 / duration)
                                            + " kBps");
                                }

                                notifySuccess(new UpdateMetric(updateSize.getSize(), updateSize.getCount(),
                                        duration));

                            } else {
                                // Отказано в разрешении на обновление 
                                log.info("Update not confirmed");
                                notifyCancel();
                            }

                            // Skip, cancel and success all count as a finished pass.
                            success = true;

                        } catch (ChangeStoreException ex) {
                            log.info("Needs to restart process", ex);
                        }

                        if (success) {
                            break;
                        }

                    }

                    if (!success) {
                        // Reached only when both passes ended with ChangeStoreException.
                        throw new UpdateException(true, "Volative store");
                    }

                    log.info("Update successfully finished");
                    UpdateLocks.getInstance().setSoftwareLocked(false);

                } catch (UpdateException ex) {
                    // Была ошибка при обновлении                                    
                    log.error("An error occurred when updating: ", ex);
                    if (ex.isGlobalError()) {
                        notifyGlobalError(ex);
                    } else {
                        // Есть локальная ошибка

                        notifyLocalError(ex, null);
                    }
                } catch (IOException ex) {
                    log.error("An error occurred when updating: ", ex);
                    notifyLocalError(ex, null);
                }

                // Clearing the request lets addUpdateRequest accept the next one.
                request = null;
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException ex) {
                // Unchecked failures, such as a null argument rejected by the Updater constructor,
                // are reported as local errors so the loop keeps running.
                log.error("An error occurred when updating: ", ex);
                notifyLocalError(ex, null);
                request = null;
            }

        }
        log.info("Stop thread");
    }

    private void notifyStart() {
        if (system != null) {
            system.onStart();
        }
        client.onStart();
    }

    private void notifySkip() {
        if (system != null) {
            system.onSkip();
        }
        client.onSkip();
    }

    private void notifyCancel() {
        if (system != null) {
            system.onCancel();
        }
        client.onCancel();
    }

    private void notifySuccess(UpdateMetric um) {
        if (system != null) {
            system.onSuccess(um);
        }
        client.onSuccess(um);
    }

    private void notifyConfirm(UpdateSize size) {
        if (system != null) {
            system.onConfirm(size);
        }
        client.onConfirm(size);
    }

    private void notifyGlobalError(Exception ex) {
        if (system != null) {
            system.onGlobalError(ex);
        }
        client.onGlobalError(ex);
    }

    private void notifyLocalError(Exception ex, UpdateMetric metric) {
        if (system != null) {
            system.onLocalError(ex, metric);
        }
        client.onLocalError(ex, metric);
    }

    /**
     * Forwards download progress only to the client listener, unlike the notify methods, which
     * also reach the system listener.
     */
    private class LocalProgressListener implements ProgressListener {

        private StateListener stateListener;

        public LocalProgressListener(StateListener stateListener) {
            this.stateListener = stateListener;
        }

        @Override
        public void onProgress(String title, int total, int progress) {
            stateListener.onProgress(title, total, progress);
        }
    }

}
