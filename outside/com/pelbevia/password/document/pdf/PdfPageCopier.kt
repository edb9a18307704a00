/*
 * Builds a PDF at toFilePath during construction by running, for each page number from 1 to the
 * count that reader.u() returns, writer.n1 and then writer.O0 on its result. The outline taken
 * from writer.t0() once the loop ends is kept so that addBookmark can attach entries to it.
 * addBookmark must therefore come after construction and before close.
 */
package com.pelbevia.password.document.pdf

import e.d.e.w0.e1
import e.d.e.w0.i1
import e.d.e.w0.l3
import e.d.e.w0.m1
import e.d.e.w0.r0
import e.d.e.w0.r2
import java.io.FileOutputStream

/**
 * pdf工具
 */
class PdfPageCopier(
    private val fromFilePath: String,
    private val toFilePath: String
) {

    // 创建一个 mDocument 实例
    private var document: m1? = m1()

    private var writer: e1
    private var outline: r2

    init {
        val destPath = toFilePath
        writer = e1(document!!, FileOutputStream(destPath))
        writer.K0(128)

        // 打开 mDocument
        document?.C(writer)
        document?.f(document?.q())
        document?.open()

        // 创建一个 PdfReader 实例，用于读取现有的 PDF 文件
        val reader = l3(fromFilePath)

        // 获取现有文件的总页数
        val numberOfPages = reader.u()

        // 逐页复制到新的 PDF 中
        for (i in 1..numberOfPages) {
            // Page numbers start at 1, so the range covers 1 through the count inclusive, and a
            // count of zero skips the loop.
            val page = writer.n1(reader, i)
            writer.O0(page)
        }
        writer.S(reader)

        outline = writer.t0()
    }

    fun addBookmark(title: String, pageNumber: Int) {
        val pageDocument = r0.N(pageNumber, i1(1), writer)

        r2(outline, pageDocument, title)
    }

    fun close() {
        // 关闭 Document 实例
        document?.close()
    }
}
