/*
 * Resolves the app's external files and cache directories and creates folders on demand, so
 * callers get back a path string whose directory already exists.
 */
package com.pelbevia.password

import java.io.File

open class AppBaseStorage {

    companion object {
        private const val TAG = "AppBaseStorage"

        /**
         * Returns the given path unchanged after creating it and any missing parent folders;
         * Storage builds every folder path through this method.
         */
        fun getPath(path: String): String = path.also {
            val dir = File(it)
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }

        /**
         * 外部文件目录
         */
        @JvmStatic
        fun getFilesDirPath(): String = App.instance.getExternalFilesDir(null)!!.absolutePath

        /**
         * 外部缓存目录 - apk下载目录
         */
        @JvmStatic
        fun getApkDownloadDirPath(): String {
            val apkDirPath = "${App.instance.externalCacheDir!!.absolutePath}/apk"
            val dir = File(apkDirPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return apkDirPath
        }

    }

}
