package com.zalmenix.app.data

/** RFC 4180 text: CRLF line ends, fields with comma, quote or line break are quoted. */
internal object Csv {
    fun field(value: String?): String {
        val v = value.orEmpty()
        return if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + v.replace("\"", "\"\"") + "\""
        } else {
            v
        }
    }

    fun build(header: List<String>, rows: List<List<String?>>): String =
        (listOf(header) + rows).joinToString(separator = "") { r -> r.joinToString(",") { field(it) } + "\r\n" }
}
