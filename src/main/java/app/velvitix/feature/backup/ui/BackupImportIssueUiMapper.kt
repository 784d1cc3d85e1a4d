/*
 * Turns a failed backup-import preparation into what the import screen shows. Validation failures
 * supply their own issues, an oversized file becomes one envelope-level size-limit issue, and
 * every other failure yields no issues. At most eight issues become UI states, each carrying a
 * location title from its entity kind and a message from its code, and the rest are only counted.
 * A separate check flags whether the failure means the chosen file itself is unsuitable.
 */
package app.velvitix.feature.backup.ui

import app.velvitix.core.backup.validation.BackupEntityKind
import app.velvitix.core.backup.validation.BackupValidationIssueCode
import app.velvitix.feature.backup.data.BackupImportIssue
import app.velvitix.feature.backup.data.BackupImportPreparationFailure
import java.util.Collections

/**
 * Builds the issue list, keeps the first eight, and counts the rest. For example, 11 issues give 8
 * visible entries and an additionalIssueCount of 3, while zero issues give an empty list and a
 * count of 0.
 */
internal fun BackupImportPreparationFailure.toIssueUiPresentation():
    BackupImportIssueUiPresentation {
    val allIssues = issueEvidence()
    // Trimming happens before mapIndexed, so the ids run 0 through 7 in the order the failure
    // listed its issues.
    val visibleIssues = allIssues
        .take(MAX_VISIBLE_ISSUES)
        .mapIndexed { index, issue -> issue.toUiState(index) }
    return BackupImportIssueUiPresentation(
        // Read-only snapshot so the UI state cannot be mutated afterwards.
        visibleIssues = Collections.unmodifiableList(ArrayList(visibleIssues)),
        additionalIssueCount = (allIssues.size - visibleIssues.size).coerceAtLeast(0),
        isUnsuitableFile = isUnsuitableFile()
    )
}

/**
 * The when has no else branch, so adding a new failure case fails to compile until it is placed
 * here.
 */
private fun BackupImportPreparationFailure.issueEvidence(): List<BackupImportIssue> = when (this) {
    is BackupImportPreparationFailure.ValidationFailed -> issues
    // A size failure carries no issues of its own, so one issue is synthesized here so the user
    // still sees the size message.
    BackupImportPreparationFailure.FileTooLarge -> listOf(
        BackupImportIssue(
            entity = BackupEntityKind.ENVELOPE,
            code = BackupValidationIssueCode.FILE_SIZE_LIMIT_EXCEEDED
        )
    )
    // These failures produce an empty list, so the presentation shows no issue rows and zero extra
    // issues.
    BackupImportPreparationFailure.UnsupportedSchemaVersion,
    BackupImportPreparationFailure.InvalidDocumentReference,
    BackupImportPreparationFailure.DocumentUnavailable,
    BackupImportPreparationFailure.InvalidUtf8,
    BackupImportPreparationFailure.InvalidContent,
    BackupImportPreparationFailure.MalformedDocument,
    BackupImportPreparationFailure.OperationUnavailable -> emptyList()
}

/**
 * InvalidContent counts as an unsuitable file even though issueEvidence gives it no issues.
 * Failures about reading or reaching the document are not counted this way.
 */
private fun BackupImportPreparationFailure.isUnsuitableFile(): Boolean = when (this) {
    is BackupImportPreparationFailure.ValidationFailed,
    BackupImportPreparationFailure.FileTooLarge,
    BackupImportPreparationFailure.InvalidContent -> true
    BackupImportPreparationFailure.UnsupportedSchemaVersion,
    BackupImportPreparationFailure.InvalidDocumentReference,
    BackupImportPreparationFailure.DocumentUnavailable,
    BackupImportPreparationFailure.InvalidUtf8,
    BackupImportPreparationFailure.MalformedDocument,
    BackupImportPreparationFailure.OperationUnavailable -> false
}

/**
 * The id is only the position in the visible list. It is unique within one presentation but not
 * stable across different failures.
 */
private fun BackupImportIssue.toUiState(index: Int): BackupImportIssueUiState =
    BackupImportIssueUiState(
        id = index,
        locationTitle = entity.locationTitle(),
        userMessage = code.userMessage()
    )

/**
 * Maps each entity kind to a short user-facing title. Because the when is exhaustive, a new entity
 * kind needs a title before the code compiles.
 */
private fun BackupEntityKind.locationTitle(): String = when (this) {
    BackupEntityKind.ENVELOPE -> "Файл"
    BackupEntityKind.CLIENT -> "Клиент"
    BackupEntityKind.APPOINTMENT -> "Запись"
    BackupEntityKind.CLIENT_PACKAGE -> "Абонемент"
    BackupEntityKind.PACKAGE_USAGE -> "Списание абонемента"
    BackupEntityKind.CLIENT_LEDGER_ENTRY -> "История расчётов"
    BackupEntityKind.EXPENSE -> "Расход"
    BackupEntityKind.SERVICE -> "Услуга"
    BackupEntityKind.APPOINTMENT_SERVICE_LINE -> "Услуга в записи"
    BackupEntityKind.CALENDAR_BLOCK -> "Событие"
    BackupEntityKind.WORK_SCHEDULE -> "Рабочий график"
    BackupEntityKind.WORK_SCHEDULE_VERSION -> "Изменение графика"
    BackupEntityKind.WORK_SCHEDULE_INTERVAL -> "Часы работы"
    BackupEntityKind.SCHEDULE_DAY_OVERRIDE -> "Изменение дня"
    BackupEntityKind.SCHEDULE_DAY_OVERRIDE_INTERVAL -> "Часы выбранного дня"
}

/**
 * Several related codes share one message, such as all the ledger-correction codes. The when is
 * exhaustive, so a new code must be given a message here.
 */
private fun BackupValidationIssueCode.userMessage(): String = when (this) {
    BackupValidationIssueCode.UNSUPPORTED_SCHEMA_VERSION ->
        "Эта копия создана в другой версии приложения. Пока её нельзя восстановить."
    BackupValidationIssueCode.INVALID_UUID,
    BackupValidationIssueCode.MISSING_RELATIONSHIP,
    BackupValidationIssueCode.RELATIONSHIP_CLIENT_MISMATCH,
    BackupValidationIssueCode.UNKNOWN_ENUM_VALUE ->
        "Копия повреждена или создана в неподдерживаемой версии приложения."
    BackupValidationIssueCode.DUPLICATE_ID ->
        "В копии есть повторяющиеся данные. Лучше выбрать другую копию."
    BackupValidationIssueCode.INVALID_DATE ->
        "В копии есть дата, которую приложение не смогло прочитать."
    BackupValidationIssueCode.EMPTY_REQUIRED_TEXT ->
        "В копии не хватает обязательного текста."
    BackupValidationIssueCode.NON_POSITIVE_DURATION ->
        "В копии есть запись с неверной длительностью."
    BackupValidationIssueCode.NON_POSITIVE_AMOUNT ->
        "В копии есть сумма, которую нельзя восстановить."
    BackupValidationIssueCode.UNSUPPORTED_CURRENCY ->
        "В копии есть расчёты не в рублях."
    BackupValidationIssueCode.NON_POSITIVE_TOTAL_UNITS ->
        "В копии есть абонемент без количества занятий."
    BackupValidationIssueCode.NON_POSITIVE_REFERENCE_PRICE ->
        "В копии есть абонемент с неверной стоимостью."
    BackupValidationIssueCode.INVALID_DATE_RANGE ->
        "В копии есть данные с ошибкой в датах."
    BackupValidationIssueCode.NON_POSITIVE_USAGE_UNITS ->
        "В копии есть списание с неверным количеством занятий."
    BackupValidationIssueCode.DUPLICATE_USAGE_FOR_APPOINTMENT ->
        "В копии одна запись списывает абонемент несколько раз."
    BackupValidationIssueCode.PACKAGE_OVERUSE ->
        "В копии по абонементу списано больше занятий, чем было доступно."
    BackupValidationIssueCode.NEGATIVE_SORT_INDEX ->
        "В копии есть услуга с неверным порядком в записи."
    BackupValidationIssueCode.NUMERIC_VALUE_OUT_OF_RANGE ->
        "В копии есть числовое значение, которое приложение не может восстановить. Выбери другую копию."
    BackupValidationIssueCode.INVALID_LEDGER_ENTRY_SEMANTICS,
    BackupValidationIssueCode.INVALID_LEDGER_CORRECTION_TARGET,
    BackupValidationIssueCode.LEDGER_CORRECTION_CONTEXT_MISMATCH,
    BackupValidationIssueCode.LEDGER_CORRECTION_AMOUNT_MISMATCH,
    BackupValidationIssueCode.DUPLICATE_ACTIVE_LEDGER_REVERSAL ->
        "В копии нарушена история расчётов. Выбери другую копию."
    BackupValidationIssueCode.INVALID_EXPENSE_REPLACEMENT_GRAPH ->
        "В копии нарушена история исправлений расходов. Выбери другую копию."
    BackupValidationIssueCode.FILE_SIZE_LIMIT_EXCEEDED ->
        "Копия больше 25 МБ. Выбери файл меньшего размера."
    BackupValidationIssueCode.ENTITY_COUNT_LIMIT_EXCEEDED ->
        "В копии слишком много данных для восстановления. Выбери другую копию."
    BackupValidationIssueCode.INVALID_TIME_ZONE,
    BackupValidationIssueCode.INVALID_LOCAL_DATE,
    BackupValidationIssueCode.INVALID_INTERVAL,
    BackupValidationIssueCode.OVERLAPPING_INTERVALS,
    BackupValidationIssueCode.DUPLICATE_ACTIVE_SCHEDULE,
    BackupValidationIssueCode.DUPLICATE_EFFECTIVE_DATE,
    BackupValidationIssueCode.DUPLICATE_DAY_OVERRIDE,
    BackupValidationIssueCode.INVALID_DAY_OVERRIDE_SEMANTICS ->
        "В копии нарушен рабочий график или календарь. Выбери другую копию."
}

/**
 * This limit caps how many issue rows are shown. Anything beyond it is reported only through
 * additionalIssueCount.
 */
private const val MAX_VISIBLE_ISSUES = 8
