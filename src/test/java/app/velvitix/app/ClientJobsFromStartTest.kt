/*
 * Exercises client and service management end to end. Each test registers a new account to Today
 * and, where the screens are not the point, seeds clients straight through persistence. It then
 * goes through the clients tab, the client editor and detail, Settings' contact import and the
 * service editor, and checks the stored rows afterwards. Clients and services are read back as the
 * first emission of their query flows, cast to a successful result. Dialer, messenger and
 * contact-picker intents are caught through Robolectric shadows instead of leaving the app.
 */
package app.velvitix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.velvitix.R
import app.velvitix.core.data.mapper.EntityMappingResult
import app.velvitix.core.data.transaction.VelvitixTransactionResult
import app.velvitix.core.domain.model.Client
import app.velvitix.core.domain.model.Service
import app.velvitix.feature.clients.domain.ClientInput
import app.velvitix.stubs.auth.AuthStandInServer
import app.velvitix.stubs.contacts.ContactsStandInProvider
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity

/** The client jobs from the start: MainActivity on a fresh install, the clients tab and Settings, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClientJobsFromStartTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val app = AppDriver(composeRule, server)

    private val persistence get() = app.application.appContainer.persistence

    @Before
    fun launch() = app.launch()

    @After
    fun close() = app.close()

    /**
     * Stores a client directly; any result other than Committed fails the cast and the test.
     */
    private fun createClient(name: String, phone: String): Client = runBlocking {
        (persistence.clientMutations.create(ClientInput(name, phone)) as VelvitixTransactionResult.Committed).value
    }

    /**
     * The first emission of the duplicate-candidate query, used here as the stored client list; it
     * throws unless the read is a Success.
     */
    private fun storedClients(): List<Client> = runBlocking {
        (persistence.clientQueries.observeDuplicateCandidates().first() as EntityMappingResult.Success).value
    }

    /**
     * single throws unless exactly one stored client has the name.
     */
    private fun storedClient(name: String) = storedClients().single { it.name == name }

    private fun storedServices(): List<Service> = runBlocking {
        (persistence.serviceQueries.observeActive().first() as EntityMappingResult.Success).value
    }

    private fun text(id: Int) = app.application.getString(id)

    private fun clickText(id: Int) = app.click(hasText(text(id)))

    /** The active list, search by name and by phone digits, the archived list. */
    @Test
    fun clientsAreBrowsedSearchedAndArchivedOnesListedApart() {
        app.registerToToday("clients-list@example.org")
        val anna = createClient("Анна Петрова", "+7 999 123-45-67")
        val boris = createClient("Борис Иванов", "+7 912 000-11-22")
        val vera = createClient("Вера Смирнова", "+7 905 777-88-99")
        // The third client is archived through persistence, so it must be missing from the active
        // list and shown only among the archived clients.
        runBlocking { persistence.clientMutations.archive(vera.id) }

        app.click("root-tab-clients")
        app.awaitTag("client-row-${anna.id}")
        app.awaitTag("client-row-${boris.id}")
        app.awaitGone(hasTestTag("client-row-${vera.id}"))

        app.click("clients-search-action")
        // The lowercase query has to match the second client's capitalised name and hide the first
        // client.
        app.type("clients-search-field", "бор")
        app.awaitGone(hasTestTag("client-row-${anna.id}"))
        app.awaitTag("client-row-${boris.id}")
        app.click(hasContentDescription(text(R.string.clients_search_clear_action)))
        // Digits match the phone with spaces and dashes ignored: 12345 is found in +7 999
        // 123-45-67 but not in the second client's number.
        app.type("clients-search-field", "12345")
        app.awaitGone(hasTestTag("client-row-${boris.id}"))
        app.awaitTag("client-row-${anna.id}")
        app.click("clients-search-close")

        app.click("clients-archive-action")
        app.awaitTag("archived-clients-screen")
        app.awaitTag("client-row-${vera.id}")
        app.awaitGone(hasTestTag("client-row-${anna.id}"))
    }

    /** A new client (name required, birthday in range), a possible duplicate, then an edit. */
    @Test
    fun clientIsCreatedWarnedAboutAsDuplicateAndEdited() {
        app.registerToToday("clients-editor@example.org")
        app.click("root-tab-clients")
        app.click("clients-create-action")
        app.type("client-editor-phone", "+7 999 123-45-67")
        // Save stays disabled while the name is empty, even with a phone entered.
        composeRule.onNodeWithTag("client-editor-save").assertIsNotEnabled()
        app.type("client-editor-name", "Анна Петрова")

        // The picker takes no date after today: typed in, tomorrow leaves "Готово" disabled.
        app.click("client-editor-birthday")
        // Material 3's date picker switches to typing through this content description; the field
        // is then found by its Date label together with its editable text.
        app.click(hasContentDescription("Switch to text input mode", substring = true, ignoreCase = true))
        val input = hasText("Date", substring = true) and SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText)
        app.await(input)
        composeRule.onNode(input).performTextClearance()
        // Tomorrow is typed in as month, day and year, eight digits in all; the picker refuses it,
        // so Готово stays disabled.
        composeRule.onNode(input).performTextInput(LocalDate.now().plusDays(1).typed())
        composeRule.onNode(hasText(text(R.string.client_editor_date_confirm))).assertIsNotEnabled()
        composeRule.onNode(input).performTextClearance()
        composeRule.onNode(input).performTextInput(LocalDate.of(1990, 5, 12).typed())
        clickText(R.string.client_editor_date_confirm)
        app.click("client-editor-save")

        app.awaitTag("clients-screen")
        val anna = storedClient("Анна Петрова")
        assertEquals("+7 999 123-45-67", anna.phone)
        // The birthday is stored as an instant, and turning it back into a date in the system zone
        // must give the day that was typed.
        assertEquals(LocalDate.of(1990, 5, 12), anna.birthday!!.atZone(ZoneId.systemDefault()).toLocalDate())
        app.awaitTag("client-row-${anna.id}")

        // The same phone again: a possible duplicate, added only on "add anyway".
        app.click("clients-create-action")
        app.type("client-editor-name", "Аня")
        // The same digits as the first client's phone in another layout, which the editor reports
        // as a possible duplicate.
        app.type("client-editor-phone", "+7 (999) 123 45 67")
        // A birthday picker closed without a date leaves the birthday empty.
        app.click("client-editor-birthday")
        clickText(R.string.client_editor_cancel_action)
        app.click("client-editor-save")
        app.awaitText(R.string.client_editor_duplicate_title)
        clickText(R.string.client_editor_create_anyway)
        app.awaitTag("clients-screen")
        // Both rows are stored after the add-anyway choice, and the second one keeps no birthday.
        assertEquals(2, storedClients().size)
        assertEquals(null, storedClient("Аня").birthday)

        app.click("client-row-${anna.id}")
        app.awaitTag("client-detail-screen")
        app.click(hasContentDescription("Ещё"))
        clickText(R.string.client_detail_edit_action)
        app.awaitTag("client-editor-form")
        composeRule.onNodeWithTag("client-editor-name").performTextClearance()
        app.type("client-editor-name", "Анна Сергеевна")
        app.click("client-editor-save")
        // "Аня" shares the phone, so the edit is warned about too.
        clickText(R.string.client_editor_save_anyway)
        app.awaitTag("client-detail-screen")
        app.awaitThat { storedClients().any { it.id == anna.id && it.name == "Анна Сергеевна" } }
    }

    /** Call and message start the dialer and the messenger; archive and restore from the detail menu. */
    @Test
    fun clientDetailCallsMessagesArchivesAndRestores() {
        app.registerToToday("clients-detail@example.org")
        val anna = createClient("Анна Петрова", "+7 999 123-45-67")
        app.click("root-tab-clients")
        app.click("client-row-${anna.id}")
        app.awaitTag("client-detail-screen")

        // Activities started by the app are read from the application's shadow, in the order they
        // were started.
        val started = shadowOf(app.application)
        clickText(R.string.client_detail_call_action)
        // The dial intent carries the phone with spaces and dashes removed: +7 999 123-45-67
        // becomes +79991234567, and the smsto intent below carries the same number.
        started.nextStartedActivity.let { assertEquals(listOf(Intent.ACTION_DIAL, "tel", "+79991234567"), listOf(it.action, it.data!!.scheme, it.data!!.schemeSpecificPart)) }
        clickText(R.string.client_detail_message_action)
        started.nextStartedActivity.let { assertEquals(listOf(Intent.ACTION_SENDTO, "smsto", "+79991234567"), listOf(it.action, it.data!!.scheme, it.data!!.schemeSpecificPart)) }

        app.click(hasContentDescription("Ещё"))
        clickText(R.string.client_detail_archive_action)
        app.click("client-detail-archive-confirm")
        // Archiving sets archivedAt, after which the detail shows the archived label and the menu
        // offers restore, which clears it again.
        app.awaitThat { storedClient("Анна Петрова").archivedAt != null }
        app.awaitText(R.string.client_detail_archive_label)
        app.click(hasContentDescription("Ещё"))
        clickText(R.string.client_detail_restore_action)
        app.awaitThat { storedClient("Анна Петрова").archivedAt == null }
    }

    /** Settings → contact import: the picked contact is reviewed and imported as a client. */
    @Test
    fun phoneContactIsPickedReviewedAndImported() {
        // A content provider is registered under the contacts authority, so contact uris resolve
        // to it; addPhoneContact returns the uri the picker answer will carry.
        val contacts = Robolectric.setupContentProvider(ContactsStandInProvider::class.java, ContactsContract.AUTHORITY)
        val picked = contacts.addPhoneContact("Галина Орлова", "+7 903 555-66-77")
        // The permission is granted beforehand, so the flow runs with READ_CONTACTS already held.
        shadowOf(app.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        app.registerToToday("clients-import@example.org")
        app.click("today-settings")
        app.click("settings-client-contact-import-row")

        var request: ShadowActivity.IntentForResult? = null
        // The pick request may not have been started yet, so the activity's shadow is checked
        // again until a start-for-result shows up.
        app.awaitThat {
            app.scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult }
            request != null
        }
        app.scenario.onActivity { activity ->
            val request = request!!
            assertEquals(Intent.ACTION_PICK, request.intent.action)
            // The picker is answered with RESULT_OK and the picked contact's uri as the data.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        }
        app.awaitTag("client-contact-import-review")
        app.awaitText("Галина Орлова")
        app.click("client-contact-import-add")
        app.awaitTag("settings-screen")
        // The phone is stored exactly as the contact held it.
        assertEquals("+7 903 555-66-77", storedClient("Галина Орлова").phone)
    }

    /** Settings → services: a new service (title, duration, price checked) is listed and then edited. */
    @Test
    fun serviceIsCreatedListedAndEdited() {
        app.registerToToday("services@example.org")
        app.click("today-settings")
        app.click("settings-services-row")
        app.awaitTag("services-empty")
        app.click(hasContentDescription(text(R.string.services_create_action)))
        // Save stays disabled until a title is entered.
        composeRule.onNodeWithTag("service-editor-save").assertIsNotEnabled()
        app.type("service-title-field", "Стрижка")
        app.click("service-duration-button")
        app.click("service-duration-option-90")
        app.click("service-duration-picker-confirm")
        // A price containing letters fails validation on save and shows the invalid-price message.
        app.type("service-price-field", "15 руб")
        app.click("service-editor-save")
        app.awaitTag("service-editor-validation")
        app.awaitText(R.string.service_editor_invalid_price)
        composeRule.onNodeWithTag("service-price-field").performTextClearance()
        // A comma works as the decimal separator: 1500,50 is stored as 150_050 minor units, that
        // is 1500.50 × 100.
        app.type("service-price-field", "1500,50")
        app.click("service-editor-save")

        app.awaitTag("services-list")
        val service = storedServices().single()
        // Title, the 90-minute option chosen in the picker, and the price in minor units.
        assertEquals(Triple("Стрижка", 90, 150_050L), Triple(service.title, service.defaultDurationMinutes, service.defaultPriceMinor))
        app.click("service-row-${service.id}")
        app.awaitTag("service-editor-form")
        composeRule.onNodeWithTag("service-title-field").performTextClearance()
        app.type("service-title-field", "Стрижка и укладка")
        app.click("service-editor-save")
        app.awaitTag("services-list")
        app.awaitThat { storedServices().single().title == "Стрижка и укладка" }
    }

    /** The digits a date picker's text input takes in the default locale (month, day, year). */
    private fun LocalDate.typed() = "%02d%02d%04d".format(monthValue, dayOfMonth, year)

    companion object {
        // Set once per class, before any test instance is built, since AppDriver reads it at
        // construction.
        private lateinit var server: AuthStandInServer

        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            server = AppStandIns.start()
        }

        @AfterClass
        @JvmStatic
        fun stopStandIns() = AppStandIns.stop(server)
    }
}
