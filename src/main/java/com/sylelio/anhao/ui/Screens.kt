/*
 * Draws the whole UI from AnhaoViewModel state. AnhaoApp picks one of four screens from vm.screen,
 * lays a tip over it that clears itself after 2.5 seconds, and shows the leave dialog while
 * showLeaveConfirm is set. Widgets write typed text straight into view-model properties and call
 * its actions on taps. The composables keep only pickers, a tip timer and decoded bitmaps of their
 * own. The chat screen turns picked images and files into bytes through the content resolver
 * before handing them on. MessageRow chooses how to draw each message from its type string.
 */
package com.sylelio.anhao.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.sylelio.anhao.R
import com.sylelio.anhao.ui.theme.CardWash
import com.sylelio.anhao.ui.theme.Ink
import com.sylelio.anhao.ui.theme.Paper
import com.sylelio.anhao.ui.theme.Rose
import com.sylelio.anhao.ui.theme.Teal
import kotlinx.coroutines.delay

/**
 * Shared by the Status and Chat screens. For example, roomOnline 3, peerConnected 2 and
 * peerLinking 1 give "在线 3 · 已连 2 · 协商 1".
 */
private val AnhaoViewModel.counts get() = "在线 ${roomOnline} · 已连 ${peerConnected} · 协商 ${peerLinking}"

/**
 * The entries are strings rather than chars because each spans more than one UTF-16 unit, and the
 * heart carries a variation selector too.
 */
private val EMOJIS = listOf("😀", "😂", "😍", "👍", "🙏", "🎉", "❤️", "😢")

@Composable
fun AnhaoApp(vm: AnhaoViewModel) {
    // The Box lets the tip sit centred over whichever screen is showing.
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when (vm.screen) {
            Screen.Connect -> ConnectScreen(vm)
            Screen.Status -> StatusScreen(vm)
            Screen.Chat -> ChatScreen(vm)
            Screen.Settings -> SettingsScreen(vm)
        }
        // The effect is keyed on the tip text. A new text restarts the 2.5 s timer, while the same
        // text shown again keeps the running one. A tip set to null leaves composition and cancels
        // its timer.
        vm.tip?.let { tip ->
            LaunchedEffect(tip) {
                delay(2500)
                vm.clearTip()
            }
            Text(
                tip,
                color = Paper,
                modifier = Modifier.align(Alignment.Center)
                    .background(Ink, RoundedCornerShape(8.dp)).padding(12.dp, 8.dp),
            )
        }
    }
    // The dialog sits outside the Box, over any screen. Dismissing it by back or an outside tap
    // does the same as the cancel button.
    if (vm.showLeaveConfirm) {
        AlertDialog(
            onDismissRequest = { vm.dismissLeaveConfirm() },
            title = { Text(stringResource(R.string.leave_title)) },
            text = { Text(stringResource(R.string.leave_message)) },
            confirmButton = { TextButton({ vm.confirmLeaveChat() }) { Text(stringResource(R.string.leave_confirm)) } },
            dismissButton = { TextButton({ vm.dismissLeaveConfirm() }) { Text(stringResource(R.string.leave_cancel)) } },
        )
    }
}

/** Connect and Status: the mark above a centred column. */
@Composable
private fun MarkPage(content: @Composable ColumnScope.() -> Unit) {
    // spacedBy with CenterVertically centres the mark and content as one group, with 12 dp gaps
    // between them.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        AnhaoMark()
        content()
    }
}

/**
 * The body is an expression handed to MarkPage, so every child lands in MarkPage's centred column
 * under the mark.
 */
@Composable
private fun ConnectScreen(vm: AnhaoViewModel) = MarkPage {
    Text(stringResource(R.string.app_name), style = MaterialTheme.typography.displayLarge)
    Text(stringResource(R.string.tagline), style = MaterialTheme.typography.bodySmall)
    // The passphrase is masked unless revealPass is set, and the trailing button flips that flag.
    OutlinedTextField(
        vm.passphrase, { vm.passphrase = it },
        label = { Text(stringResource(R.string.passphrase_label)) },
        singleLine = true,
        visualTransformation = if (vm.revealPass) VisualTransformation.None else PasswordVisualTransformation(),
        trailingIcon = { TextButton({ vm.revealPass = !vm.revealPass }) { Text(if (vm.revealPass) "隐藏" else "显示") } },
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        vm.displayName, { vm.displayName = it },
        label = { Text(stringResource(R.string.display_name_label)) },
        placeholder = { Text(stringResource(R.string.display_name_hint)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // The error line takes space only while connectError is non-null.
    vm.connectError?.let { Text(it, color = Rose) }
    Button({ vm.connect() }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.connect)) }
    TextButton({ vm.openSettings() }) { Text("设置") }
    Text(stringResource(R.string.company_footer), style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun StatusScreen(vm: AnhaoViewModel) = MarkPage {
    Text(vm.phase.label(), style = MaterialTheme.typography.titleMedium)
    Text(vm.statusDetail)
    Text(vm.counts, style = MaterialTheme.typography.bodySmall)
    Button({ vm.cancelConnect() }) { Text("取消连接") }
}

/**
 * The chat screen wires system back and the leave button to the same requestLeaveChat call, so
 * back does not simply finish the activity.
 */
@Composable
private fun ChatScreen(vm: AnhaoViewModel) {
    BackHandler { vm.requestLeaveChat() }
    val resolver = LocalContext.current.contentResolver
    // It returns null when the resolver opens no stream. Otherwise it reads the whole content into
    // memory before any size check.
    fun read(uri: Uri): ByteArray? = resolver.openInputStream(uri)?.use { it.readBytes() }
    // A cancelled pick gives a null uri, and then nothing is sent.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(::read)?.let { vm.sendImageBytes(it) }
    }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let(::read) ?: return@rememberLauncherForActivityResult
        // The name comes from the first row's DISPLAY_NAME. Failing that it uses the uri's last
        // path segment, then an empty string.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty()
        // getType can be null, so an unknown type goes out as an empty string.
        vm.sendFileBytes(name, resolver.getType(uri).orEmpty(), bytes)
    }
    // stringResource is composable and cannot run inside onClick, so the tip texts are resolved
    // here during composition.
    val tipVoice = stringResource(R.string.tip_voice)
    val tipVideo = stringResource(R.string.tip_video)
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    vm.counts + if (vm.turnReady) " · 可中继" else "",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text("${vm.phase.label()} · 本机 ${vm.selfPeerId}", style = MaterialTheme.typography.bodySmall)
            }
            TextButton({ vm.openSettings() }) { Text("设置") }
            TextButton({ vm.requestLeaveChat() }) { Text("离开") }
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keying by id keeps each row's remembered bitmap with its message as the list
            // changes. Duplicate ids would make LazyColumn throw.
            items(vm.messages, key = { it.id }) { MessageRow(it) }
        }
        if (vm.showEmoji) {
            // Tapping an emoji leaves the row open for further picks.
            Row { EMOJIS.forEach { e -> TextButton({ vm.insertEmoji(e) }) { Text(e) } } }
        }
        Row {
            TextButton({ vm.showEmoji = !vm.showEmoji }) { Text(stringResource(R.string.emoji)) }
            TextButton({ pickImage.launch("image/*") }) { Text(stringResource(R.string.image)) }
            TextButton({ pickFile.launch("*/*") }) { Text(stringResource(R.string.file)) }
            TextButton({ vm.showTip(tipVoice) }) { Text(stringResource(R.string.voice)) }
            TextButton({ vm.showTip(tipVideo) }) { Text(stringResource(R.string.video)) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(vm.draft, { vm.draft = it }, Modifier.weight(1f), label = { Text("消息") })
            Button({ vm.sendDraft() }, Modifier.padding(start = 8.dp)) { Text("发送") }
        }
    }
}

/**
 * Mine and theirs differ only in alignment and bubble colour.
 */
@Composable
private fun MessageRow(m: ChatMessage) {
    val who = if (m.mine) stringResource(R.string.me) else stringResource(R.string.peer)
    // A blank nickname falls back to the unnamed label.
    val nick = m.fromNick.ifBlank { stringResource(R.string.unnamed) }
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start,
    ) {
        Text("$who · $nick", style = MaterialTheme.typography.bodySmall)
        Box(
            Modifier.widthIn(max = 280.dp)
                .background(if (m.mine) Teal.copy(alpha = 0.12f) else CardWash, RoundedCornerShape(10.dp))
                .padding(10.dp),
        ) {
            // The types "image", "file" and "error" get their own looks, and any other type shows
            // as plain body text.
            when (m.type) {
                "image" -> {
                    // The bitmap is decoded once per message id, not on every recomposition.
                    // decodeByteArray gives null for bytes it cannot decode, and then a bracketed
                    // placeholder shows instead.
                    val bmp = remember(m.id) { m.imageBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                    if (bmp != null) Image(bmp.asImageBitmap(), m.body) else Text("[${stringResource(R.string.image)}]")
                }
                "file" -> Text("[${stringResource(R.string.file)}] ${m.fileName} · ${m.fileBytes?.size ?: 0} 字节")
                "error" -> Text(m.body, color = Rose)
                else -> Text(m.body)
            }
        }
    }
}

/**
 * The settings form edits the view model's fields as typed. AppTest finds the values in Prefs only
 * after the save button.
 */
@Composable
private fun SettingsScreen(vm: AnhaoViewModel) {
    BackHandler { vm.backFromSettings() }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("设置", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(vm.signalUrl, { vm.signalUrl = it }, Modifier.fillMaxWidth(), label = { Text("信令地址") }, singleLine = true)
        OutlinedTextField(vm.turnUrl, { vm.turnUrl = it }, Modifier.fillMaxWidth(), label = { Text("TURN 地址（可选）") }, singleLine = true)
        OutlinedTextField(vm.turnUser, { vm.turnUser = it }, Modifier.fillMaxWidth(), label = { Text("TURN 用户名") }, singleLine = true)
        // The TURN password is always masked, with no reveal toggle.
        OutlinedTextField(
            vm.turnPass, { vm.turnPass = it }, Modifier.fillMaxWidth(),
            label = { Text("TURN 密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button({ vm.saveSettings() }) { Text("保存") }
            TextButton({ vm.backFromSettings() }) { Text("返回") }
        }
    }
}
