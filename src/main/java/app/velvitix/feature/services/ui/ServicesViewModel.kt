/*
 * Backs the services catalog and the service editor with one ViewModel that sends each presenter
 * call straight to one of two state holders and exposes their state flows unchanged. Both holders
 * run in viewModelScope, so their coroutines end when the ViewModel is cleared. The editor holder
 * gets saved state through an interface, and the companion factory builds that state from the
 * owner's SavedStateHandle.
 */
package app.velvitix.feature.services.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import app.velvitix.feature.services.data.ServiceMutations
import app.velvitix.feature.services.data.ServiceQueries

import java.util.UUID

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.StateFlow

class ServicesViewModel(
    serviceQueries: ServiceQueries,
    serviceMutations: ServiceMutations,
    computationDispatcher: CoroutineDispatcher,
    serviceEditorSavedState: ServiceEditorSavedState,
) : ViewModel(),
    ServicesPresenter {
    /**
     * The catalog holder gets queries but no mutations, so the catalog side only reads; heavier
     * work can go to the injected computation dispatcher.
     */
    private val catalogHolder =
        ServicesStateHolder(
            serviceQueries = serviceQueries,
            coroutineScope = viewModelScope,
            computationDispatcher = computationDispatcher,
        )
    /**
     * Method references give the editor holder only create-with-id, update and id generation from
     * the mutations object, not the whole object.
     */
    private val editorHolder =
        ServiceEditorStateHolder(
            serviceQueries = serviceQueries,
            createService = serviceMutations::createWithId,
            updateService = serviceMutations::update,
            newServiceId = serviceMutations::newServiceId,
            coroutineScope = viewModelScope,
            savedState = serviceEditorSavedState,
        )

    /**
     * These flows are the holders' own, so the UI observes exactly what each holder emits.
     */
    override val catalogState: StateFlow<ServicesUiState> = catalogHolder.state
    override val editorState: StateFlow<ServiceEditorUiState> = editorHolder.state

    override fun retryCatalog() {
        catalogHolder.retry()
    }

    override fun activateCreate() {
        editorHolder.activateCreate()
    }

    override fun activateEdit(serviceId: UUID) {
        editorHolder.activateEdit(serviceId)
    }

    override fun retryEditor() {
        editorHolder.retryLoad()
    }

    override fun updateTitle(value: String) {
        editorHolder.updateTitle(value)
    }

    override fun openDuration() {
        editorHolder.openDuration()
    }

    override fun selectDuration(durationMinutes: Int) {
        editorHolder.selectDuration(durationMinutes)
    }

    override fun dismissDuration() {
        editorHolder.dismissDuration()
    }

    override fun updatePrice(value: String) {
        editorHolder.updatePrice(value)
    }

    override fun save() {
        editorHolder.save()
    }

    /**
     * The Boolean comes straight from the editor holder; its meaning is defined there.
     */
    override fun deactivate(): Boolean = editorHolder.deactivate()

    override fun consumeSave(serviceId: UUID): Boolean = editorHolder.consumeSave(serviceId)

    companion object {
        fun factory(
            serviceQueries: ServiceQueries,
            serviceMutations: ServiceMutations,
            computationDispatcher: CoroutineDispatcher,
        ): ViewModelProvider.Factory =
            viewModelFactory {
                // createSavedStateHandle reads this initializer's CreationExtras, so the
                // saved-state wrapper is built here for each new ViewModel rather than passed into
                // factory.
                initializer {
                    ServicesViewModel(
                        serviceQueries = serviceQueries,
                        serviceMutations = serviceMutations,
                        computationDispatcher = computationDispatcher,
                        serviceEditorSavedState =
                            SavedStateHandleServiceEditorSavedState(
                                savedStateHandle = createSavedStateHandle(),
                            ),
                    )
                }
            }
    }
}
