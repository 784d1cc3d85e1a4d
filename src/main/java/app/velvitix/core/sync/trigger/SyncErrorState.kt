/*
 * Lists the error kinds a SyncStatusSnapshot can carry in its errorState field.
 */
package app.velvitix.core.sync.trigger

enum class SyncErrorState { TRANSPORT, REQUIRES_LOGIN, CLIENT_OUTDATED }
