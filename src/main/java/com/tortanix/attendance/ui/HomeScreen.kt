/*
 * Draws the main duty screen and its modal overlays from the state AppController exposes, and
 * sends every tap back to the controller. HomeScreen stacks a header, a sync strip, the scan card,
 * an optional unbound-card card, the recent list and two tool cards in one scrolling column.
 * BigPanel, VerifySheet, ManualSheet and PhotoViewer each render a state object that AppRoot
 * passes in while it is non-null. Overlay supplies the dimmed backdrop whose tap dismisses, and
 * Sheet absorbs taps on its body so they never reach that backdrop. Card, ActionButton, Avatar and
 * RecentRow are internal so the status screen can reuse the same look.
 */
package com.tortanix.attendance.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortanix.attendance.AppController
import com.tortanix.attendance.BigState
import com.tortanix.attendance.Fmt
import com.tortanix.attendance.ManualState
import com.tortanix.attendance.PhotoTarget
import com.tortanix.attendance.RecentItem
import com.tortanix.attendance.Roster
import com.tortanix.attendance.VerifyState
import java.io.File

/**
 * Choices offered after 标记异常 in the verify sheet. The picked text itself goes to the controller,
 * and the tests expect it back unchanged as the event's confirmReason.
 */
private val exceptionReasons = listOf("接送人与登记不符", "非本人持卡", "家长未到场", "其他异常")
/**
 * Chips in the manual sheet. A chip is highlighted when its text equals ManualState.reason, and
 * the tests expect the chosen text to be stored as manualReason.
 */
private val manualReasons = listOf("未带卡", "卡片丢失", "卡片损坏", "临时代接")

@Composable
fun HomeScreen(controller: AppController) {
    // Read once here and passed down as a parameter, so the private helpers below need not read
    // the composition local themselves.
    val p = LocalPalette.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp)
    ) {
        Header(controller, p)
        SyncStrip(controller, p)
        ScanCard(controller, p)
        // Present only while the controller reports the last read as unbound. Binding the card
        // clears that state and removes this card again; the bind test checks that its button is
        // gone.
        if (controller.isUnknown) UnknownCard(controller, p)
        RecentCard(controller, p)
        // Tool cards: the entries offered beside the scan card.
        Row {
            // Equal weights split the row in half. The tests open the manual sheet through this
            // card's title.
            ToolCard("人工登记", "无卡时拍合影登记", p, ToolCardClick(ScanCardOpenManual(controller)), Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            // Leads to the same status screen as 全部 › in the recent card.
            ToolCard("记录与诊断", "同步、记录与设置", p, ToolCardClick(RecentCardOpenStatus(controller)), Modifier.weight(1f))
        }
    }
}

@Composable
private fun Header(c: AppController, p: Palette) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(c.clockText, color = p.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Text("值班：${c.operatorName}", color = p.muted, fontSize = 12.sp)
        }
        // Direction picker: a tap on the other direction switches to manual.
        Row(Modifier.clip(RoundedCornerShape(50)).background(p.modeSoft)) {
            // A segment is filled when it matches the current direction. The tests show that
            // tapping the direction the clock chose, while in manual mode, restores the automatic
            // choice.
            for (dir in listOf("in", "out")) {
                val on = c.direction == dir
                Text(
                    Fmt.dirLabel(dir),
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (on) p.mode else Color.Transparent)
                        .clickable { c.onDirectionTap(dir) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = if (on) p.modeFg else p.modeDeep, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Shows whether the current direction came from the time rule or from a manual tap in the
        // picker above.
        Pill(if (c.directionAuto) "按时间自动" else "手动方向", p.modeSoft, p.modeDeep)
        Spacer(Modifier.width(6.dp))
        // The NFC state is coloured like a record status of the same weight.
        val (text, status) = when (c.nfcState) {
            "ready" -> "NFC 已就绪" to "confirmed"
            "unsupported" -> "无 NFC" to "pending"
            "error" -> "NFC 异常" to "exception"
            else -> "NFC 未启动" to "manual"
        }
        // statusColors returns a background and foreground pair for a status class. The record
        // pills use the same lookup, so an NFC state and a record status of equal weight look
        // alike.
        val (bg, fg) = statusColors(p, status)
        Pill(text, bg, fg)
    }
    // Extra detail under the pills, drawn only when the controller holds a non-blank NFC error
    // message.
    if (c.nfcError.isNotBlank()) Text(c.nfcError, color = p.muted, fontSize = 11.sp)
}

@Composable
private fun SyncStrip(c: AppController, p: Palette) = Card(p) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(c.syncText, color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("最近上传：${c.lastUploadText}", color = p.muted, fontSize = 11.sp)
        }
        // Only the label reacts to uploading; the button itself stays tappable while an upload
        // runs.
        ActionButton(if (c.uploading) "上传中…" else "立即上传", p.blueSoft, p.blueDeep, SyncStripManualUpload(c))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ScanCard(c: AppController, p: Palette) = Card(p) {
    Text("请刷卡", color = p.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    Text("将接送卡靠近本机背面的 NFC 区域", color = p.muted, fontSize = 12.sp)
    if (c.nfcState == "unsupported" || c.nfcState == "error") {
        // No working reader: a simulated scan is the way to try again.
        val (bg, fg) = statusColors(p, "pending")
        Row(Modifier.padding(top = 8.dp).background(bg, RoundedCornerShape(12.dp)).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("读卡不可用", Modifier.weight(1f), color = fg, fontSize = 12.sp)
            // In the no-NFC test this retry records an event for the selected child, the first
            // roster child by default.
            ActionButton("模拟重试", p.amber, Color.White, ScanCardSimulateScanRetry(c))
        }
    }
    Spacer(Modifier.height(10.dp))
    Text("模拟刷卡的幼儿", color = p.muted, fontSize = 11.sp)
    FlowRow {
        // One chip tap both records a simulated scan and makes that child the selected one, so the
        // 模拟刷卡 button below repeats the same child. The highlighted chip follows
        // selectedChildIndex.
        Roster.children.forEachIndexed { i, child -> Chip(child.name, i == c.selectedChildIndex, p) { c.simulateScan(i) } }
    }
    Row {
        ActionButton("模拟刷卡 · ${c.selectedChildName}", p.mode, p.modeFg, ScanCardSimulateScan(c))
        Spacer(Modifier.width(8.dp))
        // In the tests this records a scan of a fixed uid that no child is bound to, which puts
        // the home screen into the unbound-card state.
        ActionButton("模拟未绑定卡", p.redSoft, p.red, { c.simulateUnknown() })
    }
    Spacer(Modifier.height(8.dp))
    ActionButton("没带卡？人工登记", p.blueSoft, p.blueDeep, ScanCardOpenManual(c))
}

@Composable
private fun UnknownCard(c: AppController, p: Palette) = Card(p) {
    // Local only: whether the child list is expanded. remember keeps it across recompositions, and
    // it resets whenever this card leaves composition.
    val picking = remember { mutableStateOf(false) }
    val read = c.lastRead
    Text("未绑定卡", color = p.red, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    // Without a last read, the uid line is simply left out and the rest of the card still renders.
    if (read != null) Text("卡号 ${read.uidHex} · ${read.techs} · ${read.atText}", color = p.muted, fontSize = 12.sp)
    Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // getOrNull turns an index outside the roster into an empty name instead of an exception.
        Text("绑定给：${Roster.children.getOrNull(c.bindingIndex)?.name ?: ""}", Modifier.weight(1f), color = p.ink, fontSize = 14.sp)
        ActionButton("选择幼儿", p.blueSoft, p.blueDeep, UnknownCardPickStart(picking))
    }
    if (picking.value) {
        // Each row's click action gets the controller, the row's roster index and the expand flag.
        // The bind test shows that the chosen name then appears after 绑定给.
        Roster.children.forEachIndexed { i, child ->
            Text(
                "${child.name} · ${child.className}",
                Modifier.fillMaxWidth().clickable(onClick = UnknownCardSelectBinding(c, i, picking)).padding(vertical = 8.dp),
                color = p.ink, fontSize = 14.sp
            )
        }
        Text("取消", Modifier.clickable(onClick = UnknownCardCancelPicking(picking)).padding(vertical = 6.dp), color = p.muted, fontSize = 13.sp)
    }
    // In the tests this stores the uid-to-child binding, records a matched event for that child
    // and opens the big panel.
    ActionButton("绑定此卡", p.mode, p.modeFg, UnknownCardBindLast(c))
}

@Composable
private fun RecentCard(c: AppController, p: Palette) = Card(p) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("最近记录", color = p.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(6.dp))
        Pill(c.recentCountText, p.blueSoft, p.blueDeep)
        // With blank text the pending pill is left out entirely rather than drawn empty.
        if (c.recentPendingText.isNotBlank()) {
            Spacer(Modifier.width(6.dp))
            val (bg, fg) = statusColors(p, "pending")
            Pill(c.recentPendingText, bg, fg)
        }
        Spacer(Modifier.weight(1f))
        Text("全部 ›", Modifier.clickable(onClick = RecentCardOpenStatus(c)), color = p.blueDeep, fontSize = 13.sp)
    }
    // Row taps go through onRecentTap, and the tests show that a confirmed row then opens nothing.
    // The photo link passes the event id to openPhoto, not the stored path.
    for (item in c.recentItems) RecentRow(item, p, { c.onRecentTap(item) }, { c.openPhoto(item.eventId) })
}

/**
 * Shared with the status screen's today list. The caller supplies both click actions, so each
 * screen decides what a tap does.
 */
@Composable
internal fun RecentRow(item: RecentItem, p: Palette, onTap: () -> Unit, onPhoto: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onTap).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(item.avatarRes, item.initial, 36.dp, p)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(item.name, color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(item.meta, color = p.muted, fontSize = 11.sp)
        }
        // Marks entries made through the manual sheet.
        if (item.manual) Pill("人工", p.blueSoft, p.blueDeep)
        // The photo link appears only when the event has a local photo path. It has its own click,
        // separate from the row's, so the tests open the viewer through it.
        if (item.photoLocalPath.isNotBlank()) Text("合影", Modifier.clickable(onClick = onPhoto).padding(horizontal = 8.dp), color = p.blueDeep, fontSize = 12.sp)
        val (bg, fg) = statusColors(p, item.statusClass)
        Pill(item.statusText, bg, fg)
        // A trailing chevron shows that the row reacts to a tap.
        if (item.tappable) Text(" ›", color = p.muted)
    }
}

@Composable
private fun ToolCard(title: String, sub: String, p: Palette, onClick: () -> Unit, modifier: Modifier) {
    // Surface's onClick makes the whole card the tap target, and the caller's modifier carries the
    // row weight.
    Surface(onClick = onClick, modifier = modifier.padding(vertical = 6.dp), shape = RoundedCornerShape(18.dp), color = p.cardBg, shadowElevation = 4.dp) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = p.muted, fontSize = 11.sp)
        }
    }
}

// ===== overlays =====

@Composable
fun BigPanel(c: AppController, b: BigState) {
    // A tap on the backdrop or on 关闭 calls closeBig. In the NFC test the countdown reads 5s, then
    // 4s one second later, and the panel is gone about five seconds after the scan.
    val p = LocalPalette.current
    Overlay({ c.closeBig() }, Alignment.Center) {
        Surface(Modifier.padding(20.dp).fillMaxWidth(), shape = RoundedCornerShape(26.dp), color = p.cardBg) {
            Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Pill(b.directionText, p.mode, p.modeFg, 14.sp)
                    // Manual entries get an extra pill. The verify button below is dropped for
                    // them, since the tests record them as already confirmed.
                    if (b.manual) { Spacer(Modifier.width(6.dp)); Pill("人工登记", p.blueSoft, p.blueDeep, 14.sp) }
                    Spacer(Modifier.weight(1f))
                    Text("${b.countdown}s", color = p.muted, fontSize = 13.sp)
                }
                Spacer(Modifier.height(10.dp))
                Avatar(b.avatarRes, b.initial, 96.dp, p)
                Text(b.name, color = p.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text(b.className, color = p.muted, fontSize = 14.sp)
                Text(b.time, color = p.modeDeep, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                Text(b.dateText, color = p.muted, fontSize = 13.sp)
                Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(b.guardianAvatarRes, b.guardianInitial, 40.dp, p)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(b.guardianText, color = p.ink, fontSize = 15.sp)
                        // The phone line exists only when a guardian is known. Each tap flips
                        // between phoneMasked and phoneFull, and the tests check both directions.
                        if (b.hasGuardian) Text(
                            if (b.showPhone) b.phoneFull else b.phoneMasked,
                            Modifier.clickable { c.toggleBigPhone() }, color = p.blueDeep, fontSize = 14.sp
                        )
                    }
                }
                // Warning shown for a repeat in the same direction on the same day. For example, a
                // second scan of one child shows 今日第 2 次 followed by the direction label.
                if (b.repeatText.isNotBlank()) Pill(b.repeatText, p.redSoft, p.red, 13.sp)
                Spacer(Modifier.height(12.dp))
                Row {
                    ActionButton("关闭", p.blueSoft, p.blueDeep, { c.closeBig() })
                    // 核对接送 hands over to the verify sheet: the panel closes and verify then holds
                    // the same event id.
                    if (!b.manual) { Spacer(Modifier.width(10.dp)); ActionButton("核对接送", p.mode, p.modeFg, { c.bigAction() }) }
                }
            }
        }
    }
}

@Composable
fun VerifySheet(c: AppController, v: VerifyState) {
    val p = LocalPalette.current
    // Whether the reason list replaces the two buttons. It is local to this sheet and resets
    // whenever the sheet leaves composition.
    val showReasons = remember { mutableStateOf(false) }
    // A backdrop tap dismisses the sheet. Sheet gets a no-op action so that taps on its body stay
    // inside.
    Overlay(VerifySheetDismiss(c), Alignment.BottomCenter) {
        Sheet(VerifySheetNoOp) {
            SheetTitle("核对接送", p, VerifySheetClose(c))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Avatar(v.avatarRes, v.initial, 56.dp, p)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(v.name, color = p.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("${v.className} · ${v.directionText} · ${v.timeText}", color = p.muted, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(10.dp))
            InfoLine("接送人", v.guardianText, p)
            InfoLine("电话", v.phone, p)
            InfoLine("卡号", v.uidText, p)
            InfoLine("记录", v.repeatText, p)
            Spacer(Modifier.height(12.dp))
            // Two modes. 确认接送 marks the event confirmed, while 标记异常 swaps in the reason list; 返回
            // only collapses that list and marks nothing.
            if (!showReasons.value) Row {
                ActionButton("确认接送", p.mint, Color.White, VerifySheetConfirm(c))
                Spacer(Modifier.width(10.dp))
                ActionButton("标记异常", p.redSoft, p.red, VerifySheetShowReasons(showReasons))
            } else {
                Text("选择异常原因", color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                for (r in exceptionReasons) Text(
                    r, Modifier.fillMaxWidth().clickable(onClick = HideReasonsAndMarkException(c, r, showReasons)).padding(vertical = 9.dp),
                    color = p.red, fontSize = 14.sp
                )
                Text("返回", Modifier.clickable(onClick = HideReasonsAction(showReasons)).padding(vertical = 6.dp), color = p.muted, fontSize = 13.sp)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ManualSheet(c: AppController, m: ManualState) {
    val p = LocalPalette.current
    val context = LocalContext.current
    // TakePicture reports only success or failure, so the file the camera should write to is held
    // here until the result arrives.
    val pendingFile = remember { mutableStateOf<File?>(null) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val f = pendingFile.value
        // A failed or cancelled capture, or a missing pending file, leaves the manual state
        // unchanged.
        if (ok && f != null) c.onPhotoFilePicked(f)
    }
    // GetContent yields null when the picker is backed out of, and that case is ignored.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) c.onGalleryPicked(uri) }
    Overlay(ManualSheetCloseFallback(c), Alignment.BottomCenter) {
        Sheet(ManualSheetNoOp) {
            SheetTitle("人工登记", p, ManualSheetCloseAction(c))
            Text("班级", color = p.muted, fontSize = 11.sp)
            // The tests show that choosing another class clears the child selection, so no child
            // from the previous class stays selected.
            FlowRow { for (cls in m.classes) Chip(cls, cls == m.activeClass, p, ManualSelectClass(c, cls)) }
            Text("幼儿", color = p.muted, fontSize = 11.sp)
            // A child chip is highlighted when its id equals ManualState.childId, so an empty
            // childId highlights none.
            FlowRow { for (child in m.children) Chip(child.name, child.id == m.childId, p, ManualSelectChild(c, child)) }
            Text("原因", color = p.muted, fontSize = 11.sp)
            FlowRow { for (r in manualReasons) Chip(r, r == m.reason, p, ManualSetReason(c, r)) }
            // A controlled field: it shows m.note, so typed text appears only once ManualSetNote
            // has updated the controller's state.
            OutlinedTextField(m.note, ManualSetNote(c), Modifier.fillMaxWidth(), label = { Text("备注", fontSize = 11.sp) })
            Spacer(Modifier.height(8.dp))
            Row {
                // In the camera test the photo ends up under filesDir/photos, and photoPath
                // becomes that file's absolute path.
                ActionButton("拍摄合影", p.blueSoft, p.blueDeep, ManualCapturePhoto(c, context, takePicture, pendingFile))
                Spacer(Modifier.width(8.dp))
                ActionButton("从相册选择", p.blueSoft, p.blueDeep, ManualPickImage(pickImage))
            }
            if (m.photoPath.isNotBlank()) {
                // Keyed on the path, so the file is decoded once per chosen photo rather than on
                // every recomposition. A null decode shows no preview.
                val bmp = remember(m.photoPath) { decodeLocalPhotoBitmap(m.photoPath) }
                if (bmp != null) Image(bmp, "合影预览", Modifier.padding(top = 8.dp).heightIn(max = 160.dp).clip(RoundedCornerShape(12.dp)))
            }
            Spacer(Modifier.height(12.dp))
            // The tests show the checks in order. With no child chosen the toast is 请选择幼儿, and
            // with no photo it is 请先拍摄合影. A complete entry is recorded as confirmed and opens the
            // big panel.
            ActionButton("提交登记", p.mode, p.modeFg, ManualSubmit(c), Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun PhotoViewer(c: AppController, t: PhotoTarget) {
    // Decoded once per path; a null result shows the fallback text in place of the image.
    val bmp = remember(t.path) { decodeLocalPhotoBitmap(t.path) }
    Overlay(PhotoViewerDismiss(c), Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (bmp != null) Image(bmp, "合影", Modifier.fillMaxWidth().padding(16.dp))
            else Text("无法读取照片", color = Color.White)
            ActionButton("关闭", Color.White, Color.Black, PhotoViewerClose(c))
        }
    }
}

// ===== shared parts =====

@Composable
internal fun Card(p: Palette, content: @Composable ColumnScope.() -> Unit) {
    // Each card is full width with 6dp above and below, so stacked cards sit 12dp apart.
    Surface(Modifier.fillMaxWidth().padding(vertical = 6.dp), shape = RoundedCornerShape(18.dp), color = p.cardBg, shadowElevation = 4.dp) {
        Column(Modifier.padding(14.dp), content = content)
    }
}

@Composable
internal fun ActionButton(text: String, bg: Color, fg: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) is a percentage, which gives a pill shape whatever the text length.
    Surface(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(50), color = bg) {
        Text(text, Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = fg, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun Avatar(res: Int?, initial: String, size: Dp, p: Palette) {
    // A drawable resource wins when present. Otherwise the initial is drawn on the soft mode
    // colour with a font 0.4 times the box: 36dp gives 14.4sp and 96dp gives 38.4sp.
    if (res != null) Image(painterResource(res), null, Modifier.size(size).clip(CircleShape))
    else Box(Modifier.size(size).clip(CircleShape).background(p.modeSoft), contentAlignment = Alignment.Center) {
        Text(initial, color = p.modeDeep, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Chip(text: String, selected: Boolean, p: Palette, onClick: () -> Unit) {
    Text(
        text,
        Modifier.padding(end = 6.dp, bottom = 6.dp).clip(RoundedCornerShape(50))
            .background(if (selected) p.mode else p.modeSoft).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (selected) p.modeFg else p.modeDeep, fontSize = 13.sp
    )
}

@Composable
private fun InfoLine(label: String, value: String, p: Palette) {
    Row(Modifier.padding(vertical = 3.dp)) {
        // A fixed 64dp label column lines up the values of successive lines.
        Text(label, Modifier.width(64.dp), color = p.muted, fontSize = 13.sp)
        Text(value, color = p.ink, fontSize = 13.sp)
    }
}

@Composable
private fun SheetTitle(title: String, p: Palette, onClose: () -> Unit) {
    Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = p.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("关闭", Modifier.clickable(onClick = onClose).padding(6.dp), color = p.muted, fontSize = 13.sp)
    }
}

/** A dimmed layer over the home screen; a tap on it (outside the content) dismisses. */
@Composable
private fun Overlay(onDismiss: () -> Unit, alignment: Alignment, content: @Composable BoxScope.() -> Unit) {
    // The whole layer is clickable, so any tap its content does not consume reaches onDismiss.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onDismiss), contentAlignment = alignment, content = content)
}

/** The sheet's body swallows taps with [swallow], so they don't reach the dismissing layer. */
@Composable
private fun Sheet(swallow: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
            .clickable(remember { MutableInteractionSource() }, null, onClick = swallow)
            .verticalScroll(rememberScrollState()).padding(18.dp),
        content = content
    )
}
