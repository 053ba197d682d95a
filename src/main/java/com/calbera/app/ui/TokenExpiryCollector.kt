/*
 * Each emitted Unit carries no data; only the emission itself matters.
 */
package com.calbera.app.ui

import kotlinx.coroutines.flow.FlowCollector

internal class TokenExpiryCollector(private val model: AppViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // 已登录状态下才挂成登出+提示
        if (model.snapshot.token.isNotBlank()) model.logout("登录已失效，请重新登录")
    }
}
