/*
 * No-argument callback that triggers the today presenter's retry of today's appointments.
 */
package app.velvitix.app.navigation

import app.velvitix.feature.today.ui.TodayPresenter

private class RetryTodayAppointmentsAction(
  private val presenter: TodayPresenter,
) : () -> Unit {
  override fun invoke() {
    presenter.retryTodayAppointments()
  }
}
