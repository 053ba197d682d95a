/*
 * Renders a row of square screenshot thumbnails inside a caller's FlowRow, which does the wrapping
 * into lines. The caller owns the path list and both callbacks, so removing an image only takes
 * effect once the caller drops that path and recomposes. Each image is loaded from a URL built
 * from baseUrl and the path.
 */
package com.calbera.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.calbera.app.data.absoluteMediaUrl

/** 截图网格内容：每张截图一张卡片，点击预览，右上角按钮删除 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ScreenshotFlowContent(
    paths: List<String>,
    cellSize: Dp,
    onPreview: (String) -> Unit,
    baseUrl: String,
    onRemove: (String) -> Unit,
) {
            // An empty list draws nothing, and a repeated path draws two cards whose callbacks get
            // the same string.
            for (path in paths) {
                // Every cell is a cellSize square, so the row wraps at a fixed width per item.
                Card(
                    modifier = Modifier
                        .size(cellSize)
                        .clickable { onPreview(path) },
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    // Later children draw on top, so the delete button covers the image's
                    // top-right corner.
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        // Crop fills the square, trimming the edges of screenshots with a
                        // different aspect ratio.
                        AsyncImage(
                            model = absoluteMediaUrl(baseUrl, path),
                            contentDescription = "已上传账号截图，点击放大",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                        // Size comes before padding and background, so the tap area is 48dp while
                        // the dark circle is drawn within the inner 40dp.
                        IconButton(
                            onClick = { onRemove(path) },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(48.dp)
                                .padding(4.dp)
                                .background(Color.Black.copy(alpha = 0.62f), CircleShape),
                        ) {
                            // The white icon on a translucent black circle stays visible over
                            // light or dark screenshots.
                            Icon(Icons.Filled.Close, contentDescription = "删除", tint = Color.White)
                        }
                    }
                }
            }
}
