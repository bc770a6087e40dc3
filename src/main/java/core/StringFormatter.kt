package core

/**
 * Text shortening for list and message lines.
 */
class StringFormatter {
    companion object {
        /**
         * Keeps names of at most maxLength characters; a longer one keeps its start and its
         * extension around "...", so "holiday-photos-2019.zip" at 15 becomes "holiday-...zip"
         * (the result is maxLength long).
         */
        fun shortenFileName(name: String, maxLength: Int): String {
            if (name.length <= maxLength) return name
            val dot = name.lastIndexOf('.')
            val ext = if (dot > 0 && name.length - dot <= maxLength / 2) name.substring(dot + 1) else ""
            val keep = (maxLength - 3 - ext.length).coerceAtLeast(1)
            return name.substring(0, keep) + "..." + ext
        }
    }
}
