package com.brilevio.simpletext.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brilevio.simpletext.domain.Message
import com.brilevio.simpletext.domain.messageTime

/** A message: sent ones on the right in the primary colour, received ones on the left. */
@Composable
fun MessageBubble(message: Message) {
    val colors = MaterialTheme.colorScheme
    val sent = message.isSent
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (sent) Arrangement.End else Arrangement.Start,
    ) {
        Surface(
            color = if (sent) colors.primary else colors.surfaceVariant,
            contentColor = if (sent) colors.onPrimary else colors.onSurfaceVariant,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
                Text(message.body)
                Text(messageTime(message.date), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
