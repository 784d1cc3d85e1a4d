/*
 * Defines the five steps of the user guide in declaration order. Each step bundles string and
 * drawable resource ids with a list of instructions and an outcome string. Declaration order is
 * the contract: the scroll helpers use the ordinal as the pager page index. The previous and next
 * properties walk to the neighbouring entries and return null past either end, so callers can tell
 * the first and last step apart.
 */
package app.velvitix.feature.userguide.ui

import app.velvitix.R

/**
 * Every field is an Android resource id. The enum only stores the ids and never resolves them, so
 * text and images are loaded by whichever code renders a step.
 */
enum class UserGuideStep(
    val titleRes: Int,
    val summaryRes: Int,
    val iconRes: Int,
    val instructions: List<UserGuideInstruction>,
    val outcomeRes: Int,
) {
    /**
     * First entry, ordinal 0, so its previous is null; it carries three instructions.
     */
    CLIENTS(
        titleRes = R.string.user_guide_clients_title,
        summaryRes = R.string.user_guide_clients_summary,
        iconRes = R.drawable.ic_clients,
        instructions = listOf(
            UserGuideInstruction(
                R.string.user_guide_clients_instruction_1_title,
                R.string.user_guide_clients_instruction_1_detail,
            ),
            UserGuideInstruction(
                R.string.user_guide_clients_instruction_2_title,
                R.string.user_guide_clients_instruction_2_detail,
            ),
            UserGuideInstruction(
                R.string.user_guide_clients_instruction_3_title,
                R.string.user_guide_clients_instruction_3_detail,
            ),
        ),
        outcomeRes = R.string.user_guide_clients_outcome,
    ),
    /**
     * Ordinal 1, holding three instructions; inserting a step before it would shift its pager
     * page.
     */
    SCHEDULING(
        titleRes = R.string.user_guide_scheduling_title,
        summaryRes = R.string.user_guide_scheduling_summary,
        iconRes = R.drawable.ic_calendar_badge_clock,
        instructions = listOf(
            UserGuideInstruction(
                R.string.user_guide_scheduling_instruction_1_title,
                R.string.user_guide_scheduling_instruction_1_detail,
            ),
            UserGuideInstruction(
                R.string.user_guide_scheduling_instruction_2_title,
                R.string.user_guide_scheduling_instruction_2_detail,
            ),
            UserGuideInstruction(
                R.string.user_guide_scheduling_instruction_4_title,
                R.string.user_guide_scheduling_instruction_4_detail,
            ),
        ),
        outcomeRes = R.string.user_guide_scheduling_outcome,
    ),
    /**
     * Ordinal 2, the first entry with four instructions.
     */
    APPOINTMENT(
        titleRes = R.string.user_guide_appointment_title,
        summaryRes = R.string.user_guide_appointment_summary,
        iconRes = R.drawable.ic_calendar_badge_plus,
        instructions = listOf(
            UserGuideInstruction(
                R.string.user_guide_appointment_instruction_1_title,
                R.string.user_guide_appointment_instruction_1_detail,
            ),
            UserGuideInstruction(
                R.string.user_guide_appointment_instruction_2_title,
                R.string.user_guide_appointment_instruction_2_detail,
            ),
            UserGuideInstruction(
                R.string.user_guide_appointment_instruction_3_title,
                R.string.user_guide_appointment_instruction_3_detail,
            ),
            UserGuideInstruction(
                R.string.user_guide_appointment_instruction_4_title,
                R.string.user_guide_appointment_instruction_4_detail,
            ),
        ),
        outcomeRes = R.string.user_guide_appointment_outcome,
    ),
    /**
     * Ordinal 3; its icon is the outline check circle, a different drawable from the filled one
     * held in USER_GUIDE_OUTCOME_ICON.
     */
    COMPLETION(
        titleRes = R.string.user_guide_completion_title,
        summaryRes = R.string.user_guide_completion_summary,
        iconRes = R.drawable.ic_check_circle,
        instructions = listOf(
            UserGuideInstruction(
                R.string.user_guide_completion_instruction_1_title,
                R.string.user_guide_completion_instruction_1_detail,
            ),
            UserGuideInstruction(
                R.string.user_guide_completion_instruction_2_title,
                R.string.user_guide_completion_instruction_2_detail,
            ),
            UserGuideInstruction(
                R.string.user_guide_completion_instruction_3_title,
                R.string.user_guide_completion_instruction_3_detail,
            ),
            UserGuideInstruction(
                R.string.user_guide_completion_instruction_4_title,
                R.string.user_guide_completion_instruction_4_detail,
            ),
        ),
        outcomeRes = R.string.user_guide_completion_outcome,
    ),
    /**
     * Last entry, ordinal 4, so next returns null here; the semicolon ends the constant list
     * before the member properties.
     */
    ACCOUNTING(
        titleRes = R.string.user_guide_accounting_title,
        summaryRes = R.string.user_guide_accounting_summary,
        iconRes = R.drawable.ic_accounting,
        instructions = listOf(
            UserGuideInstruction(
                R.string.user_guide_accounting_instruction_1_title,
                R.string.user_guide_accounting_instruction_1_detail,
            ),
            UserGuideInstruction(
                R.string.user_guide_accounting_instruction_2_title,
                R.string.user_guide_accounting_instruction_2_detail,
            ),
            UserGuideInstruction(
                R.string.user_guide_accounting_instruction_3_title,
                R.string.user_guide_accounting_instruction_3_detail,
            ),
            UserGuideInstruction(
                R.string.user_guide_accounting_instruction_4_title,
                R.string.user_guide_accounting_instruction_4_detail,
            ),
        ),
        outcomeRes = R.string.user_guide_accounting_outcome,
    );

    /**
     * Looks up the entry one position earlier. getOrNull turns index -1 from CLIENTS into null
     * instead of throwing; for example, SCHEDULING (1) gives entries[0], which is CLIENTS.
     */
    val previous: UserGuideStep?
        get() = entries.getOrNull(ordinal - 1)
    /**
     * Mirror of previous: ACCOUNTING at ordinal 4 asks for index 5, past the five entries, so the
     * result is null, while COMPLETION (3) yields ACCOUNTING.
     */
    val next: UserGuideStep?
        get() = entries.getOrNull(ordinal + 1)
}
