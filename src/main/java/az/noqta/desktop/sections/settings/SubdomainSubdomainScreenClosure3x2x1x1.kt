/*
 * Renders the subdomain form body as a composable object that the card calls with its column
 * scope. Four shared holders are passed in (a coroutine scope, the typed name, a busy flag and a
 * load result), and every child reuses them: the text field writes the filtered name, the key
 * handler and the submit click get all four, and composition reads the name and busy flag back.
 * Because those values are read during composition, a change to either one redraws the
 * placeholder, the field and the button.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.CoroutineScope

/**
 * The subdomain-form content of the card: the label, the joined name and
 * suffix input, and the submit button. Invoked from the card's `content`
 * slot, so it runs inside the card's column scope.
 */
internal class SubdomainSubdomainScreenClosure3x2x1x1(
    private val scope: CoroutineScope,
    private val nameState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val loadState: MutableState<Loadable<SetSite>>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    /**
     * The label and joined field go into their own tightly spaced column, while the button is
     * emitted afterwards straight into the caller's layout, so it follows as a sibling under the
     * card's spacing.
     */
    @Composable
    override fun invoke(setCard: ColumnScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Label text is looked up through wt by key, like every other visible string here.
            Text(wt("subdomain_label"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
            // The input and the suffix read as one joined field: a single
            // white box with a light-gray suffix segment at its right edge.
            Row(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .height(h)
                    .clip(RoundedCornerShape(8.dp))
                    .background(NQ.white)
                    .border(1.dp, NQ.border, RoundedCornerShape(8.dp)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The slug input, with its placeholder drawn underneath while empty.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder is emitted before the field inside a Box, so the field draws
                    // over it, and it disappears as soon as one accepted character is stored.
                    if (nameState.value.isEmpty()) {
                        Text(
                            wt("subdomain_placeholder"),
                            style = inter(13.sp, color = NQ.faint),
                            maxLines = 1,
                        )
                    }
                    // Each edit is rewritten before it is stored, so the field only ever shows the
                    // cleaned value: typing "My_Site-É9" gives "my_site-é9" after lowercasing,
                    // then the filter drops '_' and 'é' (code point at or above 0x80), leaving
                    // "mysite-9". The 30-character cut is applied after filtering, so removed
                    // characters do not count toward the limit.
                    BasicTextField(
                        value = nameState.value,
                        onValueChange = { v ->
                            // Keep only lowercase ASCII letters, digits and dashes, at most 30.
                            nameState.value = v
                                .lowercase()
                                .filter { it < '\u0080' && (it.isLetterOrDigit() || it == '-') }
                                .take(30)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .onPreviewKeyEvent(
                                remember(scope) {
                                    // The key handler is remembered under scope alone, so
                                    // recomposition keeps the same instance unless the scope
                                    // changes. It holds the same state objects this form reads and
                                    // writes.
                                    SubdomainSubdomainScreenClosure3x2x1x1x1x1x1x1x1(scope, nameState, busyState, loadState)
                                },
                            ),
                        singleLine = true,
                        textStyle = inter(13.sp, color = NQ.black),
                        cursorBrush = SolidColor(NQ.tealDark),
                    )
                }
                // Fixed suffix segment in its own light-gray cell.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .background(NQ.grayLight)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The suffix cell fills the row height, so its gray background runs the full
                    // height of the joined field.
                    Text(wt("subdomain_suffix"), style = inter(13.sp, FontWeight.Medium, NQ.gray))
                }
            }
        }

        // A name needs at least three characters before the button is enabled: "ab" leaves it
        // disabled and "abc" enables it. The busy flag is passed as loading and is not part of
        // enabled.
        val nameReady = nameState.value.length >= 3
        val busy = busyState.value
        DButton(
            text = wt("subdomain_submit"),
            kind = BtnKind.Primary,
            enabled = nameReady,
            loading = busy,
            onClick = { request(scope, nameState, busyState, loadState) },
        )
    }
}
