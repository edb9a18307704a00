/*
 * Carries the passwords and chosen detail fields for PDF rendering, with no print area or detail
 * rows.
 */
package com.pelbevia.password.password.pdf.data

import com.pelbevia.password.data.Password
import com.pelbevia.password.document.pdf.IPdfRenderData
import com.pelbevia.password.password.data.PasswordDetailField
import java.io.Serializable

data class PasswordPdfRenderData(
    var passwords: List<Password>,
    var selectedPasswordDetailFields: List<PasswordDetailField>
) : IPdfRenderData, Serializable
