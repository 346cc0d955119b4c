/*
 * Provides stateless file, zip, display and download helpers for the app, all reached through the
 * companion object as Utils.name(...). Zip extraction walks each archive entry and calls the
 * containment check before it creates any directory or file, aborting on the first entry that
 * would land outside the target folder. Deletion sends regular files to the single-file helper and
 * directories to a recursive helper that empties a directory before removing it. The reading and
 * writing helpers open and close their own streams on every call, so no call order is required.
 */
package com.syvemex.shellapp

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import org.apache.tools.ant.util.FileUtils
import org.apache.tools.zip.ZipFile

class Utils {

    companion object {

        /**
         * Returns true when target is the folder itself or lies anywhere beneath it.
         */
        fun isInsideFolder(folder: File, target: File): Boolean {
            return try {
                // Canonical paths resolve ".." and symlinks, so /out/../etc becomes /etc and fails
                // the prefix test against /out.
                val basePath = folder.canonicalFile.path
                val targetPath = target.canonicalFile.path
                // The trailing separator keeps /out2/x from matching /out. A root folder already
                // ends with a separator and is not given a second one.
                val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
                targetPath == basePath || targetPath.startsWith(prefix)
            } catch (e: IOException) {
                // If either path cannot be canonicalized, the target is treated as outside the
                // folder.
                e.printStackTrace()
                false
            }
        }

        fun dp2px(context: Context, dpValue: Float): Int {
            val scale = context.resources.displayMetrics.density
            // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at
            // density 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
            return (dpValue * scale + 0.5f).toInt()
        }

        @Throws(IOException::class)
        fun copyDataToSD(context: Context, copyFile: String?, strOutFileName: String?) {
            // Opening the output first creates or truncates the file, so an empty file remains
            // even when the asset cannot be opened. The catch below closes this stream before
            // rethrowing the error.
            val os: OutputStream = FileOutputStream(strOutFileName)
            val input: InputStream = try {
                // copyFile must be non-null.
                context.assets.open(copyFile!!)
            } catch (e: IOException) {
                os.close()
                throw e
            }
            val buffer = ByteArray(1024)
            // Stops when read() returns 0 or -1.
            try {
                var count = input.read(buffer)
                while (count > 0) {
                    os.write(buffer, 0, count)
                    count = input.read(buffer)
                }

                // The finally block closes both streams whether the copy succeeds or throws, and
                // the exception still reaches the caller.
                os.flush()
            } finally {
                input.close()
                os.close()
            }
        }

        /**
         * 解压给定的文件
         *
         * @param zipFile   zip源文件
         * @param folderFile   目标文件夹
         * @return 解压成功返回true，否则返回false
         */
        fun unZipFileDir(zipFile: File?, folderFile: File): Boolean {

            /**
             * 给定一个字符串的文件名,转换为File
             */
            fun getRealFileName(folder: String?, fileName: String): File {
                // Splits the entry name on "/" and creates every parent directory. For example,
                // "a/b/c.txt" under /out creates /out/a/b and returns /out/a/b/c.txt, while
                // "c.txt" simply returns /out/c.txt.
                var folder = folder
                val subFolders = fileName.split("/").toTypedArray()
                var realFile = File(folder!!)
                if (subFolders.size > 1) {
                    for (i in 0 until subFolders.size - 1) {
                        folder = subFolders[i]
                        realFile = File(realFile, folder)
                    }
                    if (!realFile.exists()) {
                        realFile.mkdirs()
                    }
                    folder = subFolders[subFolders.size - 1]
                    realFile = File(realFile, folder)
                } else {
                    realFile = File(realFile, fileName)
                }

                return realFile
            }

            val zfile: ZipFile
            try {
                zfile = ZipFile(zipFile, "UTF-8")//防止中文目录，乱码
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }

            var file: File
            val entries = zfile.getEntries()
            val buffer = ByteArray(1024)
            // One shared 1024-byte buffer is reused for every entry.
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                // A directory entry that would escape folderFile aborts the whole extraction with
                // false. Anything already extracted stays on disk.
                if (entry.isDirectory()) {
                    //文件夹
                    val filePath = folderFile.getPath() + "/" + entry.getName()
                    filePath.trim { it <= ' ' }
                    file = File(filePath)
                    if (!isInsideFolder(folderFile, file)) {
                        ZipFile.closeQuietly(zfile)
                        return false
                    }
                    file.mkdirs()
                } else {
                    //文件
                    val bos: BufferedOutputStream
                    // This first check uses the raw entry name, so no parent directories are
                    // created outside folderFile. The second check re-tests the path that
                    // getRealFileName actually built.
                    if (!isInsideFolder(folderFile, File(folderFile, entry.getName()))) {
                        ZipFile.closeQuietly(zfile)
                        return false
                    }
                    val realFile = getRealFileName(folderFile.getPath(), entry.getName())
                    if (!isInsideFolder(folderFile, realFile)) {
                        ZipFile.closeQuietly(zfile)
                        return false
                    }
                    try {
                        // An existing file at this path is overwritten.
                        bos = BufferedOutputStream(FileOutputStream(realFile))
                    } catch (e2: FileNotFoundException) {
                        e2.printStackTrace()
                        ZipFile.closeQuietly(zfile)
                        return false
                    }

                    val bis: BufferedInputStream
                    try {
                        bis = BufferedInputStream(zfile.getInputStream(entry))
                    } catch (e1: IOException) {
                        e1.printStackTrace()
                        FileUtils.close(bos)
                        ZipFile.closeQuietly(zfile)
                        return false
                    }

                    try {
                        var count = 0
                        // Copying continues until read returns -1, so a zero-byte read writes
                        // nothing and the loop goes on.
                        while (count != -1) {
                            count = bis.read(buffer, 0, buffer.size)
                            if (count != -1) {
                                bos.write(buffer, 0, count)
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        FileUtils.close(bis)
                        FileUtils.close(bos)
                        ZipFile.closeQuietly(zfile)
                        return false
                    }

                    // The streams are closed after each entry, so at most one output file is open
                    // at a time.
                    try {
                        bis.close()
                        bos.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        return false
                    }

                }
            }

            // The method returns true only after every entry is written and the archive closes. An
            // archive with no entries returns true and writes nothing.
            try {
                zfile.close()
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }
            return true
        }


        /**
         * Returns false for a missing path. A path that exists but is not a regular file goes to
         * deleteDirectory, which returns false unless it is a directory.
         */
        fun delete(file: File): Boolean {
            if (!file.exists()) {
                return false
            }

            return if (file.isFile) {
                deleteTheFile(file.path)
            } else {
                deleteDirectory(file.path)
            }
        }

        /**
         * Returns false for directories and for missing paths, so it only ever deletes regular
         * files.
         */
        fun deleteTheFile(fileName: String?): Boolean {
            val file = File(fileName)
            return if (file.exists() && file.isFile) {
                file.delete()
            } else false
        }


        @Throws(IOException::class)
        fun read(file: File?): String {
            // FileReader decodes with the platform default charset, and use closes the reader even
            // if reading throws.
            val reader = BufferedReader(FileReader(file))
            return reader.use {
                var line = reader.readLine()
                var lineIndex = 0
                val result = StringBuilder()
                // Lines are joined with "\n", so "a\r\nb\n" becomes "a\nb": line endings become
                // "\n" and the final terminator is dropped. An empty file yields "".
                while (null != line) {
                    if (lineIndex > 0) {
                        result.append("\n")
                    }
                    result.append(line)
                    line = reader.readLine()
                    lineIndex++
                }

                result.toString()
            }

        }

        /**
         * 删除目录（文件夹）以及目录下的文件
         *
         * @param dir 被删除目录的文件路径
         * @return 目录删除成功返回true，否则返回false
         */
        fun deleteDirectory(dir: String): Boolean {
            var dir = dir
            //如果dir不以文件分隔符结尾，自动添加文件分隔符
            if (!dir.endsWith(File.separator))
                dir = dir + File.separator
            val dirFile = File(dir)
            if (!dirFile.exists() || !dirFile.isDirectory) {
                return false
            }
            var flag = true
            //删除文件夹下的所有文件(包括子目录)
            val files = dirFile.listFiles()
            // The loop stops at the first child that fails to delete and leaves the remaining
            // children in place.
            for (i in files.indices) {
                //删除子文件
                if (files[i].isFile) {
                    flag = deleteTheFile(files[i].absolutePath)
                    if (!flag) break
                } else if (files[i].isDirectory) {
                    // The recursion goes as deep as the directories are nested.
                    flag = deleteDirectory(files[i].absolutePath)
                    if (!flag) break
                }
            }
            // The directory itself is deleted only after its children are gone, because
            // File.delete fails on a non-empty directory.
            return if (!flag) false else dirFile.delete()
        }


        fun downloadBySystem(
            context: Context,
            url: String?, contentDisposition: String?, mimeType: String?
        ) {
            // 指定下载地址

            val request = DownloadManager.Request(Uri.parse(url))
            // 允许媒体扫描，根据下载的文件类型被加入相册、音乐等媒体库
            request.allowScanningByMediaScanner()
            // 设置通知的显示类型，下载进行时和完成后显示通知
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // 允许在计费流量下下载
            request.setAllowedOverMetered(true)
            // 允许该记录在下载管理界面可见
            request.setVisibleInDownloadsUi(true)
            // 允许漫游时下载
            request.setAllowedOverRoaming(true)
            // 设置下载文件保存的路径和文件名
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // The saved name comes from URLUtil.guessFileName, which uses the URL, the
            // Content-Disposition header and the MIME type. The file is placed in the public
            // Downloads directory.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )

            // 添加一个下载任务
            val downloadManager =
                context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // enqueue hands the request to the system download service and returns at once. The
            // returned download id is not kept, so this code cannot track the download afterwards.
            downloadManager.enqueue(request)

        }


        @Throws(IOException::class)
        fun write(bytes: ByteArray, file: File?) {
            // FileOutputStream truncates an existing file before the bytes are written.
            val bos = BufferedOutputStream(FileOutputStream(file))
            // use closes the stream, and with it the file, even when write or flush throws.
            bos.use {
                bos.write(bytes, 0, bytes.size)
                bos.flush()
            }

        }
    }
}
