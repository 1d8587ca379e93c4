package com.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream

/** The bytes to send for a picked file and their MIME type: images re-encoded as JPEG, other files as they are. */
fun processAndCompressFile(context: Context, uri: Uri, bytes: ByteArray): Pair<ByteArray, String> {
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    if (!mime.startsWith("image/")) return Pair(bytes, mime)
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return Pair(bytes, mime)
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
    return Pair(out.toByteArray(), "image/jpeg")
}
