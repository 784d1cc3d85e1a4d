/*
 * Holds seven reusable composable lambdas whose bodies draw the text for dialog buttons and
 * titles: three confirm labels, two cancel labels, a padded paid-at title and a time title marked
 * as a heading. Each field wraps one private method with
 * ComposableLambdaKt.composableLambdaInstance under a fixed integer key, so one instance is built
 * and then reused. Every method runs the same steps in the same order: it records source
 * information, asks shouldExecute whether to run or skip the group, opens a trace section if
 * tracing is on, emits Text, closes the trace and returns Unit.
 */
package app.velvitix.feature.accounting.ui

import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.StringResources_androidKt
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertiesKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver

import app.velvitix.R
import app.velvitix.core.designsystem.VelvitixSpacing

/**
 * As a Kotlin object it is created once, on first access, and each field is set then.
 */
internal object `ComposableSingletons$PaymentEditorDialogsKt` {
  /**
   * The key 493819648 is the same number paidAtConfirmContent passes to traceEventStart, so a
   * trace event can be matched to its lambda; the second argument is false for every field here.
   */
  internal val `lambda$493819648`: Function3<RowScope, Composer, Int, kotlin.Unit> =
      ComposableLambdaKt.composableLambdaInstance(493819648, false, this::paidAtConfirmContent)
          as Function3<RowScope, Composer, Int, kotlin.Unit>

  /**
   * Typed as Function3 with a RowScope first parameter, so it fits content slots that hand their
   * content a RowScope.
   */
  internal val `lambda$_117449410`: Function3<RowScope, Composer, Int, kotlin.Unit> =
      ComposableLambdaKt.composableLambdaInstance(-117449410, false, this::paidAtDismissContent)
          as Function3<RowScope, Composer, Int, kotlin.Unit>

  /**
   * Title lambdas take only the Composer and the change bits, so they are Function2 rather than
   * Function3.
   */
  internal val `lambda$_336069799`: Function2<Composer, Int, kotlin.Unit> =
      ComposableLambdaKt.composableLambdaInstance(-336069799, false, this::paidAtTitleContent)
          as Function2<Composer, Int, kotlin.Unit>

  internal val `lambda$_2129041830`: Function3<RowScope, Composer, Int, kotlin.Unit> =
      ComposableLambdaKt.composableLambdaInstance(-2129041830, false, this::timeConfirmContent)
          as Function3<RowScope, Composer, Int, kotlin.Unit>

  internal val `lambda$_1784213668`: Function3<RowScope, Composer, Int, kotlin.Unit> =
      ComposableLambdaKt.composableLambdaInstance(-1784213668, false, this::timeDismissContent)
          as Function3<RowScope, Composer, Int, kotlin.Unit>

  internal val `lambda$854647393`: Function2<Composer, Int, kotlin.Unit> =
      ComposableLambdaKt.composableLambdaInstance(854647393, false, this::timeTitleContent)
          as Function2<Composer, Int, kotlin.Unit>

  /**
   * Shares the confirm string with the paid-at and time confirm lambdas, but it has its own key
   * and its own group.
   */
  internal val `lambda$_1124326855`: Function3<RowScope, Composer, Int, kotlin.Unit> =
      ComposableLambdaKt.composableLambdaInstance(-1124326855, false, this::confirmContent)
          as Function3<RowScope, Composer, Int, kotlin.Unit>

  /**
   * @see PaymentEditorDialogs.kt:92
   */
  private
      fun paidAtConfirmContent(rowScope: RowScope, `$composer`: Composer, `$changed`: Int):
      kotlin.Unit {
    // Records a location string for tooling, with one entry per call in the body; the rendering
    // below does not depend on it.
    ComposerKt.sourceInformation(`$composer`, "C92@3741L54,92@3736L60:PaymentEditorDialogs.kt#vqvh7p")
    // Runs the body unless the masked bits equal 16; for example, $changed = 16 gives 16 and 0x11
    // = 16, so the first argument is false and the composer may skip, while $changed = 17 gives 17
    // and forces a run.
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
      if (ComposerKt.isTraceInProgress()) {
          // Called only while a trace is active and paired with traceEventEnd below, so trace
          // sections stay balanced.
          ComposerKt.traceEventStart(493819648,`$changed`,-1,
              "app.velvitix.feature.accounting.ui.ComposableSingletons\$PaymentEditorDialogsKt.lambda\$493819648.<anonymous> (PaymentEditorDialogs.kt:92)")
      }
      // The default mask 262142 (bits 1 to 17 set) makes every parameter except the first, the
      // text, take its default, which is why the other arguments are placeholders.
      TextKt.Text_Nvy7gAk(
          StringResources_androidKt.stringResource(R.string.payment_editor_picker_confirm,
                  `$composer`, 0),
          null,
          0L,
          null,
          0L,
          null,
          null,
          null,
          0L,
          null,
          null,
          0L,
          0,
          false,
          0,
          0,
          null,
          null,
          `$composer`,
          0,
          0,
          262142
      )
      if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
      }
    } else {
      // When skipped, the composer keeps the output from the last composition of this group.
      `$composer`.skipToGroupEnd()
    }
    return kotlin.Unit
  }

  /**
   * @see PaymentEditorDialogs.kt:97
   */
  private
      fun paidAtDismissContent(rowScope: RowScope, `$composer`: Composer, `$changed`: Int):
      kotlin.Unit {
    ComposerKt.sourceInformation(`$composer`, "C97@3915L53,97@3910L59:PaymentEditorDialogs.kt#vqvh7p")
    // Same skip rule as paidAtConfirmContent: a set low bit or masked bits other than 16 force the
    // body to run.
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
      if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(-117449410,`$changed`,-1,
              "app.velvitix.feature.accounting.ui.ComposableSingletons\$PaymentEditorDialogsKt.lambda\$-117449410.<anonymous> (PaymentEditorDialogs.kt:97)")
      }
      // The only difference from paidAtConfirmContent is the string, which here is the cancel
      // label.
      TextKt.Text_Nvy7gAk(
          StringResources_androidKt.stringResource(R.string.payment_editor_cancel_action,
                  `$composer`, 0),
          null,
          0L,
          null,
          0L,
          null,
          null,
          null,
          0L,
          null,
          null,
          0L,
          0,
          false,
          0,
          0,
          null,
          null,
          `$composer`,
          0,
          0,
          262142)
      if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    return kotlin.Unit
  }

  /**
   * @see PaymentEditorDialogs.kt:104
   */
  private
      fun paidAtTitleContent(`$composer`: Composer, `$changed`: Int): kotlin.Unit {
    ComposerKt.sourceInformation(`$composer`, "C105@4121L53,104@4088L287:PaymentEditorDialogs.kt#vqvh7p")
    // With no RowScope the mask is 3: $changed = 2 gives 2 and 3 = 2, so it may skip, while 3
    // forces a run.
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(-336069799,`$changed`,-1,
              "app.velvitix.feature.accounting.ui.ComposableSingletons\$PaymentEditorDialogsKt.lambda\$-336069799.<anonymous> (PaymentEditorDialogs.kt:104)")
      }
      // The padding mask 12 (bits 2 and 3) sends end and bottom to their defaults, so only start
      // (xxLarge) and top (Large) come from the arguments; $changed 48 sets bits 4 and 5, marking
      // the modifier as static, and the default mask 262140 leaves both text and modifier
      // supplied.
      TextKt.Text_Nvy7gAk(
          StringResources_androidKt.stringResource(R.string.payment_editor_paid_at_label,
                  `$composer`, 0),
          PaddingKt.`padding_qDBjuR0$default`(Modifier.Companion,
              VelvitixSpacing.INSTANCE.getXxLarge_D9Ej5fM(), VelvitixSpacing.INSTANCE.getLarge_D9Ej5fM(),
              0.0F, 0.0F, 12, null),
          0L,
          null,
          0L,
          null,
          null,
          null,
          0L,
          null,
          null,
          0L,
          0,
          false,
          0,
          0,
          null,
          null,
          `$composer`,
          48,
          0,
          262140
      )
      if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    return kotlin.Unit
  }

  /**
   * @see PaymentEditorDialogs.kt:132
   */
  private
      fun timeTitleContent(`$composer`: Composer, `$changed`: Int): kotlin.Unit {
    ComposerKt.sourceInformation(`$composer`, "C133@4893L50,134@4991L13,132@4864L155:PaymentEditorDialogs.kt#vqvh7p")
    // Uses the same two-bit rule as paidAtTitleContent.
    if (`$composer`.shouldExecute(`$changed` and 3 != 2, `$changed` and 1)) {
      if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(854647393,`$changed`,-1,
              "app.velvitix.feature.accounting.ui.ComposableSingletons\$PaymentEditorDialogsKt.lambda\$854647393.<anonymous> (PaymentEditorDialogs.kt:132)")
      }
      // Read before the remember group so that the string lookup sits outside the group's markers.
      val string = StringResources_androidKt.stringResource(R.string.payment_editor_time_label,
          `$composer`, 0)
      val modifier = Modifier.Companion
      // The start and end markers wrap only the cached lambda, leaving the Text call outside them.
      ComposerKt.sourceInformationMarkerStart(`$composer`, 977395662,
          "CC(remember):PaymentEditorDialogs.kt#9igjgp")
      // On the first composition this returns Composer.Empty; after that it returns the object
      // stored below.
      var it = `$composer`.rememberedValue()
      if (it === Composer.Companion.getEmpty()) {
        // Marks the title as a heading for accessibility services.
        val value = object :
            Function1<SemanticsPropertyReceiver, kotlin.Unit> {
          override
              fun invoke(receiver: SemanticsPropertyReceiver): kotlin.Unit {
            SemanticsPropertiesKt.heading(receiver)
          }

        }
        // Storing the object means later recompositions reuse the same instance, so the semantics
        // modifier is given an equal lambda each time.
        `$composer`.updateRememberedValue(value)
        it = value
      }
      // The cast holds because the only thing ever stored in this slot is the Function1 built
      // above.
      val function = it as Function1<SemanticsPropertyReceiver, kotlin.Unit>
      ComposerKt.sourceInformationMarkerEnd(`$composer`)
      // The semantics default mask 1 leaves mergeDescendants at its default; the Text changed bits
      // are 0 because this modifier is built during composition rather than marked static, and
      // 262140 again supplies text and modifier.
      TextKt.Text_Nvy7gAk(string, SemanticsModifierKt.`semantics$default`(modifier, false, function,
          1, null), 0L,
      null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
      `$composer`, 0, 0, 262140)
      if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    return kotlin.Unit
  }

  /**
   * @see PaymentEditorDialogs.kt:140
   */
  private
      fun timeConfirmContent(rowScope: RowScope, `$composer`: Composer, `$changed`: Int):
      kotlin.Unit {
    ComposerKt.sourceInformation(`$composer`, "C140@5212L54,140@5207L60:PaymentEditorDialogs.kt#vqvh7p")
    // Same RowScope skip rule as the other button lambdas: a set low bit or masked bits other than
    // 16 force a run.
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
      if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(-2129041830,`$changed`,-1,
              "app.velvitix.feature.accounting.ui.ComposableSingletons\$PaymentEditorDialogsKt.lambda\$-2129041830.<anonymous> (PaymentEditorDialogs.kt:140)")
      }
      // Uses the same confirm string and default mask 262142 as paidAtConfirmContent.
      TextKt.Text_Nvy7gAk(
          StringResources_androidKt.stringResource(R.string.payment_editor_picker_confirm,
                  `$composer`, 0),
          null,
          0L,
          null,
          0L,
          null,
          null,
          null,
          0L,
          null,
          null,
          0L,
          0,
          false,
          0,
          0,
          null,
          null,
          `$composer`,
          0,
          0,
          262142
      )
      if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    return kotlin.Unit
  }

  /**
   * @see PaymentEditorDialogs.kt:145
   */
  private
      fun timeDismissContent(rowScope: RowScope, `$composer`: Composer, `$changed`: Int):
      kotlin.Unit {
    ComposerKt.sourceInformation(`$composer`, "C145@5386L53,145@5381L59:PaymentEditorDialogs.kt#vqvh7p")
    // Skips only when the low bit is clear and bits 0 and 4 together equal 16.
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
      if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(-1784213668,`$changed`,-1,
              "app.velvitix.feature.accounting.ui.ComposableSingletons\$PaymentEditorDialogsKt.lambda\$-1784213668.<anonymous> (PaymentEditorDialogs.kt:145)")
      }
      // Draws the cancel label with every Text option other than the string left at its default.
      TextKt.Text_Nvy7gAk(
          StringResources_androidKt.stringResource(R.string.payment_editor_cancel_action,
                  `$composer`, 0),
          null,
          0L,
          null,
          0L,
          null,
          null,
          null,
          0L,
          null,
          null,
          0L,
          0,
          false,
          0,
          0,
          null,
          null,
          `$composer`,
          0,
          0,
          262142
      )
      if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
      }
    } else {
      `$composer`.skipToGroupEnd()
    }
    return kotlin.Unit
  }

  /**
   * @see PaymentEditorDialogs.kt:183
   */
  private
      fun confirmContent(rowScope: RowScope, `$composer`: Composer, `$changed`: Int):
      kotlin.Unit {
    ComposerKt.sourceInformation(`$composer`, "C183@6696L54,183@6691L60:PaymentEditorDialogs.kt#vqvh7p")
    // Uses the same skip and trace pattern as the other RowScope lambdas, under its own key
    // -1124326855.
    if (`$composer`.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
      if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventStart(-1124326855,`$changed`,-1,
              "app.velvitix.feature.accounting.ui.ComposableSingletons\$PaymentEditorDialogsKt.lambda\$-1124326855.<anonymous> (PaymentEditorDialogs.kt:183)")
      }
      // Draws the confirm label; only the string argument is supplied.
      TextKt.Text_Nvy7gAk(
          StringResources_androidKt.stringResource(R.string.payment_editor_picker_confirm,
                  `$composer`, 0),
          null,
          0L,
          null,
          0L,
          null,
          null,
          null,
          0L,
          null,
          null,
          0L,
          0,
          false,
          0,
          0,
          null,
          null,
          `$composer`,
          0,
          0,
          262142
      )
      if (ComposerKt.isTraceInProgress()) {
          ComposerKt.traceEventEnd()
      }
    } else {
      // When skipped, the text from the last composition stays in place.
      `$composer`.skipToGroupEnd()
    }
    // Returns Unit so the method fits the Function3 return type expected by
    // composableLambdaInstance.
    return kotlin.Unit
  }
}
