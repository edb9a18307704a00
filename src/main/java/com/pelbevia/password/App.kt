/*
 * Keeps a static handle to the running application and, on startup, loads the SQLCipher native
 * libraries before opening the user database helper.
 */
package com.pelbevia.password

import android.app.Application
import com.pelbevia.password.database.UserDatabaseHelper
import net.sqlcipher.database.SQLiteDatabase

class App : Application() {
    companion object {

        @get:JvmStatic
        @get:JvmName("getApplication")
        lateinit var instance: App
            private set

        fun getInstance() = instance
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // The native libraries are loaded before the helper call so that it can use the encrypted
        // database.
        SQLiteDatabase.loadLibs(this)
        UserDatabaseHelper.getInstance(this, 2)
    }

}
