/*
 * Shows a login screen with the app logo and title, plus one tappable row per entry in
 * demoAccounts. Everything hinges on one state value, verifying, which holds the index of the
 * chosen row, or -1 when no login is in progress. A tap stores that row's index, which disables
 * every row and turns the chosen row's pill into its in-progress look. A LaunchedEffect keyed on
 * the same value then waits 900 ms, passes the account to controller.login and sets the value back
 * to -1.
 */
package com.tortanix.attendance.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tortanix.attendance.AppController
import com.tortanix.attendance.demoAccounts
import com.tortanix.attendance.R
import kotlinx.coroutines.delay

@Composable
fun LoginScreen(controller: AppController) {
    val palette = LocalPalette.current
    // -1 is the idle value. Any value from 0 to demoAccounts.size - 1 names the row whose login is
    // pending.
    var verifying by remember { mutableStateOf(-1) }

    // The effect restarts on every change of verifying. Resetting the value to -1 restarts it once
    // more, but the bounds check then skips the body, so there is no loop. If the screen leaves
    // composition during the delay, the coroutine is cancelled and login is never called.
    LaunchedEffect(verifying) {
        // Copies the key into a local so that the check and the list lookup below use the same
        // value.
        val index = verifying
        if (index >= 0 && index < demoAccounts.size) {
            delay(900)
            controller.login(demoAccounts[index])
            // This line runs only after login returns normally, so the rows become tappable again
            // only then.
            verifying = -1
        }
    }

    // The column scrolls so the fixed spacers and the card still fit on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(72.dp))

        // Logo
        Image(
            painter = painterResource(R.drawable.tongan_logo),
            contentDescription = null,
            modifier = Modifier.size(96.dp)
        )
        Spacer(Modifier.height(14.dp))
        Text("童安智接", color = palette.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("幼儿园接送核对", color = palette.muted, fontSize = 13.sp)

        Spacer(Modifier.height(36.dp))

        // 教师登录卡片
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = Color.White,
            shadowElevation = 8.dp
        ) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("教师登录", color = palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    Pill("权限平台统一认证", palette.blueSoft, palette.blueDeep, 10.sp)
                }

                Spacer(Modifier.height(8.dp))

                // The index from forEachIndexed is what gets stored in verifying, so it must match
                // the order used by demoAccounts[index] in the effect.
                demoAccounts.forEachIndexed { index, account ->
                    val isVerifying = verifying == index
                    // This is true for every row while any login is pending. A second tap would
                    // change the key, cancel the running delay and start a new one for another
                    // account.
                    val isDisabled = verifying >= 0

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .clickable(enabled = !isDisabled) { verifying = index }
                            .padding(horizontal = 6.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Avatar
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .clip(CircleShape)
                                .background(Brush.linearGradient(listOf(Color(0xFFA9AEFA), palette.blue))),
                            contentAlignment = Alignment.Center
                        ) {
                            // take(1) shows the first character of the name as an avatar initial
                            // and does not throw on an empty name.
                            Text(account.name.take(1), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(12.dp))

                        Column(modifier = Modifier.weight(1f)) {
                            Text(account.name, color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            // Role and employee number share a second line in a smaller, muted
                            // colour.
                            Text("${account.role} · 工号 ${account.employeeNo}", color = palette.muted, fontSize = 11.sp)
                        }

                        // RoundedCornerShape(50) is a percentage, so the pill's ends are fully
                        // rounded. Its colour and label switch only for the row whose index equals
                        // verifying.
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = if (isVerifying) Color(0xFFA9AEFA) else palette.blueSoft
                        ) {
                            Text(
                                if (isVerifying) "验证中" else "登录",
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                                color = if (isVerifying) Color.White else palette.blueDeep,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(22.dp))
        // This footer note is static text and stays the same whatever the login state.
        Text(
            "模拟 IAM OIDC · 演示账号，正式环境接入权限平台登录",
            color = palette.muted, fontSize = 10.sp
        )
        Spacer(Modifier.height(28.dp))
    }
}
