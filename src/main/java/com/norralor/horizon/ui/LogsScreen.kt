/*
 * Shows the debug log held by the view model as a tappable list, with toolbar actions that share
 * all entries as one text or clear them after a confirmation dialog. Tapping a row stores that
 * entry in local state, which adds a detail screen until back or its close action resets the state
 * to null. The detail screen shows the entry's full text in selectable monospace and can copy it
 * to the clipboard or share it. Both screens send text through the same chooser helper.
 */
package com.norralor.horizon.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norralor.horizon.ClipViewModel
import com.norralor.horizon.R
import com.norralor.horizon.data.LogEntry
import com.norralor.horizon.data.LogStore
import java.text.DateFormat
import java.util.Date

// The debug log: entry list, entry details, and the clear dialog.
@Composable
fun LogsScreen(vm: ClipViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    // The entry whose details are open; null means only the list is shown.
    var selectedEntry by remember { mutableStateOf<LogEntry?>(null) }
    // Set by the delete button and cleared by either dialog action.
    var showClearDialog by remember { mutableStateOf(false) }

    // Share and delete are disabled while the log is empty, so they only act when there are
    // entries.
    HorizonScreen(
        title = stringResource(R.string.logs),
        subtitle = stringResource(R.string.logs_summary),
        onBack = onClose,
        actions = {
            ToolbarButton(
                icon = Icons.Filled.Share,
                enabled = vm.logs.isNotEmpty(),
                onClick = { share(context, LogStore.allText(vm.logs)) },
            )
            ToolbarButton(
                icon = Icons.Filled.Delete,
                enabled = vm.logs.isNotEmpty(),
                onClick = { showClearDialog = true },
            )
        },
    ) {
        HorizonCard {
            // With no entries, a single placeholder row is shown and the loop below draws nothing.
            if (vm.logs.isEmpty()) {
                ListRow(
                    title = stringResource(R.string.logs_empty),
                )
            }
            // Dividers go only between rows: index 0 gets none, so three entries get two dividers.
            vm.logs.forEachIndexed { index, entry ->
                if (index > 0) CardDivider()
                // The subtitle puts the context on one line and the date on the next, using medium
                // date and time styles in the default locale; entry.date is read as epoch
                // milliseconds by Date.
                ListRow(
                    title = entry.title,
                    subtitle = entry.context + "\n" + DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM,
                        DateFormat.MEDIUM,
                    ).format(Date(entry.date)),
                    onClick = { selectedEntry = entry },
                )
            }
        }
        if (vm.logs.isNotEmpty()) {
            SectionFooter(stringResource(R.string.logs_footer))
        }
    }

    // BackHandler is registered only while an entry is selected, so system back closes the detail
    // first instead of leaving the logs screen.
    selectedEntry?.let { entry ->
        BackHandler { selectedEntry = null }
        LogDetail(entry) { selectedEntry = null }
    }

    if (showClearDialog) {
        // Confirm clears the logs through the view model and then hides the dialog; dismiss only
        // hides it.
        HorizonDialog(
            title = stringResource(R.string.logs_clear_title),
            body = stringResource(R.string.logs_clear_body),
            dismissLabel = stringResource(R.string.cancel),
            confirmLabel = stringResource(R.string.logs_clear),
            onConfirm = {
                vm.clearLogs()
                showClearDialog = false
            },
            onDismiss = { showClearDialog = false },
        )
    }
}

@Composable
private fun LogDetail(entry: LogEntry, onClose: () -> Unit) {
    val context = LocalContext.current
    // Switches the copy icon to a check after a copy; it is reset when the detail leaves
    // composition, as on closing.
    var copied by remember { mutableStateOf(false) }

    HorizonScreen(
        title = stringResource(R.string.log_error),
        onBack = onClose,
        actions = {
            ToolbarButton(
                icon = if (copied) Icons.Filled.Check else Icons.Filled.ContentCopy,
                onClick = {
                    context.getSystemService(ClipboardManager::class.java)!!
                        .setPrimaryClip(
                            ClipData.newPlainText(
                                context.getString(R.string.log_error),
                                entry.text,
                            ),
                        )
                    copied = true
                },
            )
            ToolbarButton(
                icon = Icons.Filled.Share,
                onClick = { share(context, entry.text) },
            )
        },
    ) {
        HorizonCard {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                // Lets the user select part of the text by hand, alongside the whole-text copy
                // action.
                SelectionContainer {
                    Text(
                        text = entry.text,
                        color = Palette.text,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Wraps the text in a plain-text ACTION_SEND intent and always goes through the system chooser;
 * the null title leaves the chooser without a custom title.
 */
private fun share(context: Context, text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(intent, null))
}
