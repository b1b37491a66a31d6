package az.noqta.desktop.core

/** One file part of a multipart upload ([Api.postMultipart]). */
class UploadFile(val field: String, val filename: String, val mime: String, val bytes: ByteArray)
