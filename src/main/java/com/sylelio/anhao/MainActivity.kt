/*
 * Hosts the Compose UI. On create it asks for the notification permission on Android 13 and later,
 * then renders AnhaoApp inside AnhaoTheme, driven by one activity-scoped AnhaoViewModel.
 */
package com.sylelio.anhao

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.sylelio.anhao.ui.AnhaoApp
import com.sylelio.anhao.ui.AnhaoViewModel
import com.sylelio.anhao.ui.theme.AnhaoTheme

class MainActivity : ComponentActivity() {
    /**
     * Because it comes from viewModels(), the same instance survives configuration changes of this
     * activity.
     */
    private val vm: AnhaoViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keep-alive notification needs this permission from Android 13 on.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        setContent { AnhaoTheme { AnhaoApp(vm) } }
    }
}
