/*
 * Runs a demo updater: one thread runs an UpdateHandler, and a second thread builds a new update
 * request every ten seconds and offers it to that same handler. Each request reads its target
 * directory and store URL from system properties on every pass, so changed values apply from the
 * next cycle. Update events come back through a listener that only prints them.
 */
package cyvotra;

import java.io.File;

import ru.torteza.update.updater.AutoUpdateControl;
import ru.torteza.update.updater.HttpUpdateStore;
import ru.torteza.update.updater.StateListener;
import ru.torteza.update.updater.UpdateHandler;
import ru.torteza.update.updater.UpdateMetric;
import ru.torteza.update.updater.UpdateRequest;
import ru.torteza.update.updater.UpdateSize;

public class CyvoTra {

    public static void main(String[] args) {

        UpdateHandler handler = new UpdateHandler(null);
        Thread th = new Thread(handler, "UpdateThread");
        th.start();

        // The requester shares the handler instance already running on the first thread, so its
        // requests go to that running handler.
        UpdateRequester updateRequester = new UpdateRequester(handler);
        th = new Thread(updateRequester, "UpdateThread");
        th.start();

    }

    private static class UpdateRequester implements Runnable {

        private UpdateHandler handler;

        public UpdateRequester(UpdateHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // The loop ends only when the interrupt flag is set; an interrupt that arrives during
            // the sleep is restored below so that this check sees it.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // The properties are read on each pass, and a default is used when a property
                    // is unset.
                    String dir = System.getProperty("update.dir", "d:/updtest");
                    HttpUpdateStore httpUpdateStore = new HttpUpdateStore(System.getProperty("update.url", "https://demo.updates.example:8443/update/v4/linux/"), "login", "password", 1, null);
                    UpdateRequest ur = new UpdateRequest(
                            httpUpdateStore,
                            new AutoUpdateControl(3),
                            new File(dir),
                            new File(dir, "update"),
                            new LocalStateListener());

                    System.out.println(">>>>Add request");
                    // A false return is reported as an update already running.
                    if(handler.addUpdateRequest(ur)){
                        System.out.println(">>>>request added");
                    }else {
                        System.out.println(">>>>update alredy run");
                    }

                } catch (Exception ex) {
                    // Any failure while building or adding the request is printed, and the loop
                    // goes on to retry after the sleep.
                    ex.printStackTrace();
                }

                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ex) {
                    // Catching InterruptedException clears the flag, so it is set again here to
                    // end the loop.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Each callback only prints a fixed message, and the exception arguments are ignored.
     */
    private static class LocalStateListener implements StateListener {

        @Override
        public void onStart() {
            System.out.println("Start update");
        }

        @Override
        public void onLocalError(Exception ex, UpdateMetric updateMetric) {
            System.out.println("Local error");
        }

        @Override
        public void onGlobalError(Exception ex) {
            System.out.println("Global error");
        }

        @Override
        public void onSkip() {
            System.out.println("Skip update");
        }

        @Override
        public void onSuccess(UpdateMetric updateMetric) {
            System.out.println("Success " + updateMetric);
        }

        @Override
        public void onCancel() {
            System.out.println("Cancel");
        }

        @Override
        public void onConfirm(UpdateSize updateSize) {
            System.out.println("Update confirm: " + updateSize);
        }

        @Override
        public void onProgress(String fileName, int total, int progress) {
                // This prints the file name, then the total, then the progress, as the listener
                // receives them.
                System.out.println(fileName + "->" + total + "," + progress);
        }

    }

}
