package com.sylelio.anhao.ui

/** 连接生命周期 */
enum class ConnPhase { Idle, WaitingPeer, Negotiating, InRoom, ConnectedDirect, ConnectedRelay, Failed }
