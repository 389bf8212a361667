/*
 * Lists the connection lifecycle phases and maps each one to a display label through an exhaustive
 * when, so adding a phase requires adding its label.
 */
package com.sylelio.anhao.ui

/** 连接生命周期 */
enum class ConnPhase { Idle, WaitingPeer, Negotiating, InRoom, ConnectedDirect, ConnectedRelay, Failed }

/** 界面与通知里的阶段名 */
fun ConnPhase.label(): String = when (this) {
    ConnPhase.Idle -> "未连接"
    ConnPhase.WaitingPeer -> "正在连接信令"
    ConnPhase.Negotiating -> "正在打洞"
    ConnPhase.InRoom -> "已进房"
    ConnPhase.ConnectedDirect -> "已直连"
    ConnPhase.ConnectedRelay -> "已中继连接"
    ConnPhase.Failed -> "连接失败"
}
