/*
 * Runs the attendance station's only screen: it builds one AppController, shows it through AppRoot
 * and, while resumed, passes each NFC tag read to controller.handleRead. Reader mode is switched
 * on in onResume and off in onPause, so cards are read only while the activity is in the
 * foreground; the controller is closed in onDestroy.
 */
package com.tortanix.attendance

import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.tortanix.attendance.ui.AppRoot

class MainActivity : ComponentActivity() {

    lateinit var controller: AppController
        private set
    private var nfcAdapter: NfcAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = AppController(application)
        controller.startClock()
        if (controller.session != null) SyncService.start(this)  // 已登录则启动同步服务
        // 考勤站常亮：仅在本 Activity 可见时生效
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent { AppRoot(controller) }
    }

    override fun onResume() {
        super.onResume()
        // The adapter is looked up on every resume and stored so onPause disables the same one;
        // with no adapter the state is set and reading is skipped.
        val adapter = NfcAdapter.getDefaultAdapter(this)
        nfcAdapter = adapter
        if (adapter == null) {
            controller.setNfcState("unsupported", "本机没有 NFC，可使用模拟刷卡或人工登记")
            return
        }
        try {
            adapter.enableReaderMode(
                this,
                { tag ->
                    val uid = tag.id ?: ByteArray(0)
                    // Keeps only the short class names of the tag's technologies, e.g.
                    // "android.nfc.tech.NfcA" becomes "NfcA".
                    val techs = tag.techList.map { it.substringAfterLast('.') }.joinToString(",")
                    // 分发到主线程操作 Compose 状态
                    runOnUiThread { controller.handleRead(uid, techs, simulated = false) }
                },
                NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or
                    NfcAdapter.FLAG_READER_NFC_V or
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null
            )
            controller.setNfcState("ready")
        } catch (e: Exception) {
            controller.setNfcState("error", e.message ?: "NFC 读卡启动失败")
        }
    }

    override fun onPause() {
        try { nfcAdapter?.disableReaderMode(this) } catch (_: Exception) {}
        super.onPause()
    }

    override fun onDestroy() {
        controller.close()
        super.onDestroy()
    }
}
