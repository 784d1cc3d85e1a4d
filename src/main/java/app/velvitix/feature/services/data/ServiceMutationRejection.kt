package app.velvitix.feature.services.data

/** Closed reasons why a proposed service mutation must not be persisted. */
sealed interface ServiceMutationRejection {
    /** Service data does not satisfy the domain invariants. */
    data object InvalidServiceData : ServiceMutationRejection

    /** The requested service id does not exist in the current snapshot. */
    data object ServiceNotFound : ServiceMutationRejection

    /** An archived service is immutable through the active catalog. */
    data object ServiceArchived : ServiceMutationRejection

    /** A client-generated id was reused with different semantic data. */
    data object ServiceIdConflict : ServiceMutationRejection
}
