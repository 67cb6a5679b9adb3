/*
 * Tests the class ledger screen: entries are added through the add dialog, then signed amounts,
 * the running balance and delete are checked, and invalid amounts or summaries must keep the
 * dialog open with the matching message. Each test starts from an empty ledger reached from home
 * after the onboarding flag is set. add fills the dialog by field labels, so it relies on the
 * dialog being open, and after a refused save the test must cancel before adding again.
 */
package com.zalmenix.app.ledger

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalmenix.app.ClassRecordApp
import com.zalmenix.app.MainActivity
import com.zalmenix.app.R
import com.zalmenix.app.data.Money
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LedgerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun str(id: Int) = rule.activity.getString(id)
    /**
     * Expected amount text: the sign prefix plus the app's own display format, so the test does
     * not hard-code a currency layout.
     */
    private fun money(sign: String, fen: Long) = sign + Money.formatDisplay(rule.activity, fen)
    private fun waitText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitGone(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    @Before
    fun openLedger() {
        (rule.activity.application as ClassRecordApp).container.userPrefs.setOnboardingDone()
        waitText(str(R.string.home_ledger))
        // onFirst because the ledger label can match more than one node on home.
        rule.onAllNodesWithText(str(R.string.home_ledger)).onFirst().performClick()
        // The empty-state title confirms the ledger opened with no entries.
        waitText(str(R.string.ledger_empty_title))
    }

    private fun add(expense: Boolean, amount: String, title: String) {
        rule.onNodeWithContentDescription(str(R.string.cd_add_ledger)).performClick()
        // Income stays selected unless the expense toggle is tapped.
        if (expense) rule.onNodeWithText(str(R.string.ledger_expense)).performClick()
        rule.onNodeWithText(str(R.string.ledger_amount)).performTextInput(amount)
        rule.onNodeWithText(str(R.string.ledger_summary)).performTextInput(title)
        rule.onNodeWithText(str(R.string.action_save)).performClick()
    }

    @Test
    fun incomeAndExpenseShowSignedAmountsBalanceAndDelete() {
        add(false, "12.5", "Class fund")
        // "12.5" yuan becomes 1250 fen, shown with a plus sign.
        waitText(money("+", 1250))
        add(true, "3", "Prizes")
        // The expense sign is the Unicode minus character, not a hyphen.
        waitText(money("−", 300))
        // Worked balance: 1250 minus 300 is 950.
        rule.onNodeWithText(Money.formatDisplay(rule.activity, 950)).assertExists()
        // A valid save closes the dialog.
        waitGone(str(R.string.ledger_add_title))

        // The first delete button removes Prizes, the later entry, which leaves the balance at
        // 1250.
        rule.onAllNodesWithContentDescription(str(R.string.cd_delete)).onFirst().performClick()
        waitGone("Prizes")
        rule.onNodeWithText(Money.formatDisplay(rule.activity, 1250)).assertExists()
    }

    @Test
    fun badInputKeepsDialogWithItsMessage() {
        add(false, "abc", "Class fund")
        waitText(str(R.string.err_ledger_amount))
        // A refused amount keeps the dialog open.
        rule.onNodeWithText(str(R.string.ledger_add_title)).assertExists()

        rule.onNodeWithText(str(R.string.action_cancel)).performClick()
        waitGone(str(R.string.err_ledger_amount))
        // Zero is refused with the same message as unparsable text.
        add(false, "0", "Class fund")
        waitText(str(R.string.err_ledger_amount))

        rule.onNodeWithText(str(R.string.action_cancel)).performClick()
        // A valid amount with a blank summary hits the summary check instead.
        add(false, "5", "  ")
        waitText(str(R.string.err_ledger_summary))
        rule.onNodeWithText(str(R.string.ledger_add_title)).assertExists()
        // No refused save reached the ledger, which is still empty.
        rule.onNodeWithText(str(R.string.ledger_empty_title)).assertExists()
    }
}
