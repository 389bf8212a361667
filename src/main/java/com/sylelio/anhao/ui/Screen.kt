/*
 * Four singleton top-level screens; sealing lets a when cover them without an else branch.
 */
package com.sylelio.anhao.ui

/** 顶层界面 */
sealed class Screen {
    data object Chat : Screen()
    data object Connect : Screen()
    data object Status : Screen()
    data object Settings : Screen()
}
