/*
 * Gives the app's external files directory path and creates a directory path when it is missing,
 * returning the path unchanged.
 */
package com.pelbevia.password

import java.io.File

open class AppStorage {
    companion object {
        fun getExternalDir(): String {
            return App.getInstance().getExternalFilesDir(null)!!.absolutePath
        }

        fun ensureDir(path: String): String {
            val file = File(path)
            if (!file.exists()) {
                file.mkdirs()
            }
            return path
        }
    }

}
