/*
 * Builds the app's data-layer object graph by passing one shared set of repositories to
 * feature-level read models and write objects, which are then exposed as public properties. Reads
 * take repositories directly. Writes take a transaction runner plus an id function bound to the
 * one injected generator. Appointment, completion and lifecycle writes share a single runner that
 * wraps the raw runner with the change signal, while every other write uses the raw runner.
 * Property initializers run top to bottom, so each collaborator must be declared above the
 * properties that use it. Several constructor parameters have defaults that emit empty or null
 * results, so a graph can be built with only the required repositories and runner.
 */
package app.velvitix.app.environment

import app.velvitix.core.common.id.UuidGenerator
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.repository.AppointmentRepository
import app.velvitix.core.data.repository.AppointmentServiceLineRepository
import app.velvitix.core.data.repository.CalendarBlockRepository
import app.velvitix.core.data.repository.CalendarRepository
import app.velvitix.core.data.repository.ClientLedgerRepository
import app.velvitix.core.data.repository.ClientPackageRepository
import app.velvitix.core.data.repository.ClientRepository
import app.velvitix.core.data.repository.ExpenseRepository
import app.velvitix.core.data.repository.PackageUsageRepository
import app.velvitix.core.data.repository.ScheduleDayOverrideIntervalRepository
import app.velvitix.core.data.repository.ScheduleDayOverrideRepository
import app.velvitix.core.data.repository.ServiceRepository
import app.velvitix.core.data.repository.TodayRepository
import app.velvitix.core.data.repository.WorkScheduleIntervalRepository
import app.velvitix.core.data.repository.WorkScheduleRepository
import app.velvitix.core.data.repository.WorkScheduleSnapshotRepository
import app.velvitix.core.data.repository.WorkScheduleVersionRepository
import app.velvitix.core.data.transaction.AppointmentChangeSignal
import app.velvitix.core.data.transaction.AppointmentChangeSignallingTransactionRunner
import app.velvitix.core.data.transaction.VelvitixTransactionRunner
import app.velvitix.core.domain.scheduling.RegularAppointmentTailCounts
import app.velvitix.feature.accounting.data.AccountingCompletedAppointmentCountSource
import app.velvitix.feature.accounting.data.AccountingDashboardQueries
import app.velvitix.feature.accounting.data.AccountingOperationsContextReadSource
import app.velvitix.feature.accounting.data.AccountingOperationsContextSnapshot
import app.velvitix.feature.accounting.data.AccountingRecentOperationContextReadSource
import app.velvitix.feature.accounting.data.ClientAccountingQueries
import app.velvitix.feature.accounting.data.ClientLedgerMutations
import app.velvitix.feature.appointments.data.AppointmentCompletionMutations
import app.velvitix.feature.appointments.data.AppointmentDetailReadSource
import app.velvitix.feature.appointments.data.AppointmentEditorQueries
import app.velvitix.feature.appointments.data.AppointmentLifecycleMutations
import app.velvitix.feature.appointments.data.AppointmentMutations
import app.velvitix.feature.appointments.data.AppointmentPlannerAvailabilityQueries
import app.velvitix.feature.clients.data.ClientDetailQueries
import app.velvitix.feature.clients.data.ClientMutations
import app.velvitix.feature.clients.data.ClientQueries
import app.velvitix.feature.expenses.data.ExpenseMutations
import app.velvitix.feature.packages.data.AccountingPackagesOverviewReadSource
import app.velvitix.feature.packages.data.AccountingPackagesOverviewSnapshot
import app.velvitix.feature.packages.data.ClientPackageMutations
import app.velvitix.feature.packages.data.ClientPackageQueries
import app.velvitix.feature.scheduling.data.CalendarBlockMutations
import app.velvitix.feature.scheduling.data.RepositorySchedulingWarningDetailsSource
import app.velvitix.feature.scheduling.data.ScheduleDayOverrideMutations
import app.velvitix.feature.scheduling.data.SchedulingQueries
import app.velvitix.feature.scheduling.data.WorkScheduleMutations
import app.velvitix.feature.services.data.ServiceMutations
import app.velvitix.feature.services.data.ServiceQueries
import app.velvitix.feature.settings.data.RegularAppointmentTailCountSource
import app.velvitix.feature.today.data.TodayQueries

import kotlinx.coroutines.flow.flowOf

/**
 * Aggregates the application's BC-named data-layer collaborators and exposes them under the
 * feature-facing (`clientQueries`, `appointmentMutations`, …) names the presentation graph consumes.
 */
internal class AppPersistence(
    val clientRepository: ClientRepository,
    val appointmentRepository: AppointmentRepository,
    val todayRepository: TodayRepository,
    val clientLedgerRepository: ClientLedgerRepository,
    val expenseRepository: ExpenseRepository,
    val clientPackageRepository: ClientPackageRepository,
    val packageUsageRepository: PackageUsageRepository,
    val serviceRepository: ServiceRepository,
    val appointmentServiceLineRepository: AppointmentServiceLineRepository,
    val calendarBlockRepository: CalendarBlockRepository,
    val calendarRepository: CalendarRepository,
    val workScheduleRepository: WorkScheduleRepository,
    val workScheduleVersionRepository: WorkScheduleVersionRepository,
    val workScheduleIntervalRepository: WorkScheduleIntervalRepository,
    val scheduleDayOverrideRepository: ScheduleDayOverrideRepository,
    val scheduleDayOverrideIntervalRepository: ScheduleDayOverrideIntervalRepository,
    accountingCompletedAppointmentCountSource: AccountingCompletedAppointmentCountSource,
    val accountingRecentOperationContextSource: AccountingRecentOperationContextReadSource,
    // The read backing the accounting operations context. Defaults to a source that emits the
    // empty snapshot, so a graph built without it still works.
    val accountingOperationsContextSource: AccountingOperationsContextReadSource =
        AccountingOperationsContextReadSource { flowOf(EntityMappingResult.Success(AccountingOperationsContextSnapshot.EMPTY)) },
    // The read backing the accounting packages overview. Defaults to a source that emits an
    // overview with three empty lists.
    val accountingPackagesOverviewSource: AccountingPackagesOverviewReadSource =
        AccountingPackagesOverviewReadSource { flowOf(EntityMappingResult.Success(AccountingPackagesOverviewSnapshot(emptyList(), emptyList(), emptyList()))) },
    val transactionRunner: VelvitixTransactionRunner,
    uuidGenerator: UuidGenerator,
    /**
     * The publish bus the appointment transaction runner signals after appointment-state-mutating
     * transactions. It is injected so the same instance can be shared with other parts of the graph.
     */
    val appointmentChangeSignal: AppointmentChangeSignal = AppointmentChangeSignal(),
    // The published work-schedule snapshot read. Defaults to a source that emits an empty (null)
    // snapshot.
    workScheduleSnapshotRepository: WorkScheduleSnapshotRepository =
        WorkScheduleSnapshotRepository { flowOf(EntityMappingResult.Success(null)) },
    // The appointment detail read. Defaults to a source that resolves every id to null.
    val appointmentDetailQueries: AppointmentDetailReadSource =
        AppointmentDetailReadSource { flowOf(EntityMappingResult.Success(null)) },
    // The regular-appointments tail-coverage probe. Defaults to empty tail counts.
    val regularAppointmentTailCountSource: RegularAppointmentTailCountSource =
        RegularAppointmentTailCountSource { RegularAppointmentTailCounts.EMPTY },
) {
    // Reads.
    val clientQueries = ClientQueries(clientRepository = clientRepository)
    // This read and clientAccountingQueries are given the same four repository instances by named
    // argument. Any change to which repositories one of them receives does not carry over to the
    // other.
    val clientDetailQueries =
        ClientDetailQueries(
            clientRepository = clientRepository,
            appointmentRepository = appointmentRepository,
            clientPackageRepository = clientPackageRepository,
            packageUsageRepository = packageUsageRepository,
        )
    // The client-scoped accounting balance read-model.
    val clientAccountingQueries =
        ClientAccountingQueries(
            clientRepository = clientRepository,
            appointmentRepository = appointmentRepository,
            clientPackageRepository = clientPackageRepository,
            packageUsageRepository = packageUsageRepository,
        )
    // Accounting dashboard read-model, fed by the injected completed-appointment count source.
    val accountingDashboardQueries =
        AccountingDashboardQueries(
            clientRepository = clientRepository,
            completedAppointmentCountSource = accountingCompletedAppointmentCountSource,
        )
    // This uses the same four repositories as the client detail and accounting reads, listed in a
    // different order. Because the arguments are named, the order here does not have to match the
    // constructor.
    val clientPackageQueries =
        ClientPackageQueries(
            clientPackageRepository = clientPackageRepository,
            clientRepository = clientRepository,
            packageUsageRepository = packageUsageRepository,
            appointmentRepository = appointmentRepository,
        )
    // Mutations — writes go through the supplied transaction runner; `uuidGenerator::generate`
    // binds `() -> UUID` to each id seam.
    val clientMutations = ClientMutations(transactionRunner, uuidGenerator::generate)

    // Appointment-planning slices.
    val appointmentEditorQueries =
        AppointmentEditorQueries(
            clientRepository = clientRepository,
            appointmentRepository = appointmentRepository,
            serviceRepository = serviceRepository,
            appointmentServiceLineRepository = appointmentServiceLineRepository,
            clientPackageRepository = clientPackageRepository,
            packageUsageRepository = packageUsageRepository,
            workScheduleSnapshotRepository = workScheduleSnapshotRepository,
        )

    // This takes the workScheduleSnapshotRepository constructor parameter, which
    // appointmentEditorQueries and schedulingQueries also receive. All three therefore read from
    // the same snapshot source, which is the empty null-emitting default unless the caller
    // supplies one.
    val appointmentPlannerAvailabilityQueries =
        AppointmentPlannerAvailabilityQueries(
            workScheduleSnapshotRepository = workScheduleSnapshotRepository,
            appointmentRepository = appointmentRepository,
            calendarBlockRepository = calendarBlockRepository,
            clientRepository = clientRepository,
        )

    // The raw runner wrapped in the change signaller, so it backs every appointment-state-mutating
    // slice below (appointment/completion/lifecycle). The other mutations write through the raw
    // [transactionRunner].
    private val appointmentTransactionRunner: VelvitixTransactionRunner = AppointmentChangeSignallingTransactionRunner(transactionRunner, appointmentChangeSignal)

    // This runs its transactions through appointmentTransactionRunner rather than the raw runner.
    // That property is declared above because initializers run in order, so moving this line
    // higher would read the runner before it is set.
    val appointmentMutations = AppointmentMutations(appointmentTransactionRunner, uuidGenerator::generate)

    // This uses the same wrapped runner instance as appointmentMutations, so completion writes
    // reach the same appointmentChangeSignal instance.
    val appointmentCompletionMutations =
        AppointmentCompletionMutations(appointmentTransactionRunner, uuidGenerator::generate)

    // This is the third and last user of the wrapped runner. Any new write that changes
    // appointment state should likewise be given appointmentTransactionRunner, not
    // transactionRunner, if it must reach the change signal.
    val appointmentLifecycleMutations =
        AppointmentLifecycleMutations(appointmentTransactionRunner, uuidGenerator::generate)

    // Ledger writes go through the raw transactionRunner, so they do not pass through the
    // change-signalling wrapper.
    val clientLedgerMutations = ClientLedgerMutations(transactionRunner, uuidGenerator::generate)

    // Expense writes use the raw runner and get their ids from the same generator as every other
    // write object.
    val expenseMutations = ExpenseMutations(transactionRunner, uuidGenerator::generate)

    // Package writes use the raw runner, so they do not pass through the appointment
    // change-signalling wrapper.
    val clientPackageMutations = ClientPackageMutations(transactionRunner, uuidGenerator::generate)

    // This read is built from serviceRepository alone.
    val serviceQueries = ServiceQueries(serviceRepository = serviceRepository)

    // Service writes follow the same raw-runner and id-function pattern as the other
    // non-appointment write objects.
    val serviceMutations = ServiceMutations(transactionRunner, uuidGenerator::generate)

    // Scheduling slices.
    val schedulingQueries = SchedulingQueries(workScheduleSnapshotRepository, calendarBlockRepository, calendarRepository)
    // These arguments are passed by position, so they must keep the constructor's parameter order.
    // Swapping two repositories of different types would fail to compile, while reordering
    // parameters in the constructor would need matching changes here.
    val todayQueries = TodayQueries(appointmentRepository, todayRepository, calendarBlockRepository)
    // This warning-details source is built positionally from the appointment, client and calendar
    // block repositories. The calendar block repository instance is also shared with the planner,
    // scheduling and today reads.
    val schedulingWarningDetailsSource =
        RepositorySchedulingWarningDetailsSource(appointmentRepository, clientRepository, calendarBlockRepository)
    // Work-schedule writes go through the raw runner. They are separate from
    // workScheduleSnapshotRepository, the read these reads use, which is injected or left as its
    // null-snapshot default.
    val workScheduleMutations = WorkScheduleMutations(transactionRunner, uuidGenerator::generate)

    // Day-override writes use the raw runner. The override repositories exposed above are not
    // passed to it here.
    val scheduleDayOverrideMutations = ScheduleDayOverrideMutations(transactionRunner, uuidGenerator::generate)

    // Calendar block writes use the raw runner, so they do not pass through the appointment
    // change-signalling wrapper.
    val calendarBlockMutations = CalendarBlockMutations(transactionRunner, uuidGenerator::generate)
}
