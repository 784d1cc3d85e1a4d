package app.velvitix.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.velvitix.R
import app.velvitix.core.common.id.toUuidOrNull
import app.velvitix.core.common.time.ZoneIdProvider
import app.velvitix.core.domain.scheduling.ScheduleDate
import app.velvitix.feature.appointments.ui.AppointmentEditorClientChangeRequest
import app.velvitix.feature.clients.domain.ClientListScope
import app.velvitix.feature.clients.platform.ClientCommunicationLauncher
import app.velvitix.feature.clients.ui.ArchivedClientsDestination
import app.velvitix.feature.clients.ui.ClientDetailDestination
import app.velvitix.feature.clients.ui.ClientsPresenter
import app.velvitix.feature.clients.ui.ClientsRoute
import java.util.UUID

private fun navigateToEditAppointment(
    navigator: VelvitixNavigator,
    allowsSeriesCreation: Boolean,
    appointmentId: UUID,
    allowsPackageBilling: Boolean
) {
    // The route takes the flags in a different order from this function's parameters (billing
    // before series); keep the positional arguments in that order.
    navigator.navigate(EditAppointmentRoute(appointmentId.toString(), allowsPackageBilling, allowsSeriesCreation))
}

private fun navigateToReschedule(
    navigator: VelvitixNavigator,
    allowsSeriesCreation: Boolean,
    appointmentId: UUID
) {
    navigator.navigate(RescheduleAppointmentRoute(appointmentId.toString(), allowsSeriesCreation))
}

private fun readSearchText(state: MutableState<String>): String = state.value

private fun navigateToNewClientFromCalendar(
    navigator: VelvitixNavigator,
    route: CalendarAppointmentClientPickerRoute
) {
    // The date, billing and series flags and the start time are carried over so that
    // navigateToAppointmentAfterNewClient can rebuild the same appointment route once the client
    // exists.
    navigator.navigate(
        CalendarAppointmentNewClientRoute(
            localDate = route.localDate,
            allowsPackageBilling = route.allowsPackageBilling,
            allowsSeriesCreation = route.allowsSeriesCreation,
            initialStartEpochMillis = route.initialStartEpochMillis
        )
    )
}

private fun navigateToAppointmentForCalendarClient(
    navigator: VelvitixNavigator,
    date: ScheduleDate,
    provider: ZoneIdProvider,
    route: CalendarAppointmentClientPickerRoute,
    clientId: UUID
) {
    // Replacing the current picker entry keeps the picker off the back stack, so Back from the
    // editor skips it.
    navigator.replaceCurrentOrNavigate(appointmentRoute(
        date,
        clientId.toString(),
        provider,
        route.allowsPackageBilling,
        route.allowsSeriesCreation,
        route.initialStartEpochMillis
    ))
}

private fun navigateToAppointmentAfterNewClient(
    navigator: VelvitixNavigator,
    date: ScheduleDate,
    provider: ZoneIdProvider,
    route: CalendarAppointmentNewClientRoute,
    clientId: UUID
) {
    // Leave the new-client screen first, then swap the picker beneath it for the appointment editor.
    navigator.goBack()
    navigator.replaceCurrentOrNavigate(appointmentRoute(
        date,
        clientId.toString(),
        provider,
        route.allowsPackageBilling,
        route.allowsSeriesCreation,
        route.initialStartEpochMillis
    ))
}

@Composable
private fun clientsContent(
    presenter: ClientsPresenter,
    provider: ZoneIdProvider,
    navigator: VelvitixNavigator,
    @Suppress("UNUSED_PARAMETER") route: ClientsRoute
) {
    // Remembered per navigator so the child gets the same lambda instances across recompositions;
    // a new navigator rebuilds them.
    val onArchivedClick = remember(navigator) { { navigator.navigate(ArchivedClientsRoute) } }
    val onNewClick = remember(navigator) { { navigator.navigate(NewClientRoute) } }
    val onClientClick = remember(navigator) {
        { clientId: UUID -> navigator.navigate(ClientDetailRoute(clientId.toString())) }
    }
    ClientsRoute(
        presenter = presenter,
        provider = provider,
        onArchivedClick = onArchivedClick,
        onNewClick = onNewClick,
        onClientClick = onClientClick
    )
}

@Composable
private fun archivedClientsContent(
    presenter: ClientsPresenter,
    provider: ZoneIdProvider,
    navigator: VelvitixNavigator,
    @Suppress("UNUSED_PARAMETER") route: ArchivedClientsRoute
) {
    // Archived search state is cleared before leaving so it does not linger when the archived list
    // is opened again.
    val onClose = remember(presenter, navigator) {
        {
            presenter.closeSearch(ClientListScope.ARCHIVED)
            navigator.goBack()
        }
    }
    // Clearing search here too keeps the archived list unfiltered when Back returns from the
    // client detail.
    val onClientClick = remember(presenter, navigator) {
        { clientId: UUID ->
            presenter.closeSearch(ClientListScope.ARCHIVED)
            navigator.navigate(ClientDetailRoute(clientId.toString()))
        }
    }
    ArchivedClientsDestination(
        presenter = presenter,
        provider = provider,
        onClose = onClose,
        onClientClick = onClientClick
    )
}

@Composable
private fun clientDetailContent(
    navigator: VelvitixNavigator,
    presenter: ClientsPresenter,
    clientCommunicationLauncher: ClientCommunicationLauncher,
    allowsSeriesCreation: Boolean,
    route: ClientDetailRoute
) {
    // A malformed or missing client id shows the not-found placeholder instead of throwing; the
    // early return skips every callback below, so none of them ever sees a null id.
    val clientId = route.clientId.toUuidOrNull()
    if (clientId == null) {
        PendingClientDestination(
            titleRes = R.string.client_detail_title,
            onBack = remember(navigator) { { navigator.goBack() } },
            descriptionRes = R.string.client_detail_not_found_message
        )
        return
    }
    val onBack = remember(navigator) { { navigator.goBack() } }
    val onEditClick = remember(navigator) {
        { id: UUID -> navigator.navigate(EditClientRoute(id.toString())) }
    }
    // Keyed on allowsSeriesCreation as well as navigator because the lambda captures the flag;
    // without the key a changed flag would keep opening routes with the stale value.
    val onNewAppointmentClick = remember(navigator, allowsSeriesCreation) {
        { id: UUID, allowsPackageBilling: Boolean ->
            navigateToNewAppointmentForClient(navigator, allowsSeriesCreation, id, allowsPackageBilling)
        }
    }
    val onNewPaymentClick = remember(navigator) {
        { id: UUID -> navigator.navigate(NewPaymentForClientRoute(id.toString())) }
    }
    val onNewPackageClick = remember(navigator) {
        { id: UUID -> navigator.navigate(NewPackageForClientRoute(id.toString())) }
    }
    val onAppointmentClick = remember(navigator) {
        { id: UUID -> navigator.navigate(AppointmentDetailRoute(id.toString())) }
    }
    // Same reason as above: the captured flag must be a remember key.
    val onExtendSeriesClick = remember(navigator, allowsSeriesCreation) {
        { id: UUID -> navigateToExtendSeries(navigator, allowsSeriesCreation, id) }
    }
    val onLedgerEntryClick = remember(navigator) {
        { id: UUID -> navigator.navigate(LedgerEntryDetailRoute(id.toString())) }
    }
    val onClientPackageClick = remember(navigator) {
        { id: UUID -> navigator.navigate(ClientPackageDetailRoute(id.toString())) }
    }
    ClientDetailDestination(
        presenter = presenter,
        clientId = clientId,
        clientCommunicationLauncher = clientCommunicationLauncher,
        onBack = onBack,
        onEditClick = onEditClick,
        onNewAppointmentClick = onNewAppointmentClick,
        onNewPaymentClick = onNewPaymentClick,
        onNewPackageClick = onNewPackageClick,
        onAppointmentClick = onAppointmentClick,
        onExtendSeriesClick = onExtendSeriesClick,
        onLedgerEntryClick = onLedgerEntryClick,
        onClientPackageClick = onClientPackageClick
    )
}

private fun navigateToNewAppointmentForClient(
    navigator: VelvitixNavigator,
    allowsSeriesCreation: Boolean,
    id: UUID,
    allowsPackageBilling: Boolean
) {
    navigator.navigate(
        NewAppointmentForClientRoute(
            clientId = id.toString(),
            allowsPackageBilling = allowsPackageBilling,
            allowsSeriesCreation = allowsSeriesCreation
        )
    )
}

private fun navigateToExtendSeries(navigator: VelvitixNavigator, allowsSeriesCreation: Boolean, id: UUID) {
    navigator.navigate(ExtendAppointmentSeriesRoute(id.toString(), allowsSeriesCreation))
}

private fun navigateToNewAppointmentPlanner(navigator: VelvitixNavigator, route: NewAppointmentForClientRoute) {
    navigator.navigate(
        NewAppointmentPlannerRoute(
            clientId = route.clientId,
            allowsPackageBilling = route.allowsPackageBilling,
            allowsSeriesCreation = route.allowsSeriesCreation,
            selectedDayEpochMillis = route.selectedDayEpochMillis
        )
    )
}

private fun navigateToClientChangePicker(
    navigator: VelvitixNavigator,
    route: NewAppointmentForClientRoute,
    request: AppointmentEditorClientChangeRequest
) {
    // The picker route comes from the change request itself; only the billing and series flags are
    // taken from the current route.
    navigator.navigate(request.pickerRoute(route.allowsPackageBilling, route.allowsSeriesCreation))
}

private fun readClientSearchText(state: MutableState<String>): String = state.value

private fun navigateToNewClientForChange(
    navigator: VelvitixNavigator,
    route: AppointmentClientChangePickerRoute
) {
    navigator.navigate(route.newClientRoute())
}

private fun navigateToNewAppointmentPlannerForTarget(
    navigator: VelvitixNavigator,
    route: AppointmentClientChangeTargetRoute
) {
    // No selectedDayEpochMillis is passed here, unlike navigateToNewAppointmentPlanner, so the
    // route's default for it applies.
    navigator.navigate(
        NewAppointmentPlannerRoute(
            clientId = route.targetClientId,
            allowsPackageBilling = route.allowsPackageBilling,
            allowsSeriesCreation = route.allowsSeriesCreation
        )
    )
}

private fun navigateToChangePickerForTarget(
    navigator: VelvitixNavigator,
    route: AppointmentClientChangeTargetRoute,
    request: AppointmentEditorClientChangeRequest
) {
    // Same as navigateToClientChangePicker, but the flags come from the target route.
    navigator.navigate(request.pickerRoute(route.allowsPackageBilling, route.allowsSeriesCreation))
}

private fun navigateToEditAppointmentPlanner(
    navigator: VelvitixNavigator,
    route: EditAppointmentRoute
) {
    // Only the appointment id and the two flags carry over; the planner gets no preselected day.
    navigator.navigate(
        EditAppointmentPlannerRoute(
            appointmentId = route.appointmentId,
            allowsPackageBilling = route.allowsPackageBilling,
            allowsSeriesCreation = route.allowsSeriesCreation
        )
    )
}
