/*
 * Expense state holders are built on a MoneyTestStore, using runBlocking's own scope as their
 * coroutine scope. The history read and the holders' collectors therefore run as children of the
 * test coroutine. Each test ends with cancelChildren, without which runBlocking would keep waiting
 * on those collectors. Results are checked through the history read's index, where each item holds
 * the current version of an expense and the versions it replaced.
 */
package app.velvitix.feature.expenses

import android.app.Application
import app.velvitix.feature.accounting.MoneyTestStore
import app.velvitix.feature.accounting.awaitState
import app.velvitix.feature.expenses.domain.CreateExpenseCommand
import app.velvitix.feature.expenses.domain.ExpenseInput
import app.velvitix.feature.expenses.ui.ExpenseCreateStateHolder
import app.velvitix.feature.expenses.ui.ExpenseCreateUiState
import app.velvitix.feature.expenses.ui.ExpenseDetailOperation
import app.velvitix.feature.expenses.ui.ExpenseDetailStateHolder
import app.velvitix.feature.expenses.ui.ExpenseDetailUiState
import app.velvitix.feature.expenses.ui.ExpenseHistoryReadState
import java.util.UUID
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExpenseJobsTest {
    private val store = MoneyTestStore()

    @After
    fun close() = store.close()

    @Test
    fun addedExpenseIsInTheHistory() = runBlocking {
        // One history read is shared by the holder and the later index lookup, so both see the
        // same data.
        val history = store.expenseHistoryRead(this)
        val editor = ExpenseCreateStateHolder(history, store.expenseMutations, store.clock, store.zoneIdProvider, this)
        editor.activate()
        editor.state.awaitState { it is ExpenseCreateUiState.Ready }

        editor.updateTitle("Аренда кабинета")
        // The amount uses a comma as the decimal separator and is stored as 250_050 minor units.
        editor.updateAmount("2500,50")
        editor.save()

        val saved = editor.state.awaitState { (it as? ExpenseCreateUiState.Ready)?.savedExpenseId != null } as ExpenseCreateUiState.Ready
        val index = (history.expenseHistoryReadState.value as ExpenseHistoryReadState.Ready).index
        // The saved id is looked up in the history index, and the item's current version is
        // checked.
        val expense = checkNotNull(index.itemContaining(checkNotNull(saved.savedExpenseId))).current
        assertEquals("Аренда кабинета", expense.title)
        assertEquals(250_050L, expense.amountMinor)
        // Cancels the still-running collectors so runBlocking can return.
        coroutineContext.cancelChildren()
    }

    @Test
    fun correctionReplacesTheExpenseAndCancellationVoidsTheReplacement() = runBlocking {
        // The id is chosen here so the detail holder can be activated on it and later compared
        // with the replacement.
        val originalId = UUID.randomUUID()
        // The expense is created directly through the mutations with 80_000 minor units, skipping
        // the create screen.
        store.expenseMutations.create(CreateExpenseCommand(originalId, ExpenseInput("Материалы", 80_000, store.now)))
        val history = store.expenseHistoryRead(this)
        val detail = ExpenseDetailStateHolder(history, store.expenseMutations, store.zoneIdProvider, this)
        detail.activate(originalId)
        // Corrections can only be opened once the detail reports canCorrect.
        detail.state.awaitState { it is ExpenseDetailUiState.Ready && it.canCorrect }

        detail.openCorrection()
        // 650 becomes 65_000 minor units, which is asserted at the end.
        detail.updateCorrectionAmount("650")
        detail.saveCorrection()
        // The terminal expense id moving away from the original shows the correction was saved as
        // a new expense, which can then be cancelled.
        detail.state.awaitState { it is ExpenseDetailUiState.Ready && it.canCancel && it.terminalExpenseId != originalId }
        detail.openCancellationConfirmation()
        detail.confirmCancellation()

        // Waits until no operation is running and the current version is voided.
        val cancelled = detail.state.awaitState {
            it is ExpenseDetailUiState.Ready && it.operation == ExpenseDetailOperation.IDLE && it.item.current.isVoided
        } as ExpenseDetailUiState.Ready
        val item = cancelled.item
        // The voided current version is the replacement, which points back to the original and
        // keeps the corrected amount.
        assertEquals(originalId, item.current.replacesExpenseId)
        assertEquals(65_000L, item.current.amountMinor)
        assertEquals(listOf(originalId), item.previous.map { it.id })
        assertNotNull(item.current.voidedAt)
        coroutineContext.cancelChildren()
    }
}
