/*
 * Defines the Room row that tracks one initial-binding sync lifecycle for an account and device:
 * its phase, optional blocker, store revisions, upload session, paged download progress, remote
 * outcome and a timestamp for each milestone. Most columns are nullable with null defaults and the
 * counters default to 0, so a row can be built from just its ids, phase, last transition revision
 * and creation and update times. Two property names differ from their columns (accountId is stored
 * as active_account_id, deviceId as active_device_id), so raw queries must use the column names.
 * Equality is written out by hand so the manifest bytes compare by content.
 */
package app.velvitix.core.database.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.Instant
import java.util.UUID

@Entity(
    tableName = "sync_initial_binding_lifecycle",
)
data class SyncInitialBindingLifecycleEntity(
    @PrimaryKey
    @ColumnInfo(name = "id")
    val id: UUID,
    @ColumnInfo(name = "active_account_id")
    val accountId: UUID,
    @ColumnInfo(name = "active_device_id")
    val deviceId: UUID,
    @ColumnInfo(name = "flow")
    val flow: String? = null,
    @ColumnInfo(name = "phase")
    val phase: String,
    @ColumnInfo(name = "blocker")
    val blocker: String? = null,
    @ColumnInfo(name = "captured_store_revision")
    val capturedStoreRevision: Long? = null,
    @ColumnInfo(name = "last_transition_revision")
    val lastTransitionRevision: Long,
    @ColumnInfo(name = "upload_session_id")
    val uploadSessionId: UUID? = null,
    @ColumnInfo(name = "upload_purpose")
    val uploadPurpose: String? = null,
    @ColumnInfo(name = "base_cursor")
    val baseCursor: String? = null,
    @ColumnInfo(name = "manifest_data", typeAffinity = ColumnInfo.BLOB)
    val manifestData: ByteArray? = null,
    @ColumnInfo(name = "received_page_count")
    val receivedPageCount: Int = 0,
    @ColumnInfo(name = "received_record_count")
    val receivedRecordCount: Int = 0,
    @ColumnInfo(name = "remote_state")
    val remoteState: String? = null,
    @ColumnInfo(name = "remote_terminal_code")
    val remoteTerminalCode: String? = null,
    @ColumnInfo(name = "remote_result_cursor")
    val remoteResultCursor: String? = null,
    @ColumnInfo(name = "remote_expires_at")
    val remoteExpiresAt: Instant? = null,
    @ColumnInfo(name = "remote_terminal_at")
    val remoteTerminalAt: Instant? = null,
    @ColumnInfo(name = "backup_completed_at")
    val backupCompletedAt: Instant? = null,
    @ColumnInfo(name = "destructive_confirmed_at")
    val destructiveConfirmedAt: Instant? = null,
    @ColumnInfo(name = "network_may_have_started_at")
    val networkMayHaveStartedAt: Instant? = null,
    @ColumnInfo(name = "remote_terminal_persisted_at")
    val remoteTerminalPersistedAt: Instant? = null,
    @ColumnInfo(name = "ack_completed_at")
    val ackCompletedAt: Instant? = null,
    @ColumnInfo(name = "created_at")
    val createdAt: Instant,
    @ColumnInfo(name = "updated_at")
    val updatedAt: Instant,
) {
    // Replaces the generated data-class equality, which would compare the manifestData array by
    // reference; every other property is compared with ==, and manifestData matches when both
    // sides are null or both hold the same bytes. For example, two instances holding separate
    // arrays with identical bytes are equal, while one with null and one with an empty array are
    // not.
    override fun equals(other: Any?): Boolean {
        // A null or any other type returns false before any field is read.
        if (other !is SyncInitialBindingLifecycleEntity) return false
        return id == other.id &&
            accountId == other.accountId &&
            deviceId == other.deviceId &&
            flow == other.flow &&
            phase == other.phase &&
            blocker == other.blocker &&
            capturedStoreRevision == other.capturedStoreRevision &&
            lastTransitionRevision == other.lastTransitionRevision &&
            uploadSessionId == other.uploadSessionId &&
            uploadPurpose == other.uploadPurpose &&
            baseCursor == other.baseCursor &&
            ((manifestData == null && other.manifestData == null) ||
                (manifestData != null && other.manifestData != null && manifestData.contentEquals(other.manifestData))) &&
            receivedPageCount == other.receivedPageCount &&
            receivedRecordCount == other.receivedRecordCount &&
            remoteState == other.remoteState &&
            remoteTerminalCode == other.remoteTerminalCode &&
            remoteResultCursor == other.remoteResultCursor &&
            remoteExpiresAt == other.remoteExpiresAt &&
            remoteTerminalAt == other.remoteTerminalAt &&
            backupCompletedAt == other.backupCompletedAt &&
            destructiveConfirmedAt == other.destructiveConfirmedAt &&
            networkMayHaveStartedAt == other.networkMayHaveStartedAt &&
            remoteTerminalPersistedAt == other.remoteTerminalPersistedAt &&
            ackCompletedAt == other.ackCompletedAt &&
            createdAt == other.createdAt &&
            updatedAt == other.updatedAt
    }

    // Hashes only the id; this agrees with equals because equal rows always share an id, while
    // rows that differ only in other columns get the same hash.
    override fun hashCode(): Int = id.hashCode()
}
