package com.norralor.horizon.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.LayerBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.norralor.horizon.ui.glass.DampedDragAnimation
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * The bottom tab bar: a floating glass capsule over the captured tab content, or material3's
 * NavigationBar when liquidGlass is off.
 */
@Composable
fun HorizonNavBar(
    items: List<Pair<String, ImageVector>>,
    selected: Int,
    onSelect: (Int) -> Unit,
    liquidGlass: Boolean,
    backdrop: LayerBackdrop,
    modifier: Modifier = Modifier,
) {
    if (!liquidGlass) {
        NavigationBar(modifier) {
            items.forEachIndexed { index, (label, icon) ->
                NavigationBarItem(
                    selected = index == selected,
                    onClick = { onSelect(index) },
                    icon = { Icon(icon, contentDescription = null) },
                    label = { Text(label) },
                )
            }
        }
        return
    }

    val haptics = LocalHapticFeedback.current
    val currentSelected = rememberUpdatedState(selected)
    val currentOnSelect = rememberUpdatedState(onSelect)
    val drag = remember { DampedDragAnimation(selected.toFloat()) }
    val overscroll = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(selected) { syncDragToSelected(drag, selected) }

    val tabs = navBarTabs(items, selected, currentSelected, haptics, currentOnSelect)
    val surface = Palette.background.copy(alpha = 0.5f)
    val indicator = Palette.accent.copy(alpha = 0.15f)
    val tint = Palette.text
    val last = (items.size - 1).toFloat()

    BoxWithConstraints(
        modifier
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 12.dp)
            .fillMaxWidth()
            .height(64.dp)
            // Dragged past an end, the bar follows a quarter of the drag and springs back.
            .graphicsLayer { translationX = overscroll.value / 4f }
            .drawBackdrop(
                backdrop = backdrop,
                shape = { CircleShape },
                effects = {
                    vibrancy()
                    blur(8.dp.toPx())
                    lens(16.dp.toPx(), 32.dp.toPx())
                },
                onDrawSurface = { drawRect(surface) },
            )
            .pointerInput(items.size) {
                detectHorizontalDragGestures(
                    onDragEnd = {
                        scope.launch { resetOverscroll(overscroll) }
                        // Launched after the pending drag steps, so it reads where the indicator ended.
                        scope.launch {
                            val index = drag.value.roundToInt()
                            chooseLiquidGlassTab(haptics, currentSelected, currentOnSelect, index)
                            drag.animateToValue(index.toFloat())
                        }
                    },
                    onDragCancel = {
                        scope.launch { resetOverscroll(overscroll) }
                        scope.launch { drag.animateToValue(currentSelected.value.toFloat()) }
                    },
                ) { change, dragAmount ->
                    change.consume()
                    val tabWidth = size.width / items.size.toFloat()
                    scope.launch {
                        // The indicator moves within the tabs; what goes past an end becomes overscroll.
                        val next = drag.value + dragAmount / tabWidth
                        val clamped = next.coerceIn(0f, last)
                        drag.snapTo(clamped)
                        if (next != clamped) {
                            applyOverscrollDrag(overscroll, Offset((next - clamped) * tabWidth, 0f))
                        }
                    }
                }
            },
    ) {
        val tabWidth = maxWidth / items.size
        Box(
            Modifier
                .offset { IntOffset((drag.value * tabWidth.toPx()).roundToInt(), 0) }
                .width(tabWidth)
                .fillMaxHeight()
                .padding(4.dp)
                .background(indicator, CircleShape),
        )
        Row(Modifier.fillMaxSize()) { tabs(tint) }
    }
}

/** One tab of the glass bar: icon over label, in the accent colour when selected. */
@Composable
internal fun RowScope.GlassTab(
    label: String,
    icon: ImageVector,
    tint: Color,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val color = if (isSelected) Palette.accent else tint
    Column(
        Modifier
            .weight(1f)
            .fillMaxHeight()
            .selectable(
                selected = isSelected,
                interactionSource = null,
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
        Text(
            label,
            color = color,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A haptic tick when the tab changes, then the latest onSelect with the chosen index. */
internal fun chooseLiquidGlassTab(
    haptics: HapticFeedback,
    currentSelected: State<Int>,
    currentOnSelect: State<(Int) -> Unit>,
    index: Int,
) {
    if (index != currentSelected.value) haptics.performHapticFeedback(HapticFeedbackType.SegmentTick)
    currentOnSelect.value(index)
}
