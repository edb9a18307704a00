/*
 * Maps image UUIDs to JPEG file paths and back, and builds file paths for generated PDF and Excel
 * documents, each kind in its own folder under the external files directory. Every directory
 * getter goes through getPath, so asking for a path also creates its folder. The clear methods
 * delete a whole folder, and the next getter call recreates it. Images are looked up first in the
 * img folder, then in its uploaded subfolder.
 */
package com.pelbevia.password.common

import com.pelbevia.password.AppBaseStorage
import java.io.File

class Storage : AppBaseStorage() {

    companion object {

        /**
         * 图片后缀
         */
        const val IMAGE_SUFFIX = ".jpeg"

        /**
         * pdf后缀
         */
        const val PDF_SUFFIX = ".pdf"

        /**
         * excel后缀
         */
        const val EXCEL_SUFFIX = ".xlsx"

        /**
         * 根据图片地址截取其中的图片UUID
         */
        @JvmStatic
        fun imagePathToImageNameUUID(imagePath: String): String {
            // Takes the text after the last slash, or the whole string when there is none, then
            // strips every '.jpeg' in it; for example, '/x/img/ab12.jpeg' gives 'ab12'.
            return imagePath.substring(imagePath.lastIndexOf('/') + 1)
                .replace(IMAGE_SUFFIX, "")
        }

        @JvmStatic
        fun imageNameUUIDToImagePath(imageNameUUID: String): String {
            val imgDir = "${getImageFilesDirPath()}/${imageNameUUID}${IMAGE_SUFFIX}"

            if (File(imgDir).exists()) {
                return imgDir
            }

            // When neither file exists, the uploaded-folder path is returned, so callers can get a
            // path whose file does not exist yet.
            val imgUploadDir = "${getImageFilesUploadedDirPath()}/${imageNameUUID}${IMAGE_SUFFIX}"

            if (File(imgUploadDir).exists()) {
                return imgUploadDir
            }

            if (imageNameUUID.isBlank()) {
                return imgUploadDir
            }

            return imgUploadDir
        }


        @JvmStatic
        fun imageNameUUIDsToImagePaths(imageNameUUIDs: ArrayList<String>): ArrayList<String> {
            // Keeps the input order and yields one path per UUID, duplicates included.
            val imagePaths = arrayListOf<String>()
            imageNameUUIDs.forEach {
                imagePaths.add(imageNameUUIDToImagePath(it))
            }
            return imagePaths
        }

        // IMG

        /**
         * 图片缓存目录
         */
        @JvmStatic
        fun getImageFilesDirPath(): String = getPath("${getFilesDirPath()}/img")

        /**
         * 已经上传的图片缓存目录
         */
        @JvmStatic
        fun getImageFilesUploadedDirPath(): String = getPath("${getImageFilesDirPath()}/uploaded")

        // PDF

        /**
         * PDF文档存储地址
         */
        @JvmStatic
        fun getPdfFilePath(pdfName: String): String =
            "${getPdfFilesDirPath()}/${pdfName}${PDF_SUFFIX}"


        /**
         * PDF文档存储目录
         */
        @JvmStatic
        fun getPdfFilesDirPath(): String = getPath("${getFilesDirPath()}/pdf")

        /**
         * 清空pdf文件
         */
        @JvmStatic
        fun clearAllPdfFiles() {
            File(getPdfFilesDirPath()).deleteRecursively()
        }

        // EXCEL

        /**
         * excel文档存储地址
         */
        @JvmStatic
        fun getExcelFilePath(excelName: String): String =
            "${getExcelFilesDirPath()}/${excelName}${EXCEL_SUFFIX}"


        /**
         * excel文档存储目录
         */
        @JvmStatic
        fun getExcelFilesDirPath(): String = getPath("${getFilesDirPath()}/excel")

        /**
         * 清空excel文件
         */
        @JvmStatic
        fun clearAllExcelFiles() {
            File(getExcelFilesDirPath()).deleteRecursively()
        }

    }

}
