/*
 * Rewrites package-related timestamps in v1 and v2 backup envelopes to canonical package days in
 * the configured zone. normalize copies each client package's purchase, start and expiry values,
 * and each usage's usedAt, through one private helper. The helper appends to a single issue list
 * shared across every field. A value that parses but cannot be canonicalised records an
 * INVALID_DATE issue and stays unchanged.
 */
package app.velvitix.core.backup.validation

import app.velvitix.core.backup.codec.BackupCalendarDayCodec
import app.velvitix.core.backup.codec.BackupTimestampCodec
import app.velvitix.core.backup.codec.BackupTimestampResult
import app.velvitix.core.backup.dto.BackupEnvelope
import app.velvitix.core.backup.dto.ClientPackageBackupDto
import app.velvitix.core.backup.dto.PackageUsageBackupDto
import app.velvitix.core.domain.time.DomainTime
import java.time.ZoneId

/**
 * zoneId decides which calendar day a timestamp falls on, and maximumIssueCount caps the issues
 * one normalize call can return.
 */
class LegacyBackupPackageDayNormalizer(
    private val zoneId: ZoneId,
    private val maximumIssueCount: Int,
) {
    fun normalize(envelope: BackupEnvelope): LegacyBackupPackageDayNormalization {
        // Any other schema version is returned as the same envelope with an empty issue list.
        if (envelope.schemaVersion != BackupEnvelope.SCHEMA_VERSION_V1 && envelope.schemaVersion != BackupEnvelope.SCHEMA_VERSION_V2) {
            return LegacyBackupPackageDayNormalization(envelope, emptyList())
        }
        val issues = mutableListOf<BackupValidationIssue>()
        // The index in each path lets an issue point at the exact element and field, e.g.
        // clientPackages[2].expiresAt.
        val packages: List<ClientPackageBackupDto> =
            envelope.clientPackages.mapIndexed { index, item ->
                item.copy(
                    purchasedAt = normalize(
                        item.purchasedAt,
                        BackupEntityKind.CLIENT_PACKAGE,
                        "clientPackages[$index].purchasedAt",
                        issues,
                    ),
                    startsAt = normalize(
                        item.startsAt,
                        BackupEntityKind.CLIENT_PACKAGE,
                        "clientPackages[$index].startsAt",
                        issues,
                    ),
                    expiresAt = normalize(
                        item.expiresAt,
                        BackupEntityKind.CLIENT_PACKAGE,
                        "clientPackages[$index].expiresAt",
                        issues,
                    ),
                )
            }
        // The helper returns null only for null input, and in that case the elvis falls back to
        // item.usedAt.
        val usages: List<PackageUsageBackupDto> =
            envelope.packageUsages.mapIndexed { index, item ->
                item.copy(
                    usedAt = normalize(
                        item.usedAt,
                        BackupEntityKind.PACKAGE_USAGE,
                        "packageUsages[$index].usedAt",
                        issues,
                    ) ?: item.usedAt,
                )
            }
        // Only the two package lists are replaced, and copy carries every other envelope field
        // over.
        return LegacyBackupPackageDayNormalization(
            envelope.copy(clientPackages = packages, packageUsages = usages),
            issues,
        )
    }

    // Rewrites a parsable timestamp to its canonical package day; unparsable values are kept as they are.
    private fun normalize(
        value: String?,
        entity: BackupEntityKind,
        path: String,
        issues: MutableList<BackupValidationIssue>,
    ): String? = when (val parsed = value?.let(BackupTimestampCodec::parse)) {
        // Null and unparsable values come back unchanged and add no issue.
        null,
        is BackupTimestampResult.Failure -> value
        is BackupTimestampResult.Success -> {
            // This yields null when no package day exists or when the day cannot be formatted as a
            // calendar day, and otherwise yields the result of formatting it back into a
            // timestamp.
            val canonical = DomainTime.canonicalPackageDayOrNull(parsed.value, zoneId)
                ?.takeIf { BackupCalendarDayCodec.formatOrNull(it) != null }
                ?.let(BackupTimestampCodec::format)
            when (canonical) {
                is BackupTimestampResult.Success -> canonical.value
                else -> {
                    // Once the cap is reached, further failures are still kept unchanged but are
                    // not reported, so a cap of 0 records none.
                    if (issues.size < maximumIssueCount) {
                        issues += BackupValidationIssue(
                            entity,
                            BackupValidationIssueCode.INVALID_DATE,
                            path,
                        )
                    }
                    // Returning the original text leaves the field as it was when the rewrite
                    // fails.
                    value
                }
            }
        }
    }
}
