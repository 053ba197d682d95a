/*
 * Drives the valuation progress flow from a timer loop, not from real work. The loop stops only
 * when the caller's scope is cancelled.
 */
package com.calbera.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/**
 * 识别进度条伪更新 + 45s 长耗时兜底：渐近 0.9 不到终点；
 * 耗时超 45s 且仍在加载时提示"大图会慢一些"，scope 取消即止。
 */
internal class ProgressJob(private val model: AppViewModel) {
    suspend fun run(scope: CoroutineScope) {
        val tickMs = 150L
        val slowHintNs = 45_000_000_000L
        val start = System.nanoTime()
        var progress = 0f; var hinted = false
        while (scope.isActive) {
            delay(tickMs)
            // From 0, the first tick gives 0.9·0.02+0.003 = 0.021 and the second gives about
            // 0.042. The fixed 0.003 step eventually overshoots, so the clamp lands exactly on 0.9
            // and updates stop.
            if (progress < 0.9f) { progress = (progress + (0.9f - progress) * 0.02f + 0.003f).coerceAtMost(0.9f); model._valuationProgress.value = progress }
            if (!hinted && System.nanoTime() - start >= slowHintNs) {
                model._valuation.update { if (it.loading) it.copy(statusMessage = "识别时间较长,请稍候(大图会慢一些)") else it }
                // Set even when no longer loading, so the 45s check happens at most once.
                hinted = true
            }
        }
    }
}
