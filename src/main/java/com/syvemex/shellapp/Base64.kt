package com.syvemex.shellapp

object Base64 {

    /**
     * Decodes the page's Base64 text. The page's script strips only a "data:text/plain;base64,"
     * head, so a data URL head of any other type is dropped here.
     */
    fun decode(data: String): ByteArray {
        val body = if (data.startsWith("data:")) data.substringAfter(";base64,") else data
        return android.util.Base64.decode(body, android.util.Base64.DEFAULT)
    }
}
