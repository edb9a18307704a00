/*
 * Bundles what an Excel export of passwords needs: the passwords, the chosen detail fields, a
 * print area, and a list of per-password detail rows. PasswordDetail.create turns one Password
 * into such a row, and PrintArea gives the sheet and the row and column bounds.
 */
package com.pelbevia.password.password.excel.data

import com.pelbevia.password.data.Password
import com.pelbevia.password.data.Tag
import com.pelbevia.password.document.excel.IExcelData
import com.pelbevia.password.password.data.PasswordDetailField
import java.io.Serializable

data class PasswordExcelData @JvmOverloads constructor(
    var passwords: List<Password>,
    var selectedPasswordDetailFields: MutableList<PasswordDetailField>,
    var printArea: PrintArea = PrintArea()
) : IExcelData, Serializable {

    class PasswordDetail : Serializable {

        companion object {
            @JvmStatic
            fun create(password: Password): PasswordDetail {
                return PasswordDetail().apply {
                    title = password.title
                    account = password.account
                    // The explicit this is needed because the parameter named password shadows
                    // this property.
                    this.password = password.password
                    // The row points at the same tags list as the Password; it is not copied.
                    tags = password.tags
                    website = password.website
                    notes = password.notes
                }
            }
        }

        var title = ""
        var account = ""
        var password = ""
        var tags: List<Tag> = arrayListOf()
        var website = ""
        var notes = ""
    }

    data class PrintArea(
        var sheetIndex: Int = 0,
        var startColumn: Int = 0,
        var endColumn: Int = 0,
        var startRow: Int = 0,
        var endRow: Int = 0
    ) : Serializable

    /**
     * This is declared in the body, so the data class leaves it out of equals, hashCode, copy and
     * toString; it starts empty.
     */
    val passwordDetails: MutableList<PasswordDetail> = arrayListOf()
}
