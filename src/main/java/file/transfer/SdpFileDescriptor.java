/*
 * Describes a file for an SDP offer, built either from a local file or by parsing the a=
 * attributes of a received offer. The path constructor reads name, size, MIME type, modification
 * date and an MD5 hex digest from disk. The parsing constructor fills name, type, size, hash,
 * disposition, chunk size and the zipped flag from text instead. toString lists all fields for
 * logging.
 */
package file.transfer;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public final class SdpFileDescriptor {
    private boolean zipped;

    public final class FileDates {
        public Date lastModified;
    }

    public SdpFileDescriptor(String filePath) {

        // A null or missing path leaves every field null, zero or false, including dates and
        // hashKey.
        if (filePath == null) {
            return;
        }

        File file = new File(filePath);

        if (!file.exists()) {
            return;
        }

        this.filePath = filePath;
        this.fileName = file.getName();
        String mimeType = "application/octet-stream";

        try {
            String url = file.toURI().toURL().toString();
            Log.i("FileSDPDescriptor", "fileURL: " + url);
            // The extension comes from the file URL. An unknown extension makes the lookup return
            // null, which the check below replaces with application/octet-stream.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
            Log.i("FileSDPDescriptor", "fileExtension: " + fileExtension);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("FileSDPDescriptor", "mimeType: " + mimeType);
        if (mimeType == null || mimeType.length() == 0) {
            mimeType = "application/octet-stream";
        }

        Log.d("FileSDPDescriptor", "mimeType: " + mimeType);
        this.mimeType = mimeType;

        // Kept as text. FileReceiver reads it back with Integer.parseInt, so sizes past int range
        // fail there.
        this.fileSize = String.valueOf(file.length());

        FileDates tmp = new FileDates();
        tmp.lastModified = new Date(file.lastModified());
        dates = tmp;

        StringBuffer fileHashKey = new StringBuffer("");
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(filePath);

            byte dataBytes[] = new byte[1024];
            int nread = 0;
            while ((nread = fis.read(dataBytes)) != -1) {
                md5.update(dataBytes, 0, nread);
            }
            byte[] mdbytes = md5.digest();

            for (int i = 0; i < mdbytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two. For
                // example, byte 0x0a gives "10a" and then "0a".
                fileHashKey.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
            }
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // If opening or reading fails, no digits are appended, so hashKey holds no digest.
        hashKey = fileHashKey.toString();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("File Name : ");
        sb.append(fileName);
        sb.append("\n");
        sb.append("File Type : ");
        sb.append(mimeType);
        sb.append("\n");
        sb.append("File Size : ");
        sb.append(fileSize);
        sb.append("\n");
        sb.append("File hashKey : ");
        sb.append(hashKey);
        sb.append("\n");
        sb.append("File Disposition : ");
        sb.append(disposition);
        sb.append("\n");
        sb.append("File Chunk Size : ");
        sb.append(this.chunkSize);
        sb.append("\n");
        sb.append("File is zipped : ");
        sb.append(zipped);
        sb.append("\n");
        sb.append("File date Creation : ");

        // the creation date is not tracked
        sb.append((Object) null);

        sb.append("\n");
        sb.append("File date Modified : ");

        // A file that did not exist has no dates.
        sb.append(dates == null ? null : dates.lastModified);

        sb.append("\n");
        sb.append("File date last Read : ");
        // the last read date is not tracked
        sb.append((Object) null);
        sb.append("\n");

        return sb.toString();

    }

    /**
     * Parses an incoming offer, reading each attribute's value up to the carriage return.
     */
    public SdpFileDescriptor(ByteArray in) {

        ByteArray selector = new ByteArray();
        ByteArray others = new ByteArray();
        in.getStrValueUptoSlashR("a=file-selector:", selector, 150);
        String tempStr = selector.toString();
        int start = tempStr.indexOf("name:");
        int end = tempStr.indexOf("type:");
        // The offsets assume a selector like name:"a.txt" type:text/plain size:10 hash:md5:…. Here
        // +6 skips name: and the opening quote, and -2 drops the closing quote and space, giving
        // a.txt. A missing key can make substring throw.
        this.fileName = tempStr.substring(start + 6, end - 2);
        start = tempStr.indexOf("type:");
        end = tempStr.indexOf("size:");
        // Type and size are unquoted, so only the trailing space is cut. The example yields
        // text/plain and 10.
        this.mimeType = tempStr.substring(start + 5, end - 1);
        start = tempStr.indexOf("size:");
        end = tempStr.indexOf("hash:");
        this.fileSize = tempStr.substring(start + 5, end - 1);

        // The hash is looked up only within the selector text, after hash:md5:.
        selector.getStrValueUptoSlashR("hash:md5:", others, 150);
        this.hashKey = others.toString();

        others.reset();
        in.getStrValueUptoSlashR("a=file-disposition:", others, 150);
        this.disposition = others.toString();

        others.reset();
        in.getStrValueUptoSlashR("a=chunk-size:", others, 150);
        // Every non-digit is stripped before parsing, so stray spaces around the number do no
        // harm. A value with no digits makes parseInt throw.
        tempStr = others.toString().replaceAll("\\D", "");
        this.chunkSize = Integer.parseInt(tempStr);

        others.reset();
        in.getStrValueUptoSlashR("a=zipped:", others, 150);
        tempStr = others.toString();

        // Only the exact text true sets the flag. TRUE or a missing attribute leaves it false.
        this.zipped = tempStr.equals("true");
    }

    public FileDates getDates() {
        return dates;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getHashKey() {
        return hashKey;
    }

    public boolean isZipped() {
        return zipped;
    }

    /**
     * dates and filePath are set only by the path constructor and stay null for parsed offers.
     */
    private FileDates dates;
    private String filePath;
    private String fileName;
    private String fileSize;
    private String disposition;
    private int chunkSize;
    private String mimeType;
    private String hashKey;
}
