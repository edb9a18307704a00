/*
 * Describes the columns a password export can include, plus an ALL choice, and keeps the last
 * chosen set in the app's private shared preferences as a comma-joined list of constant names.
 * lastSelect reads that list back and saveLastSelect writes it. sort puts a selection in
 * declaration order, and valuesWithSection builds a grouped list with two localized section
 * headers.
 */
package com.pelbevia.password.password.data

import android.content.Context
import com.pelbevia.password.App
import com.pelbevia.password.R
import java.io.Serializable

enum class PasswordDetailField : Serializable {
    ALL, TITLE, ACCOUNT, PASSWORD, TAGS, WEBSITE, NOTES;

    companion object {

        /**
         * Preference key that holds the comma-joined names of the last selection.
         */
        private const val LAST_SELECT_KEY = "password_detail_field_last_select"

        /**
         * Looked up on each access, from the preferences file named after the package.
         */
        private val preferences
            get() = App.instance.getSharedPreferences(App.instance.packageName, Context.MODE_PRIVATE)

        /**
         * Case-sensitive match on the constant name, so "title" or any unknown name gives null.
         */
        @JvmStatic
        fun fromName(name: String): PasswordDetailField? =
            values().find { it.name == name }

        @JvmStatic
        @Suppress("MemberVisibilityCanBePrivate")
        fun lastSelect(): ArrayList<PasswordDetailField> {
            // With nothing saved, the empty string splits into one empty element, which matches no
            // field, so the default list below is returned.
            val names = preferences.getString(LAST_SELECT_KEY, "").orEmpty().split(
                ","
            )
            // Unknown names are dropped, so a stored "TITLE,FOO" yields just [TITLE].
            return names.mapNotNullTo(ArrayList()) {
                fromName(it)
            }.ifEmpty {
                arrayListOf(
                    TITLE, ACCOUNT, PASSWORD
                )
            }
        }

        @JvmStatic
        @Suppress("MemberVisibilityCanBePrivate")
        fun saveLastSelect(fields: ArrayList<PasswordDetailField>) {
            // [TITLE, NOTES] is stored as "TITLE,NOTES". An empty list stores an empty string, and
            // lastSelect then returns its default.
            val fieldsString = fields.joinToString(",") { it.name }
            preferences.edit().putString(LAST_SELECT_KEY, fieldsString).apply()
        }

        @JvmStatic
        fun sort(selectFields: ArrayList<PasswordDetailField>){
            // Sorts in place by declaration order, so [NOTES, TITLE] becomes [TITLE, NOTES]. ALL,
            // if present, moves to the front.
            if (selectFields.size > 1) {
                selectFields.sortBy {
                    it.ordinal
                }
            }
        }

        @JvmStatic
        fun valuesWithSection(): ArrayList<Any> {
            // A mixed list: its String items are section headers between the constants, so readers
            // must check each item's type.
            return arrayListOf(
                ALL,
                App.instance.getString(R.string.base_info),
                TITLE,
                ACCOUNT,
                PASSWORD,
                App.instance.getString(R.string.addition_info),
                TAGS,
                WEBSITE,
                NOTES
            )
        }

    }

    val displayText: String get() = when (this) {
        ALL -> App.instance.getString(R.string.all)
        TITLE -> App.instance.getString(R.string.title)
        ACCOUNT -> App.instance.getString(R.string.account)
        PASSWORD -> App.instance.getString(R.string.password)
        TAGS -> App.instance.getString(R.string.tag)
        WEBSITE -> App.instance.getString(R.string.website)
        NOTES -> App.instance.getString(R.string.notes)
    }

}
