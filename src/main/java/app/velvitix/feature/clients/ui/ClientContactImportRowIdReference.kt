package app.velvitix.feature.clients.ui

import kotlin.jvm.internal.PropertyReference1Impl

// Reference to ClientContactImportRowUiModel.id, used as the lazy list item key.
internal object ClientContactImportRowIdReference : PropertyReference1Impl(ClientContactImportRowUiModel::class.java, "id", "getId()I", 0) {
    /**
     * Throws ClassCastException if given anything but a row model.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as ClientContactImportRowUiModel).id
    }
}
