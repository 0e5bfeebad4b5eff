/*
 * Brings an update directory in line with a file list held by an UpdateStore. getUpdateSize checks
 * both directories and downloads list.xml again when its CRC differs from the server's. It then
 * parses the list and collects the entries whose local copy has a different CRC-32, looking in the
 * update directory first and in the application directory when there is no copy there. process
 * re-reads the list, keeps only the names the caller confirmed, and downloads each into the update
 * directory with CRC checks and retries. process compares against the listInfo recorded by
 * getUpdateSize to detect a list that changed mid-download.
 */
package ru.torteza.update.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import ru.torteza.update.updater.exceptions.ChangeStoreException;
import ru.torteza.update.updater.exceptions.CorruptedFileException;
import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

class Updater {

    private UpdateStore us;
    private File appDir;
    private File updateDir;
    private Logger log;
    /**
     * Server-side description of list.xml (CRC, size, mtime) last fetched from the store; set by
     * isNeedListUpdate or downloadList and read in process.
     */
    private ListInfo listInfo;

    public Updater(UpdateStore us, File appDir, File updateDir) {

        if (us == null) {
            throw new NullPointerException("UpdateStore");
        }

        if (appDir == null) {
            throw new NullPointerException("AppDir");
        }

        if (updateDir == null) {
            throw new NullPointerException("UpdateDir");
        }

        this.us = us;
        this.appDir = appDir;
        this.updateDir = updateDir;
        this.log = Logger.getLogger("update");
    }

    public UpdateSize getUpdateSize()
            throws IOException, RemoteFileNotFoundException,
            InvalidStoreException, CorruptedFileException {

        checkEnviroment();

        if (isNeedListUpdate()) {
            log.info("Needs to update list.xml");
            downloadList();
        } else {
            log.info("Update list.xml is not needed");
        }

        // Получить сисок
        List<UpdateItem> items = getRequireUpdate(getItemsList());

        // Null, not an empty UpdateSize, signals that nothing needs downloading.
        if (items.size() <= 0) {
            return null;
        }

        // Sizes are summed as ints: items of 100 and 250 bytes give UpdateSize(350, 2, [both
        // names]).
        int size = 0;
        List<String> files = new LinkedList<>();
        for (UpdateItem ui : items) {
            size += ui.getSize();
            files.add(ui.getFilename());
        }

        return new UpdateSize(size, items.size(), files);
    }

    public void process(List<String> files, ProgressListener listener, UpdateControl updateControl)
            throws CorruptedFileException, IOException, RemoteFileNotFoundException,
            InvalidStoreException, ChangeStoreException {

        if (updateControl == null) {
            throw new NullPointerException("UpdateControl");
        }

        checkEnviroment();

        log.info("Start download");

        // The list is read again from disk and filtered to the confirmed names, so a confirmed
        // name absent from the current list.xml is silently dropped.
        List<UpdateItem> items = getRequireUpdate(getItemsList(), files);
        if (items.size() <= 0) {
            log.info("Nothing todo");
        } else {
            log.debug("Required items: " + items);
            int size = 0;
            for (int i = 0; i < items.size(); i++) {
                size += items.get(i).getSize();
            }
            int downloaded = 0;
            String canonicalPath = updateDir.getCanonicalPath();

            for (int i = 0; i < items.size(); i++) {

                UpdateItem ui = items.get(i);

                // Обрабатываем элемент

                listener.onProgress(ui.getFilename(), size, downloaded);

                // Получаем файл
                File dest = new File(updateDir, ui.getFilename());
                // Path.startsWith compares whole name elements. A listed name such as ../x.jar
                // that resolves outside the update directory is rejected, and so is a sibling
                // folder whose name merely begins with the same text.
                if (!dest.getCanonicalFile().toPath().startsWith(canonicalPath)) {
                    throw new CorruptedFileException("File " + ui.getFilename() + " is outside the update folder");
                }

                File destDir = dest.getParentFile();
                if (!destDir.exists()) {
                    destDir.mkdirs();
                }

                log.info("Start " + String.format("%2d", i + 1) + "/" + items.size() + " " + ui + "->" + dest);

                boolean success = false;

                // Up to 16 passes, z from 0 to 15. A pass that ends in IOException is followed by
                // another only if z < 15 and updateControl.confirmRetry agrees; otherwise the
                // exception is rethrown.
                for (int z = 0; z <= 15 && !success; z++) {
                    try {

                        // Within one pass the file is downloaded at most twice. On a CRC mismatch,
                        // a changed server list.xml aborts with ChangeStoreException; otherwise
                        // the file is deleted and fetched once more before failing with
                        // CorruptedFileException.
                        for (int j = 0; j < 2; j++) {

                            us.download(ui, dest, new ItemProgressListener(listener, size, downloaded), "" + (i + 1) + "/" + items.size());

                            if (ui.getCrc() == calculateChecksum(dest)) {
                                // ок
                                break;
                            }

                            log.info("Crc is corrupted, check list.xml changes");
                            ListInfo curr = us.getListInfo();
                            // Compared with the listInfo recorded earlier; any difference means
                            // the CRC in this item may no longer match the server's list.
                            if (!curr.equals(listInfo)) {
                                throw new ChangeStoreException("list.xml was changed on server. Needs to restart the update process");
                            }

                            if (j == 0) {
                                // повторить
                                dest.delete();
                            } else {
                                throw new CorruptedFileException("Crc " + dest.getAbsolutePath() + " is not correct");
                            }
                        }

                        log.info("Downloaded!");
                        success = true;

                    } catch (IOException ex) {

                        log.error(ex, ex);

                        if (z < 15 && updateControl.confirmRetry(z, ex)) {
                            // повторить попытку
                            log.error("Sleep 10 seconds");
                            try {
                                // The wait grows with the pass number: 0 s after the first
                                // failure, 5 s after the second, up to 70 s when z is 14.
                                Thread.sleep(z * 5 * 1000);
                            } catch (InterruptedException interruptedEx) {
                                // Restores the interrupt flag and ends the download with an
                                // IOException wrapping the original failure.
                                Thread.currentThread().interrupt();
                                throw new IOException(ex);
                            }
                        } else {
                            throw ex;
                        }
                    } finally {
                        // Runs after every pass, whether it succeeded or threw, so the file keeps
                        // the listed mtime.
                        dest.setLastModified(ui.getMtime());
                    }
                }
                // Progress is counted in listed sizes, not bytes actually written, so after the
                // last item downloaded equals size.
                downloaded += ui.getSize();
                listener.onProgress(ui.getFilename(), size, downloaded);
            }

        }

    }

    /**
     *
     * @param avaliable базовая модель файлов, которая проверяется на сегодняшний день
     * @return список файлов, которые нужно скачать
     */
    public List<UpdateItem> getRequireUpdate(List<UpdateItem> avaliable) {

        if (avaliable == null) {
            throw new NullPointerException("List<UpdateItem>");
        }

        log.info("Check files crc");

        List<UpdateItem> result = new LinkedList<>();
        // An item is required when the update directory holds a copy with a different or
        // unreadable CRC. With no copy there, it is required when the application directory copy
        // is missing, unreadable or different. For example, an application file with the listed
        // CRC and no update copy is skipped.
        for (UpdateItem ui : avaliable) {

            File updFile = new File(updateDir, ui.getFilename());

            // Получаем CRC
            if (updFile.exists()) {

                Long updfCrc = calculateChecksum(updFile);

                if (updfCrc == null || ui.getCrc() != updfCrc) {
                    result.add(ui);
                }

            } else {

                // файла нет в каталоге с обновлением, проверяется каталог с основным приложением
                File mainFile = new File(appDir, ui.getFilename());
                Long mainfCrc = calculateChecksum(mainFile);

                if (!(mainFile.exists() && mainfCrc != null && ui.getCrc() == mainfCrc)) {
                    result.add(ui);
                }
            }
        }

        log.info("Check comlete");
        return result;
    }

    public List<UpdateItem> getRequireUpdate(List<UpdateItem> avaliable, List<String> required) {

        if (avaliable == null) {
            throw new NullPointerException("List<UpdateItem>");
        }

        List<UpdateItem> result = new LinkedList<>();

        for (UpdateItem ui : avaliable) {
            // Matching is by exact filename with a linear List.contains per item, and the order of
            // avaliable is kept.
            if (required.contains(ui.getFilename())) {
                result.add(ui);
            }
        }

        return result;
    }

    private List<UpdateItem> getItemsList() throws CorruptedFileException {

        List<UpdateItem> result = new LinkedList<>();

        SAXReader reader = new SAXReader();
        // list.xml приходит с сервера: внешние сущности не загружаются
        try {
            // Disables external entities and external DTD loading so the parser reads only
            // list.xml itself; if the parser rejects a feature, parsing goes ahead after a
            // warning.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException ex) {
            log.warn("Can't disable external entities", ex);
        }
        try {

            Document document = reader.read(new File(updateDir, "list.xml"));

            Element root = document.getRootElement();

            List<Element> list = root.elements();

            // Each child element of the root is one entry. A missing or non-numeric attribute
            // makes parseLong or parseInt throw NumberFormatException, which is not turned into
            // CorruptedFileException here.
            for (Iterator<Element> i = list.iterator(); i.hasNext();) {
                Element element = i.next();
                String fileName = element.attributeValue("name");
                long crc = Long.parseLong(element.attributeValue("crc"));
                int size = Integer.parseInt(element.attributeValue("size"));
                long mtime = Long.parseLong(element.attributeValue("mtime"));

                result.add(new UpdateItem(fileName, crc, size, mtime));
            }
        } catch (DocumentException ex) {
            throw new CorruptedFileException(ex);
        }

        return result;
    }

    private void downloadList() throws IOException,
            RemoteFileNotFoundException, InvalidStoreException, CorruptedFileException {

        log.info("Download update items list");

        // Reuses the listInfo set by isNeedListUpdate when present, saving one request to the
        // store.
        if (listInfo == null) {
            log.info("Get list info");
            listInfo = us.getListInfo();
        }

        File list = new File(updateDir, "list.xml");

        long localCrc = 0;

        // Делаем две попытки
        for (int i = 0; i < 2; i++) {

            log.info("attempt " + (i + 1));

            // Скачиваем файл
            UpdateItem ui = new UpdateItem("list.xml",
                    listInfo.getCrc(), listInfo.getSize(), listInfo.getMtime());

            try {
                us.download(ui, list, null, null);
            } finally {
                // Applied even when the download throws.
                list.setLastModified(ui.getMtime());
            }

            // Расчитываем локальную CRC
            log.info("Downloaded");
            localCrc = calculateChecksum(list);

            log.info("Local crc=" + localCrc + ", remote crc=" + listInfo.getCrc());

            if (localCrc != listInfo.getCrc()) {
                log.info("Try to refresh remote crc");
                listInfo = us.getListInfo();
                log.info("Success, remote crc=" + listInfo.getCrc());
            }

            if (localCrc == listInfo.getCrc()) {
                // успешно скачали
                return;
            }

            log.info("Crc not correct, try one more");
            list.delete();
        }

        throw new CorruptedFileException("Crc list.xm is not correct, local crc="
                + localCrc + ", remote crc=" + listInfo.getCrc());
    }

    private void checkEnviroment() throws InvalidStoreException {

        // Проверить наличие каталога приложения
        if (!appDir.exists()) {
            throw new InvalidStoreException("Application dir not exist");
        }

        if (!appDir.isDirectory()) {
            throw new InvalidStoreException("Application dir is not directory");
        }

        // Проверить рабочий каталог
        if (!updateDir.exists()) {
            if (!updateDir.mkdirs()) {
                throw new InvalidStoreException("Can' create update folder");
            }
        } else if (!updateDir.isDirectory()) {
            throw new InvalidStoreException("Update dir is not directory");
        }

        long freeSpace = updateDir.getFreeSpace();

        // 50 * 1024 * 1024 = 52,428,800 bytes must be free on the update directory's partition.
        if (freeSpace < 50 * 1024 * 1024) {
            // Минимум 50 Mb на диске
            throw new InvalidStoreException("Disk has no free space. Exit");
        }

    }

    private boolean isNeedListUpdate() throws IOException, RemoteFileNotFoundException {

        log.info("Check for updates");

        File list = new File(updateDir, "list.xml");
        // A missing or unreadable local list forces a download without asking the store; otherwise
        // listInfo is fetched here and the two CRCs are compared.
        if (!list.exists()) {
            return true;
        }

        // Вычисляем crc
        Long localCrc = calculateChecksum(list);
        if (localCrc == null) {
            return true;
        }

        listInfo = us.getListInfo();

        return localCrc != listInfo.getCrc();
    }

    public static Long calculateChecksum(File file) {

        FileInputStream fis = null;

        try {

            CRC32 cs = new CRC32();
            cs.reset();
            fis = new FileInputStream(file);
            byte[] buf = new byte[1024];
            int l;
            // Reads in 1 KB chunks until read returns -1. Any exception, including a missing file,
            // makes the method return null, and close failures are ignored.
            while ((l = fis.read(buf)) >= 0) {
                cs.update(buf, 0, l);
            }
            return cs.getValue();

        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
            }
        }

    }
}
