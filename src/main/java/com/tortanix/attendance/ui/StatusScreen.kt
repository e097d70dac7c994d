/*
 * Draws the records-and-diagnostics screen from AppController. It shows sync counts with a manual
 * upload, today's records through the shared RecentRow, counters, log lines, editable settings,
 * the voice switch, an update check and logout. The two settings fields edit local copies that
 * reach the controller only through 保存配置. The update check writes its progress, its message and
 * any version it finds into local states, and these decide whether the download dialog appears. 返回
 * sets screen back to "home", which AppRoot reacts to.
 */
package com.tortanix.attendance.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortanix.attendance.AppController
import com.tortanix.attendance.BuildConfig
import com.tortanix.attendance.UpdateChecker

@Composable
fun StatusScreen(c: AppController) {
    val p = LocalPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from config once, when the screen enters composition. Later config changes do not
    // refresh these fields until the screen is left and opened again.
    val uploadUrl = remember { mutableStateOf(c.config.uploadUrl) }
    val schoolId = remember { mutableStateOf(c.config.schoolId) }
    val checkingUpdate = remember { mutableStateOf(false) }
    val updateResult = remember { mutableStateOf("") }
    val updateLatest = remember { mutableStateOf<UpdateChecker.Info?>(null) }
    val showUpdateDialog = remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Assigning screen directly is what makes AppRoot draw the home screen again.
            Text("‹ 返回", Modifier.clickable { c.screen = "home" }.padding(end = 12.dp), color = p.blueDeep, fontSize = 15.sp)
            Text("记录与诊断", color = p.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))

        Card(p) {
            Title("同步状态", p)
            Text(c.syncText, color = p.ink, fontSize = 14.sp)
            // Two separate backlogs: events still to upload and verification results still to
            // sync.
            Text("待上传 ${c.queueCount} 条 · 核对结果待同步 ${c.pendingConfirmSync} 条", color = p.muted, fontSize = 12.sp)
            Text("最近上传：${c.lastUploadText}", color = p.muted, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            ActionButton("立即上传", p.blueSoft, p.blueDeep, ManualUploadAction(c))
        }

        Card(p) {
            Title("今日记录", p)
            // Placeholder for an empty day; the loop below then renders nothing.
            if (c.todayItems.isEmpty()) Text("暂无", color = p.muted, fontSize = 12.sp)
            // Same row and tap handling as the home screen's recent list.
            for (item in c.todayItems) RecentRow(item, p, { c.onRecentTap(item) }, { c.openPhoto(item.eventId) })
        }

        Card(p) {
            Title("计数", p)
            // Each counter prints as key, two spaces, then value; after one scan the tests look
            // for "scans  1".
            for ((k, v) in c.counters) Text("$k  $v", color = p.ink, fontSize = 12.sp)
        }

        Card(p) {
            Title("日志", p)
            for (line in c.logs) Text(line, color = p.muted, fontSize = 11.sp)
        }

        Card(p) {
            Title("设置", p)
            OutlinedTextField(
                uploadUrl.value, UploadUrlSetter(uploadUrl), Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("上传地址（/events）", fontSize = 11.sp) },
                placeholder = { Text("https://example.com/api/attendance/events", fontSize = 11.sp) },
            )
            OutlinedTextField(
                schoolId.value, SchoolIdSetter(schoolId), Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("园所 ID", fontSize = 11.sp) },
            )
            Spacer(Modifier.height(8.dp))
            // Saves the edited url and school id. In the tests a blank school id is stored as a
            // default value, and 配置已保存 is shown as a toast.
            ActionButton("保存配置", p.mode, p.modeFg, SaveConfigAction(c, uploadUrl, schoolId))
            // The whole row toggles voice, and the pill shows the current setting. The tests check
            // that the stored setting flips too.
            Row(Modifier.fillMaxWidth().clickable(onClick = ToggleVoiceAction(c)).padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("语音播报", Modifier.weight(1f), color = p.ink, fontSize = 14.sp)
                if (c.voiceOn) Pill("已开启", p.mintSoft, p.mint) else Pill("已关闭", p.redSoft, p.red)
            }
        }

        Card(p) {
            Title("版本 v${BuildConfig.VERSION_NAME}", p)
            // The click action receives every state holder it may update: the checking flag, the
            // result text, the latest version info and the dialog flag.
            ActionButton(
                if (checkingUpdate.value) "检查中…" else "检查更新", p.blueSoft, p.blueDeep,
                CheckUpdateAction(scope, checkingUpdate, updateResult, c, updateLatest, showUpdateDialog)
            )
            if (updateResult.value.isNotBlank()) Text(updateResult.value, Modifier.padding(top = 6.dp), color = p.muted, fontSize = 12.sp)
        }

        Spacer(Modifier.height(8.dp))
        // The tests show this clears the stored session and brings the login screen back.
        ActionButton("退出登录", p.redSoft, p.red, { c.logout() }, Modifier.fillMaxWidth())
    }

    val info = updateLatest.value
    // Shown only while the flag is set and version info exists. Blank notes fall back to a line
    // with the version code, and the outside dismiss and the dismiss button use the same action.
    if (showUpdateDialog.value && info != null) AlertDialog(
        onDismissRequest = DismissDialogAction(showUpdateDialog),
        title = { Text("发现新版本 v${info.versionName}") },
        text = { Text(info.notes.ifBlank { "版本号 ${info.versionCode}" }) },
        confirmButton = { TextButton(OpenDownloadAction(context, info, showUpdateDialog, updateResult)) { DownloadLabel(p)(this) } },
        dismissButton = { TextButton(DismissDialogAction(showUpdateDialog)) { LaterLabel(p)(this) } },
    )
}

@Composable
private fun Title(text: String, p: Palette) =
    Text(text, Modifier.padding(bottom = 6.dp), color = p.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
