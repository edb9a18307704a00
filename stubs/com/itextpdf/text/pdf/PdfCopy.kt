// Stand-in for iText 5's com.itextpdf.text.pdf classes (AGPL, not used here): OpenPDF's
// com.lowagie.text.pdf keeps the same API and does the real work under these names.
package com.itextpdf.text.pdf

typealias PdfAction = com.lowagie.text.pdf.PdfAction
typealias PdfCopy = com.lowagie.text.pdf.PdfCopy
typealias PdfDestination = com.lowagie.text.pdf.PdfDestination
typealias PdfDocument = com.lowagie.text.pdf.PdfDocument
typealias PdfOutline = com.lowagie.text.pdf.PdfOutline
typealias PdfReader = com.lowagie.text.pdf.PdfReader
typealias PdfWriter = com.lowagie.text.pdf.PdfWriter
