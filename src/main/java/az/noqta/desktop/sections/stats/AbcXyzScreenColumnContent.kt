/*
 * Shows a padded column of four single-line fields that edit the strings in lim, a hint and, when
 * canConfig is true, a save button. The top-level function below hands the class out as a
 * ColumnScope lambda. Saving sets saving, passes an action to runAction on scope, and increments
 * tick in the block passed after that action.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.runAction

internal class AbcXyzScreenColumnContent(
    private val canConfig:Boolean,
    private val scope:kotlinx.coroutines.CoroutineScope,
    private val lim:MutableState<List<String>>,
    private val saving:MutableState<Boolean>,
    private val tick:MutableState<Int>,
):ComposableBridge1(), @Composable (ColumnScope) -> Unit{
 @Composable
 override fun invoke(columnScope:ColumnScope){
androidx.compose.foundation.layout.Column(
verticalArrangement=androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
horizontalAlignment=Alignment.Start,
modifier=Modifier.padding(start=16.dp,top=0.dp,end=16.dp,bottom=16.dp),
){
androidx.compose.foundation.layout.Row(
horizontalArrangement=androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
verticalAlignment=Alignment.Top,
){
// One input per limit key, each bound to its slot in lim.
val limKeys=listOf("ax_lim_a","ax_lim_b","ax_lim_x","ax_lim_y")
// lim must hold at least four entries, in key order. Each edit copies the list and assigns a new
// one to lim.value, so the state sees a change. For example, typing in the third field rewrites
// only index 2.
limKeys.forEachIndexed{i,k->
DField(
label=wt(k),
value=lim.value[i],
onValueChange={v->
val next=lim.value.toMutableList();next[i]=v;lim.value=next
},
modifier=Modifier.weight(1f),
singleLine=true,
enabled=canConfig,
)
}
}
SHint(wt("ax_limits_hint"))
// Without canConfig the fields are disabled and no save button is drawn.
if(canConfig){
DButton(
text=wt("ot_save"),kind=BtnKind.Primary,
loading=saving.value,
onClick={
saving.value=true
runAction(scope,wt("ax_limits_saved"),{
// The finally block clears saving even if the save closure throws, so the button always leaves its
// loading state.
try{AbcXyzScreenAbcXyzScreenClosure5x1x2x1x4x1x2x1x1(lim,saving)()}finally{saving.value=false}
}){tick.value++}
},
)
}
}
 }
}

/** The limits form of the ABC/XYZ fold. */
internal fun AbcXyzScreenAbcXyzScreenClosure5x1x2x1x4(
    canConfig: Boolean, scope: kotlinx.coroutines.CoroutineScope, lim: MutableState<List<String>>,
    saving: MutableState<Boolean>, tick: MutableState<Int>,
): @Composable ColumnScope.() -> Unit = { AbcXyzScreenColumnContent(canConfig, scope, lim, saving, tick).invoke(this) }
