/*
 * Static file helpers built on java.io: checking external storage, creating, copying, deleting and
 * reading files, saving bitmaps as JPEG and splitting names out of paths. createFile, isFileExists
 * and deleteFile join directory and name by plain string concatenation, so callers pass a
 * directory that ends in "/". createFileByPath splits a full path so that its directory part keeps
 * that slash. Streams are closed through AppUtils.closeStream in finally blocks, so errors still
 * reach the caller after cleanup.
 */
package finance.yimi.com.finance.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

public class FileUtils {

    /**
     * 检测当前手机是否有SD卡
     * @return 判断结果
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     *创建文件
     * @param targetDir
     * @param filename
     * @return
     * @throws IOException
     */
    public static File createFile(String targetDir, String filename) throws IOException {
        File dir = new File(targetDir);
        if (!dir.exists()) {
            // The result of mkdirs is not checked; if the folder is still missing, createNewFile
            // below throws IOException.
            dir.mkdirs();
        }
        // Example: "/sdcard/app/" plus "a.txt" gives "/sdcard/app/a.txt", but "/sdcard/app" plus
        // "a.txt" gives "/sdcard/appa.txt".
        File file = new File(targetDir + filename);
        if (!file.exists()) {
            // An existing file is returned as it is, with its content kept.
            file.createNewFile();
        }
        return file;
    }

    /**
     * 创建文件by path
     * @param path
     * @return
     * @throws IOException
     */
    public static File createFileByPath(String path) throws IOException {
        // Example: "/sdcard/app/a.txt" gives filename "a.txt" and dir "/sdcard/app/". A path
        // without "/" gives an empty dir, so the name resolves against the working directory.
        String filename = path.substring(path.lastIndexOf("/") + 1);
        String dir = path.substring(0, path.lastIndexOf("/") + 1);
        return createFile(dir, filename);
    }

    /**
     * 删除
     * @param targetDir
     * @param filename
     */
    public static void deleteFile(String targetDir, String filename) {
        boolean isExist = isFileExists(targetDir, filename);
        if (isExist) {
            File file = new File(targetDir + filename);
            file.delete();
        }
    }

    /**
     * 判断文件是否存在
     * @param targetDir
     * @param filename
     * @return
     */
    public static boolean isFileExists(String targetDir, String filename) {
        File file = new File(targetDir + filename);
        // Both sides of the non-short-circuit & are evaluated. A directory with that name counts
        // as absent.
        return file.exists() & !file.isDirectory();
    }

    /**
     * Copy file
     * @param sourceDir
     * @param sourceName
     * @param targetDir
     * @param targetName
     * @return
     */
    public static boolean copyFile(String sourceDir, String sourceName,
                                   String targetDir, String targetName) {
        boolean isExist = isFileExists(sourceDir, sourceName);

        if (!isExist) {
            return false;
        }

        boolean isSuccess = false;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        FileInputStream srcStream = null;
        FileOutputStream tagStream = null;
        try {
            File sourceFile = new File(sourceDir, sourceName);
            File targetFile = new File(targetDir, targetName);

            // isFileExists and createFile join the strings directly, while targetFile uses new
            // File(dir, name), which inserts a separator. The two name the same file when
            // targetDir ends in "/".
            if (!isFileExists(targetDir, targetName)) {
                createFile(targetDir, targetName);
            }

            srcStream = new FileInputStream(sourceFile);
            in = new BufferedInputStream(srcStream);
            // Opening without append truncates an existing target, so the copy replaces its
            // content.
            tagStream = new FileOutputStream(targetFile);
            out = new BufferedOutputStream(tagStream);

            int len = -1;
            byte[] buffer = new byte[8 * 1024];
            while ((len = srcStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
            // Set only after the final flush. Any exception leaves it false, and the target may
            // then hold a partial copy.
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppUtils.closeStream(in);
            AppUtils.closeStream(srcStream);
            AppUtils.closeStream(out);
            AppUtils.closeStream(tagStream);
        }
        return isSuccess;
    }

    /**
     * 保存图片
     * @param bit bitmap
     * @param tagetDir   文件的路径
     * @param filename   文件名称
     * @throws IOException
     */
    public static void saveBitmap(Bitmap bit, String filename,
                                  String tagetDir) throws IOException {
        if (bit != null) {
            File file = createFile(tagetDir, filename);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                // Always JPEG at quality 75, whatever the filename's extension. Note that filename
                // comes before the directory in this method's arguments, and a null bitmap does
                // nothing.
                bit.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            } finally {
                AppUtils.closeStream(fos);
            }
        }
    }

    /**
     * 保存图片
     * @param bit  bitmap
     * @param tagetPath  文件路径
     * @throws IOException
     */
    public static void saveBitmapToPath(Bitmap bit, String tagetPath)
            throws IOException {
        if (bit != null) {
            File file = new File(tagetPath);
            // Unlike createFile, parent directories are not created here, so a missing folder
            // makes createNewFile throw IOException.
            if (!file.exists())
                file.createNewFile();

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tagetPath);
                bit.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            } finally {
                AppUtils.closeStream(fos);
            }
        }
    }


    /**
     * 写文件（删除之前的文件）
     * @param filePath 文件路径
     * @param content  写入 内容
     * @throws IOException
     */
    public synchronized static void writeFile(String filePath, String content)
            throws IOException {
        File file = createFileByPath(filePath);
        // Mode "rws" writes both content and file metadata synchronously to storage on every
        // update.
        RandomAccessFile raf = new RandomAccessFile(file, "rws");
        try {
            byte[] bytes = content.getBytes();
            // Truncating to the new length removes the tail of a longer old file: 3 bytes written
            // over a 10-byte file leave 3 bytes. getBytes uses the platform's default charset.
            raf.setLength(bytes.length);
            raf.write(bytes);
        } finally {
            AppUtils.closeStream(raf);
        }
    }

    /**
     *  删除指定路径下的文件或者文件夹及其里面所有的文件
     * @param path 文件目录
     */
    public static void clearFilePath(String path) {
        File file = new File(path);
        if (!file.exists()) {// 判断路径是否存在
            return;
        }
        if (file.isFile()) {// 判断是否是文件
            file.delete();// 删除文件
        } else if (file.isDirectory()) {// 否则如果它是一个目录
            // list() returns null when the directory cannot be read, and the directory is then
            // deleted without recursing.
            String[] tempList = file.list();// 目录下所有的文件

            if (tempList == null) {
                file.delete();
            } else
                for (String aTempList : tempList) {// 遍历目录下所有的文件
                    // Depth-first: the children are removed first so the directory is empty when
                    // it is deleted on the next step.
                    clearFilePath(new File(file, aTempList).getPath());// 把每个文件用这个方法进行迭代
                }
            file.delete();// 再删除已清空的目录
        }
    }

    /**
     * 读文件
     * @param targetDir  File文件夹 名称
     * @param name       File 文件名
     * @return          返回字符串
     * @throws IOException
     */
    public static String readFile(String targetDir, String name) throws IOException {
        // A null directory or name counts as empty, so readFile(null, "/a.txt") reads "/a.txt".
        targetDir = (targetDir == null) ? "" : targetDir;
        name = (name == null) ? "" : name;
        // A missing file throws FileNotFoundException here; otherwise readStream closes the stream
        // it receives.
        return readStream(new FileInputStream(targetDir + name));
    }

    /**
     * 读取流，跳过以"//"或"#"开头的行
     * @param inputStream   inputStream 文件数据流
     * @return 拼接后的内容
     * @throws IOException
     */
    private static String readStream(InputStream inputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        InputStreamReader is = null;
        BufferedReader reader = null;

        // The reader decodes with the platform's default charset.
        try {
            is = new InputStreamReader(inputStream);

            reader = new BufferedReader(is);

            String line = null;
            while ((line = reader.readLine()) != null) {
                if (!(line.startsWith("//") || (line.startsWith("#")))) {
                    // Kept lines are joined with no separator, so "a", "# note", "b" gives "ab".
                    // An indented "  // x" is kept, because only the very start of each line is
                    // tested.
                    builder.append(line);
                }
            }
        } finally {
            AppUtils.closeStream(reader);
            AppUtils.closeStream(is);
            AppUtils.closeStream(inputStream);
        }

        return builder.toString();
    }

    /**
     * The part after the last '/', e.g. "/sdcard/a/b.jpg" gives "b.jpg"; a path without '/' is
     * returned whole.
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The extension of the file name without the dot, e.g. "jpg" for "/a/b.jpg"; "" when there is
     * none.
     */
    public static String getExtension(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        // ".bashrc" gives "bashrc" and "a.tar.gz" gives "gz".
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
