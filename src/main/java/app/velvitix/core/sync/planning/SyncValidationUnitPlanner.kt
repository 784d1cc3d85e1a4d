/*
 * Turns a list of outbox entry snapshots and a planning graph into an ordered list of transport
 * closures, each a group of push changes sent together with the IDs of the closures it depends on.
 * makePlan first validates every entry into a Candidate, then gives each pending key a closure ID:
 * schedule entities go by their work schedule, ledger entries by the root of their reversal chain,
 * linked expenses by connected component, package usages by their pending appointment, and
 * everything else stands alone. References that cross closures become prerequisite edges, which a
 * topological sort orders with ties broken by the closure ID comparator. Any failed check throws a
 * planning error with a Kind, so a call yields either a whole plan or nothing.
 */
package app.velvitix.core.sync.planning

import app.velvitix.core.sync.wire.SyncAppointmentRecord
import app.velvitix.core.sync.wire.SyncClientLedgerEntryRecord
import app.velvitix.core.sync.wire.SyncClientPackageRecord
import app.velvitix.core.sync.wire.SyncEntityType
import app.velvitix.core.sync.wire.SyncExpenseRecord
import app.velvitix.core.sync.wire.SyncPackageUsageRecord
import app.velvitix.core.sync.wire.SyncPushChange
import app.velvitix.core.sync.wire.SyncScheduleDayOverrideIntervalRecord
import app.velvitix.core.sync.wire.SyncScheduleDayOverrideRecord
import app.velvitix.core.sync.wire.SyncWireOp
import app.velvitix.core.sync.wire.SyncWireOperationRules
import app.velvitix.core.sync.wire.SyncWireRecord
import app.velvitix.core.sync.wire.SyncWorkScheduleIntervalRecord
import app.velvitix.core.sync.wire.SyncWorkScheduleRecord
import app.velvitix.core.sync.wire.SyncWorkScheduleVersionRecord
import java.util.PriorityQueue
import java.util.UUID

/**
 * Builds ordered push closures from an outbox snapshot and its planning graph.
 */
internal object SyncValidationUnitPlanner {
    /**
     * Returns an empty plan for empty input; otherwise the first failed check throws and no
     * partial plan is built.
     */
    fun makePlan(
        entries: List<SyncOutboxEntrySnapshot>,
        graph: SyncPlanningGraphSnapshot,
    ): SyncValidationUnitPlan {
        // Validation runs in outbox order, so the first bad entry in that order is the one
        // reported; sorting by key afterwards makes every later map, grouping and tie independent
        // of outbox order.
        val candidates = validatedCandidates(entries, graph)
            .sortedWith(compareBy(SyncPlanningOrdering.keyComparator) { it.key })
        if (candidates.isEmpty()) {
            return SyncValidationUnitPlan(emptyList())
        }

        // Lets schedule and expense resolution tell changes in this batch from records that exist
        // only in the graph.
        val pendingKeys = candidates.mapTo(HashSet()) { it.key }
        val resolvedScheduleRoots = resolvedScheduleRoots(candidates, pendingKeys, graph)
        // Ledger resolution takes no pending set because it walks reversal chains through entries
        // that need not be pending.
        val resolvedLedgerTargets = resolvedLedgerTargets(candidates, graph)
        val resolvedExpenseClosureIds = resolvedExpenseClosureIds(candidates, pendingKeys, graph)

        // Only appointments pending in this batch can absorb package usages; a usage whose
        // appointment is not pending falls through to the generic cases below.
        val appointmentIds = candidates
            .mapNotNull { (key, _) -> key.entityId.takeIf {
                key.entityType == SyncEntityType.APPOINTMENT
            } }
            .toHashSet()

        val closureIdByKey = HashMap<SyncOutboxKey, SyncTransportClosureId>(candidates.size)
        for (candidate in candidates) {
            // Branch order matters: appointment and package usage cases win before the type
            // checks. For example, a usage pointing at appointment A gets Appointment(A) when A is
            // pending, and Singleton(own key) when it is not.
            val closureId = when (val record = candidate.record) {
                is SyncAppointmentRecord ->
                    SyncTransportClosureId.Appointment(candidate.key.entityId)

                is SyncPackageUsageRecord if record.appointmentId in appointmentIds -> {
                    SyncTransportClosureId.Appointment(record.appointmentId)
                }

                else -> {
                    when {
                        // resolvedScheduleRoots fills this map for every schedule-typed candidate
                        // or throws first, so the fallback error here only guards the lookup.
                        candidate.key.entityType.isScheduleEntity() ->
                            SyncTransportClosureId.WorkSchedule(
                                resolvedScheduleRoots[candidate.key]
                                    ?: throw planningError(
                                        SyncValidationPlanningException.Kind
                                            .UNRESOLVED_SCHEDULE_ROOT,
                                        candidate.key,
                                    ),
                            )

                        // resolvedLedgerTargets fills entries only for keys typed
                        // CLIENT_LEDGER_ENTRY; a ledger record whose key lacks an entry throws
                        // CYCLIC_DEPENDENCIES here.
                        candidate.record is SyncClientLedgerEntryRecord ->
                            SyncTransportClosureId.LedgerTarget(
                                resolvedLedgerTargets[candidate.key]
                                    ?: throw planningError(
                                        SyncValidationPlanningException.Kind
                                            .CYCLIC_DEPENDENCIES,
                                        candidate.key,
                                    ),
                            )

                        // Linked expense corrections share one closure.
                        candidate.record is SyncExpenseRecord ->
                            resolvedExpenseClosureIds[candidate.key]
                                ?: throw planningError(
                                    SyncValidationPlanningException.Kind
                                        .CYCLIC_DEPENDENCIES,
                                    candidate.key,
                                )

                        else -> SyncTransportClosureId.Singleton(candidate.key)
                    }
                }
            }

            // Holds only pending keys, so a lookup miss below means the referenced record is not
            // part of this batch.
            closureIdByKey[candidate.key] = closureId
        }

        // Insertion order keeps candidates of each group in key order; the final order of groups
        // and changes is set later by the topological sort and orderedCandidates.
        val changesByClosureId = LinkedHashMap<
            SyncTransportClosureId,
            MutableList<Candidate>,
            >()
        for (candidate in candidates) {
            changesByClosureId.getOrPut(closureIdByKey.getValue(candidate.key)) {
                ArrayList()
            }.add(candidate)
        }

        // Every closure gets an empty prerequisite set up front, so the getValue calls below
        // cannot fail.
        val prerequisitesByClosureId = changesByClosureId.keys.associateWithTo(HashMap()) {
            HashSet<SyncTransportClosureId>()
        }

        for (candidate in candidates) {
            val ownerClosureId = closureIdByKey.getValue(candidate.key)
            // Each reference must exist in the graph, pending or not. A reference to a non-pending
            // record is already satisfied and adds no edge, and one inside the same closure adds
            // none either. Example: an appointment referencing client C, pending as Singleton(C),
            // gains Singleton(C) as a prerequisite.
            for (dependencyKey in references(candidate.record)) {
                if (graph.record(dependencyKey) == null) {
                    throw planningError(
                        SyncValidationPlanningException.Kind.MISSING_REFERENCE,
                        "${candidate.key}->$dependencyKey",
                    )
                }
                val dependencyClosureId = closureIdByKey[dependencyKey] ?: continue
                if (dependencyClosureId != ownerClosureId) {
                    prerequisitesByClosureId.getValue(ownerClosureId).add(dependencyClosureId)
                }
            }
        }

        // Throws CYCLIC_DEPENDENCIES when the closure edges form a cycle.
        val orderedClosureIds = topologicallyOrderedClosureIds(
            closureIds = changesByClosureId.keys,
            prerequisitesByClosure = prerequisitesByClosureId,
        )

        // Prerequisite IDs are sorted so the same input always yields the same plan.
        return SyncValidationUnitPlan(
            closures = orderedClosureIds.map { closureId ->
                val orderedCandidates = orderedCandidates(
                    candidates = changesByClosureId.getValue(closureId),
                    closureId = closureId,
                )
                SyncTransportClosure(
                    id = closureId,
                    changes = orderedCandidates.map { (_, _, plannedChange) -> plannedChange },
                    prerequisiteIds = prerequisitesByClosureId.getValue(closureId)
                        .sortedWith(SyncPlanningOrdering.closureIdComparator),
                )
            },
        )
    }

    @Throws(SyncValidationPlanningException::class)
    private fun validatedCandidates(
        entries: List<SyncOutboxEntrySnapshot>,
        graph: SyncPlanningGraphSnapshot,
    ): List<Candidate> {
        // Row IDs and entity keys are checked separately: two rows for the same entity fail even
        // when their row IDs differ.
        val seenRowIds = HashSet<Any>()
        val seenEntityKeys = HashSet<SyncOutboxKey>()
        return entries.map { entry ->
            if (!seenRowIds.add(entry.rowId)) {
                throw planningError(
                    SyncValidationPlanningException.Kind.DUPLICATE_OUTBOX_ROW,
                    entry.rowId,
                )
            }
            // An entry already claimed by an in-flight batch fails the whole plan instead of being
            // skipped.
            if (entry.inFlightBatchId != null) {
                throw planningError(
                    SyncValidationPlanningException.Kind.ENTRY_ALREADY_IN_FLIGHT,
                    entry.rowId,
                )
            }
            // Checks run in a fixed order, row ID, in-flight, type, operation, key, graph record,
            // then operation against record, and the first failure wins.
            val entityType = SyncEntityType.fromRawValue(entry.entityTypeRawValue)
                ?: throw planningError(
                    SyncValidationPlanningException.Kind.INVALID_ENTITY_TYPE,
                    entry.rowId,
                )
            val operation = SyncWireOp.fromRawValue(entry.opRawValue)
                ?: throw planningError(
                    SyncValidationPlanningException.Kind.INVALID_OPERATION,
                    entry.rowId,
                )
            val key = SyncOutboxKey(entityType = entityType, entityId = entry.entityId)
            if (!seenEntityKeys.add(key)) {
                throw planningError(
                    SyncValidationPlanningException.Kind.DUPLICATE_OUTBOX_KEY,
                    key,
                )
            }
            val record = graph.record(key)
                ?: throw planningError(
                    SyncValidationPlanningException.Kind.MISSING_GRAPH_RECORD,
                    key,
                )
            // Rejects an operation the rules do not allow for the record found in the graph.
            if (!SyncWireOperationRules.isValid(operation, record)) {
                throw planningError(
                    SyncValidationPlanningException.Kind.OPERATION_DOES_NOT_MATCH_RECORD,
                    key,
                )
            }
            // The push change carries the graph record, not anything stored in the outbox entry.
            Candidate(
                key = key,
                record = record,
                plannedChange = SyncPlannedChange(
                    sourceOutboxEntry = entry,
                    change = SyncPushChange(
                        entityType = entityType,
                        op = operation,
                        record = record,
                    ),
                ),
            )
        }
    }

    @Throws(SyncValidationPlanningException::class)
    private fun resolvedScheduleRoots(
        candidates: List<Candidate>,
        pendingKeys: Set<SyncOutboxKey>,
        graph: SyncPlanningGraphSnapshot,
    ): Map<SyncOutboxKey, UUID> {
        // Maps every pending schedule entity, the root itself included, to its work schedule ID.
        val roots = HashMap<SyncOutboxKey, UUID>()
        for (candidate in candidates) {
            if (!candidate.key.entityType.isScheduleEntity()) {
                continue
            }
            // scheduleRootId already verifies each parent hop exists with the expected record
            // type.
            val rootId = scheduleRootId(candidate, graph)
            roots[candidate.key] = rootId
            val rootKey = SyncOutboxKey(
                entityType = SyncEntityType.WORK_SCHEDULE,
                entityId = rootId,
            )
            if (graph.record(rootKey) == null) {
                throw planningError(
                    SyncValidationPlanningException.Kind.UNRESOLVED_SCHEDULE_ROOT,
                    candidate.key,
                )
            }
            // A child schedule change requires its work schedule to be pending as well. Example:
            // an interval change under schedule S with S absent from the outbox throws
            // MISSING_SCHEDULE_ROOT_CHANGE carrying S's ID; a pending S itself always passes.
            if (candidate.key != rootKey && rootKey !in pendingKeys) {
                throw planningError(
                    SyncValidationPlanningException.Kind
                        .MISSING_SCHEDULE_ROOT_CHANGE,
                    rootId,
                )
            }
        }
        return roots
    }

    /**
     * Groups pending expenses linked through `replacesExpenseId` into one
     * closure per connected component, identified by the smallest entity ID
     * of the component.
     */
    @Throws(SyncValidationPlanningException::class)
    private fun resolvedExpenseClosureIds(
        candidates: List<Candidate>,
        pendingKeys: Set<SyncOutboxKey>,
        graph: SyncPlanningGraphSnapshot,
    ): Map<SyncOutboxKey, SyncTransportClosureId> {
        // Selection is by key type; the record type is checked per candidate below.
        val expenseCandidates = candidates.filter {
            it.key.entityType == SyncEntityType.EXPENSE
        }
        // Each expense candidate starts with an empty neighbor set, so getValue below holds for
        // every one of them.
        val neighbors = expenseCandidates.associateByTo(
            HashMap(),
            { it.key },
            { HashSet<SyncOutboxKey>() },
        )

        // Links are undirected. A replaced expense outside this batch adds no
        // link.
        for (candidate in expenseCandidates) {
            // An EXPENSE-typed key whose record is not an expense gets no links and forms a
            // component of one.
            val expense = candidate.record as? SyncExpenseRecord ?: continue
            val replacedId = expense.replacesExpenseId ?: continue
            val replacedKey = SyncOutboxKey(SyncEntityType.EXPENSE, replacedId)
            // The replaced expense must exist in the graph even when it is not pending.
            if (graph.record(replacedKey) == null) {
                throw planningError(
                    SyncValidationPlanningException.Kind.MISSING_REFERENCE,
                    "${candidate.key}->$replacedKey",
                )
            }
            // Both directions are recorded so the walk below finds the same component from either
            // end.
            if (replacedKey in pendingKeys) {
                neighbors.getValue(candidate.key).add(replacedKey)
                neighbors.getOrPut(replacedKey) { HashSet() }.add(candidate.key)
            }
        }

        val result = HashMap<SyncOutboxKey, SyncTransportClosureId>()
        val visited = HashSet<SyncOutboxKey>()
        // Starting roots are taken in key order, and visited skips keys already placed, so each
        // component is walked exactly once.
        for (root in expenseCandidates.map { it.key }.sortedWith(SyncPlanningOrdering.keyComparator)) {
            if (root in visited) continue
            // Iterative depth-first walk; adding to component before pushing neighbors stops
            // revisits on cycles.
            val stack = ArrayDeque<SyncOutboxKey>(listOf(root))
            val component = HashSet<SyncOutboxKey>()
            while (stack.isNotEmpty()) {
                val key = stack.removeLast()
                if (!component.add(key)) continue
                stack.addAll(neighbors[key].orEmpty())
            }
            visited.addAll(component)

            // The smallest ID by string form does not depend on which member started the walk.
            // Since component always contains root, the minimum is never null and the throw is not
            // reached.
            val stableId = component
                .map { it.entityId }
                .minWithOrNull(compareBy { it.toString() })
                ?: throw planningError(
                    SyncValidationPlanningException.Kind.CYCLIC_DEPENDENCIES,
                    root,
                )
            val closureId = SyncTransportClosureId.ExpenseComponent(stableId)
            for (key in component) {
                result[key] = closureId
            }
        }
        return result
    }

    /**
     * Follows parent links up to the work schedule: interval to version to schedule, and day
     * override interval to day override to schedule. A missing or wrongly typed hop, or a
     * non-schedule record, throws UNRESOLVED_SCHEDULE_ROOT against the candidate's key.
     */
    @Throws(SyncValidationPlanningException::class)
    private fun scheduleRootId(
        candidate: Candidate,
        graph: SyncPlanningGraphSnapshot,
    ): UUID {
        val record = candidate.record
        return when (record) {
            is SyncWorkScheduleRecord -> record.id

            is SyncWorkScheduleVersionRecord -> {
                val rootKey = SyncOutboxKey(
                    SyncEntityType.WORK_SCHEDULE,
                    record.workScheduleId,
                )
                requireGraphRecord<SyncWorkScheduleRecord>(graph, rootKey, candidate.key)
                record.workScheduleId
            }

            is SyncWorkScheduleIntervalRecord -> {
                val versionKey = SyncOutboxKey(
                    SyncEntityType.WORK_SCHEDULE_VERSION,
                    record.scheduleVersionId,
                )
                val version = requireGraphRecord<SyncWorkScheduleVersionRecord>(
                    graph,
                    versionKey,
                    candidate.key,
                )
                val rootKey = SyncOutboxKey(
                    SyncEntityType.WORK_SCHEDULE,
                    version.workScheduleId,
                )
                requireGraphRecord<SyncWorkScheduleRecord>(graph, rootKey, candidate.key)
                version.workScheduleId
            }

            is SyncScheduleDayOverrideRecord -> {
                val rootKey = SyncOutboxKey(
                    SyncEntityType.WORK_SCHEDULE,
                    record.workScheduleId,
                )
                requireGraphRecord<SyncWorkScheduleRecord>(graph, rootKey, candidate.key)
                record.workScheduleId
            }

            is SyncScheduleDayOverrideIntervalRecord -> {
                // Resolved through the owning day override.
                val overrideKey = SyncOutboxKey(
                    SyncEntityType.SCHEDULE_DAY_OVERRIDE,
                    record.dayOverrideId,
                )
                val override = requireGraphRecord<SyncScheduleDayOverrideRecord>(
                    graph,
                    overrideKey,
                    candidate.key,
                )
                val rootKey = SyncOutboxKey(
                    SyncEntityType.WORK_SCHEDULE,
                    override.workScheduleId,
                )
                requireGraphRecord<SyncWorkScheduleRecord>(graph, rootKey, candidate.key)
                override.workScheduleId
            }

            else -> throw planningError(
                SyncValidationPlanningException.Kind.UNRESOLVED_SCHEDULE_ROOT,
                candidate.key,
            )
        }
    }

    /**
     * The reified type makes the safe cast check the actual record class, so absence and a wrong
     * type give the same error, reported against the owner rather than the looked-up key.
     */
    @Throws(SyncValidationPlanningException::class)
    private inline fun <reified Record : SyncWireRecord> requireGraphRecord(
        graph: SyncPlanningGraphSnapshot,
        key: SyncOutboxKey,
        owner: SyncOutboxKey,
    ): Record = graph.record(key) as? Record
        ?: throw planningError(
            SyncValidationPlanningException.Kind.UNRESOLVED_SCHEDULE_ROOT,
            owner,
        )

    /**
     * Resolves each ledger entry to the root of its reversal chain, following
     * `reversesEntryId` through entries that need not be pending. Every key on
     * a resolved path is cached.
     */
    @Throws(SyncValidationPlanningException::class)
    private fun resolvedLedgerTargets(
        candidates: List<Candidate>,
        graph: SyncPlanningGraphSnapshot,
    ): Map<SyncOutboxKey, UUID> {
        // resolved holds only pending entries, while cache also keeps intermediate entries met on
        // a chain and is shared across candidates so each chain is walked once.
        val resolved = HashMap<SyncOutboxKey, UUID>()
        val cache = HashMap<SyncOutboxKey, UUID>()
        for (candidate in candidates) {
            if (candidate.key.entityType != SyncEntityType.CLIENT_LEDGER_ENTRY) continue
            resolved[candidate.key] = ledgerTargetId(
                owner = candidate.key,
                graph = graph,
                cachedTargets = cache,
            )
        }
        return resolved
    }

    /**
     * Walks reversesEntryId until an entry with no parent and returns that entry's ID. Example: C
     * reverses B, B reverses A, A reverses nothing: path becomes C, B, A and all three are cached
     * to A, so a later lookup of B returns at once.
     */
    @Throws(SyncValidationPlanningException::class)
    private fun ledgerTargetId(
        owner: SyncOutboxKey,
        graph: SyncPlanningGraphSnapshot,
        cachedTargets: MutableMap<SyncOutboxKey, UUID>,
    ): UUID {
        var current = owner
        val path = mutableListOf<SyncOutboxKey>()
        val visited = HashSet<SyncOutboxKey>()
        while (true) {
            // On a cache hit every key walked so far in this call inherits the cached target.
            cachedTargets[current]?.let { targetId ->
                for (key in path) cachedTargets[key] = targetId
                return targetId
            }
            // Revisiting a key within one walk means the reversal links loop, reported against the
            // entry the walk began from.
            if (!visited.add(current)) {
                throw planningError(
                    SyncValidationPlanningException.Kind.CYCLIC_DEPENDENCIES,
                    owner,
                )
            }
            path += current
            // A chain member that is absent or not a ledger entry is reported as a missing
            // reference from the owner.
            val record = graph.record(current) as? SyncClientLedgerEntryRecord
                ?: throw planningError(
                    SyncValidationPlanningException.Kind.MISSING_REFERENCE,
                    "$owner->$current",
                )
            val parentId = record.reversesEntryId
            if (parentId == null) {
                for (key in path) cachedTargets[key] = record.id
                return record.id
            }
            current = SyncOutboxKey(SyncEntityType.CLIENT_LEDGER_ENTRY, parentId)
        }
    }

    /**
     * Collects the keys a record points to; the set drops duplicates, such as two service lines
     * naming one service. Sorting fixes the order in which edges are added and in which a missing
     * reference is reported. Record types not listed have no references and never gain
     * prerequisites.
     */
    private fun references(record: SyncWireRecord): List<SyncOutboxKey> = buildSet {
        when (record) {
            is SyncExpenseRecord -> {
                record.replacesExpenseId?.let {
                    add(SyncOutboxKey(SyncEntityType.EXPENSE, it))
                }
            }

            is SyncWorkScheduleVersionRecord -> {
                add(SyncOutboxKey(SyncEntityType.WORK_SCHEDULE, record.workScheduleId))
            }

            is SyncWorkScheduleIntervalRecord -> {
                add(
                    SyncOutboxKey(
                        SyncEntityType.WORK_SCHEDULE_VERSION,
                        record.scheduleVersionId,
                    ),
                )
            }

            is SyncScheduleDayOverrideRecord -> {
                add(SyncOutboxKey(SyncEntityType.WORK_SCHEDULE, record.workScheduleId))
            }

            is SyncScheduleDayOverrideIntervalRecord -> {
                add(
                    SyncOutboxKey(
                        SyncEntityType.SCHEDULE_DAY_OVERRIDE,
                        record.dayOverrideId,
                    ),
                )
            }

            is SyncClientPackageRecord -> {
                add(SyncOutboxKey(SyncEntityType.CLIENT, record.clientId))
            }

            is SyncAppointmentRecord -> {
                add(SyncOutboxKey(SyncEntityType.CLIENT, record.clientId))
                record.plannedPackageId?.let {
                    add(SyncOutboxKey(SyncEntityType.CLIENT_PACKAGE, it))
                }
                for (line in record.serviceLines) {
                    // Lines without a catalog service add no reference.
                    line.serviceId?.let {
                        add(SyncOutboxKey(SyncEntityType.SERVICE, it))
                    }
                }
            }

            is SyncPackageUsageRecord -> {
                add(SyncOutboxKey(SyncEntityType.CLIENT_PACKAGE, record.packageId))
                // When the usage shares its appointment's closure, this reference adds no edge.
                add(SyncOutboxKey(SyncEntityType.APPOINTMENT, record.appointmentId))
            }

            is SyncClientLedgerEntryRecord -> {
                add(SyncOutboxKey(SyncEntityType.CLIENT, record.clientId))
                record.appointmentId?.let {
                    add(SyncOutboxKey(SyncEntityType.APPOINTMENT, it))
                }
                record.packageId?.let {
                    add(SyncOutboxKey(SyncEntityType.CLIENT_PACKAGE, it))
                }
                // A reversed entry resolves to the same chain root as the entry reversing it, so
                // when both are pending this reference stays inside one closure and adds no edge.
                record.reversesEntryId?.let {
                    add(SyncOutboxKey(SyncEntityType.CLIENT_LEDGER_ENTRY, it))
                }
            }

            else -> Unit
        }
    }.sortedWith(SyncPlanningOrdering.keyComparator)

    /**
     * Orders changes inside one closure; ID strings are the last key so no two candidates tie.
     */
    private fun orderedCandidates(
        candidates: List<Candidate>,
        closureId: SyncTransportClosureId,
    ): List<Candidate> {
        if (closureId is SyncTransportClosureId.LedgerTarget) {
            // The target entry first, then by creation time and entity ID.
            return candidates.sortedWith(
                compareBy(
                    { it.key.entityId != closureId.id },
                    { it.record.createdAt },
                    { it.key.entityId.toString() },
                ),
            )
        }
        if (closureId is SyncTransportClosureId.ExpenseComponent) {
            // Oldest records first, then by entity ID.
            return candidates.sortedWith(
                compareBy(
                    { it.record.createdAt },
                    { it.key.entityId.toString() },
                ),
            )
        }
        // Other closures order by the entity type's dependency rank, so within a schedule closure
        // the types follow that rank.
        return candidates.sortedWith(
            compareBy(
                { it.key.entityType.dependencyRank },
                { it.key.entityId.toString() },
            ),
        )
    }

    /**
     * Kahn's algorithm: a closure becomes ready once all its prerequisites have been emitted.
     */
    @Throws(SyncValidationPlanningException::class)
    private fun topologicallyOrderedClosureIds(
        closureIds: Collection<SyncTransportClosureId>,
        prerequisitesByClosure: Map<SyncTransportClosureId, Set<SyncTransportClosureId>>,
    ): List<SyncTransportClosureId> {
        val indegree = HashMap<SyncTransportClosureId, Int>(closureIds.size)
        for (closureId in closureIds) {
            // Indegree is the number of distinct prerequisites, since they are stored in a set.
            indegree[closureId] = prerequisitesByClosure.getOrElse(closureId) {
                emptySet()
            }.size
        }

        // Reverse edges, so emitting a closure can reach every closure waiting on it.
        val dependentsByPrerequisite = HashMap<
            SyncTransportClosureId,
            MutableSet<SyncTransportClosureId>,
            >()
        for ((closureId, prerequisites) in prerequisitesByClosure) {
            for (prerequisite in prerequisites) {
                dependentsByPrerequisite.getOrPut(prerequisite) {
                    HashSet()
                }.add(closureId)
            }
        }

        // The priority queue always takes the smallest ready closure by the comparator, which
        // keeps the order deterministic among independent closures.
        val available = PriorityQueue<SyncTransportClosureId>(SyncPlanningOrdering.closureIdComparator)
        for ((closureId, count) in indegree) {
            if (count == 0) {
                available.add(closureId)
            }
        }

        val ordered = ArrayList<SyncTransportClosureId>(closureIds.size)
        while (true) {
            val next = available.poll() ?: break
            ordered += next
            for (dependent in dependentsByPrerequisite.getOrElse(next) { emptySet() }) {
                val remaining = indegree[dependent]
                // A dependent absent from the indegree map or already at zero stops planning with
                // CYCLIC_DEPENDENCIES.
                if (remaining == null || remaining <= 0) {
                    throw planningError(
                        SyncValidationPlanningException.Kind.CYCLIC_DEPENDENCIES,
                        dependent,
                    )
                }
                indegree[dependent] = remaining - 1
                // A count of one before the decrement means this was the last prerequisite
                // outstanding.
                if (remaining == 1) {
                    available.add(dependent)
                }
            }
        }

        // Closures on or behind a cycle never reach zero. Example: X needs Y and Y needs X; both
        // start at one, the queue starts empty, and zero of two are ordered.
        if (ordered.size != closureIds.size) {
            throw planningError(
                SyncValidationPlanningException.Kind.CYCLIC_DEPENDENCIES,
                "unordered",
            )
        }
        return ordered
    }

    /**
     * These five types are grouped into one closure per work schedule.
     */
    private fun SyncEntityType.isScheduleEntity(): Boolean =
        when (this) {
            SyncEntityType.WORK_SCHEDULE,
            SyncEntityType.WORK_SCHEDULE_VERSION,
            SyncEntityType.WORK_SCHEDULE_INTERVAL,
            SyncEntityType.SCHEDULE_DAY_OVERRIDE,
            SyncEntityType.SCHEDULE_DAY_OVERRIDE_INTERVAL,
            -> true

            else -> false
        }

    /**
     * record is the graph record for key and is the same record carried inside plannedChange.
     */
    private data class Candidate(
        val key: SyncOutboxKey,
        val record: SyncWireRecord,
        val plannedChange: SyncPlannedChange,
    )
}
