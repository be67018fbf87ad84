/*
 * Extracts every entry of a zip or jar file into a new folder inside locationDir, named after the
 * archive without its extension, and can delete the archive afterwards. Each entry's target is
 * resolved to a canonical path and checked by isInsideDir, so a name containing ../ cannot put a
 * file outside that folder. Such an entry stops the whole extraction. Any exception is printed and
 * reported as false, and files already written stay on disk.
 */
package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * zip文件解压缩的工具类。
 */
public class ZipUtils {

    /**
     * 把zip文件解压到指定的文件夹. 此方法同样适用于jar文件的解压缩。
     *
     * @param zipFile       zip压缩文件
     * @param locationDir 目标部署目录
     * @param isDelete    解压完成后是否删除zip文件
     */
    public static boolean unzipFile(File zipFile, final String locationDir, boolean isDelete) {
        int BUFFER = 1024;
        String strEntry; // 保存每个zip的条目名称

        String zipFileName = zipFile.getName();
        // For example, archive a.b.zip with locationDir /x gives /x/a.b, since lastIndexOf finds
        // the last dot. A name without a dot throws StringIndexOutOfBoundsException here, outside
        // the try, so the exception reaches the caller.
        String locationBasePath = locationDir + "/" + zipFileName.substring(0, zipFileName.lastIndexOf("."));

        File dir = new File(locationBasePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {
            // 对zip文件进行解码
            try (ZipFile zipFFile = new ZipFile(zipFile)) {
                Enumeration<?> e = zipFFile.entries();
                while (e.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) e.nextElement();
                    if (zipEntry.isDirectory()) {
                        // 把目录按照名字创建
                        String name = zipEntry.getName();
                        // Entry names are used as ZipFile decoded them (UTF-8), under the target
                        // folder and kept inside it like the files below.
                        File d = new File(locationBasePath + File.separator + name);
                        if (!isInsideDir(dir, d)) {
                            throw new IOException("Zip entry outside target directory: " + name);
                        }
                        d.mkdir();
                    } else {
                        strEntry = locationBasePath + File.separator + zipEntry.getName();

                        // 若条目中包括上级目录，则先把上级目录创建
                        File descFile = new File(strEntry);
                        if (!isInsideDir(dir, descFile)) {
                            throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
                        }
                        // An existing file is overwritten by the stream below; a new file has its
                        // parent directories created first.
                        if (!descFile.exists()) {
                            File fileParentDir = descFile.getParentFile();
                            if (!fileParentDir.exists()) {
                                fileParentDir.mkdirs();
                            }
                            LogUtils.logInfoTagged("ZipUtils", "creatResult>>>" + descFile.createNewFile());
                        }

                        // 写入文件
                        try (InputStream is = zipFFile.getInputStream(zipEntry);
                             OutputStream fos = new FileOutputStream(descFile)) {
                            int readLen; // 每次实际读入读入缓冲区的数目
                            // BUFFER * BUFFER gives a 1,048,576-byte (1024 × 1024) read buffer.
                            byte[] buf = new byte[BUFFER * BUFFER];
                            while ((readLen = is.read(buf)) > 0) {
                                fos.write(buf, 0, readLen);
                            }
                        }
                    }
                }

                // Deletion happens only after all entries are written, while the ZipFile is still
                // open inside its try block.
                if (isDelete) {
                    boolean mDelete = zipFile.delete();
                    LogUtils.logInfoTagged("ZipUtils", "deleteResult>>>" + mDelete);
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        // Canonical paths resolve .. segments and symlinks, so a name like a/../../x is compared
        // by where it really ends up.
        String filePath = file.getCanonicalPath();
        // Adding the separator keeps sibling folders out: with base /t/a, the path /t/ab/f does
        // not count as inside.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
}
