/*
 * Keeps two update-lock flags, software and bdpn, in one eagerly created shared instance. Every
 * accessor synchronizes on that instance, and each setter logs both flags after changing one.
 */
package ru.torteza.update.updater;

import org.apache.log4j.Logger;

public class UpdateLocks {

    private static final UpdateLocks instance = new UpdateLocks();

    private boolean softwareLocked = false;
    private boolean bdpnLocked = false;
    private final Logger log = Logger.getLogger("update");

    public static UpdateLocks getInstance() {
        return instance;
    }

    public synchronized boolean isSoftwareLocked() {
        return softwareLocked;
    }

    public synchronized boolean isBdpnLocked() {
        return bdpnLocked;
    }

    public synchronized void setSoftwareLocked(boolean softwareLocked) {
        this.softwareLocked = softwareLocked;
        logChanges();
    }

    public synchronized void setBdpnLocked(boolean bdpnLocked) {
        this.bdpnLocked = bdpnLocked;
        logChanges();
    }

    /**
     * Runs only from the synchronized setters, so both flags are read under the same monitor and
     * logged as a matching pair. It logs even when a setter stores an unchanged value.
     */
    private void logChanges() {
        log.info("Изменилось состояние блокировок:");
        log.info("   Обновление заблокировано обновлением софта: " + softwareLocked);
        log.info("   Обновление заблокировано обновлением БДПН : " + bdpnLocked);
    }
}
