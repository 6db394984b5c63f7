package wisdom.xml.file;

import java.util.zip.ZipFile;

import tdls.utils.ExceptionHandler;

/**
 * Opens and closes the zipped XML exports that the XML data provider reads.
 */
public class ZIPFile {

    /**
     * Returns the opened zip, or null when it cannot be opened.
     */
    public static ZipFile openZipFile2Read(String fileName) {
        try {
            return new ZipFile(fileName);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "ZIPFile.openZipFile2Read " + fileName);
            return null;
        }
    }

    public static void closeZipFile(ZipFile zipFile) {
        try {
            zipFile.close();
        } catch (Exception e) {
            ExceptionHandler.handleException(e, "ZIPFile.closeZipFile");
        }
    }
}
