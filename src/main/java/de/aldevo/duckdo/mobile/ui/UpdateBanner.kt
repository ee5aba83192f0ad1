package de.aldevo.duckdo.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.sync.AppUpdateInfo
import de.aldevo.duckdo.mobile.ui.theme.DuckDo

/**
 * Banner for an app update offered by the Mac: the version and an "Installieren" button, or the
 * download progress while [progress] is not null.
 */
@Composable
fun UpdateBanner(
    info: AppUpdateInfo,
    progress: Float?,
    onInstall: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier
            .fillMaxWidth()
            .background(DuckDo.accent.copy(alpha = 0.12f), shape)
            .border(1.dp, DuckDo.accent.copy(alpha = 0.3f), shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text("Update ${info.versionName}", color = DuckDo.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            info.notes?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = DuckDo.textSecondary, fontSize = 12.sp, maxLines = 2)
            }
        }
        if (progress != null) {
            Text("${(progress * 100).toInt()} %", color = DuckDo.textSecondary, fontSize = 14.sp)
        } else {
            Text(
                "Installieren",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(DuckDo.accent)
                    .clickable(onClick = onInstall)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            )
        }
    }
}
