package app.velvitix.feature.backup.platform

import androidx.core.content.FileProvider

/**
 * FileProvider local exclusivo do backup.
 */
class VelvitixBackupFileProvider : FileProvider()
