/*
 * Import actions for the UI to carry out: open a document of a given MIME type, or reset the
 * application root with an encoded token.
 */
package app.velvitix.feature.backup.ui

sealed interface BackupImportEffect {
    val id: Long

    data class OpenDocument(
        override val id: Long,
        val mimeType: String = JSON_MIME_TYPE,
    ) : BackupImportEffect {
        companion object {
            const val JSON_MIME_TYPE = "application/json"
        }
    }

    /**
     * This is a plain class rather than a data class, so two instances are equal only when they
     * are the same object, not when their id and token match.
     */
    class ResetApplicationRoot(
        override val id: Long,
        val encodedRootResetToken: String,
    ) : BackupImportEffect {
        // Keeps the reset token out of logs.
        override fun toString(): String = "BackupImportEffect.ResetApplicationRoot(REDACTED)"
    }
}
