/*
 * Checks Roam trip join links and draws two chat views of a trip invitation: a full card and a
 * one-line shortcut. The card passes invite.joinUrl through trustedRoamJoinLink on each
 * composition. Only a non-null Uri shows a button that opens it with ACTION_VIEW; otherwise a
 * fallback message appears. The shortcut does no navigation itself and hands taps to its onSelect
 * and onDismiss callbacks, while both views cap text lengths with take.
 */
package com.evterio.comm.feature.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Accepts only https join links on the expected host and path with a well-formed "join" token.
fun trustedRoamJoinLink(value: String): Uri? = runCatching {
    // Any exception thrown inside this block is caught by runCatching and turned into null by
    // getOrNull.
    val uri = Uri.parse(value)
    val ok=uri.scheme.equals("https",true) && uri.host.equals("roam-links.example",true) &&
      uri.port == -1 && uri.path == "/roam/"
    // A missing join parameter becomes "", which fails the 6 to 120 character rule; for example
    // join=abc has 3 characters and yields null.
    val join=uri.getQueryParameter("join").orEmpty(); if(ok && join.matches(Regex("^[A-Za-z0-9_-]{6,120}$"))) uri else null
}.getOrNull()

@Composable fun RoamTripInviteCard(invite: RoamTripInvite, peerName: String?) {
 val context=LocalContext.current
 val validUri=trustedRoamJoinLink(invite.joinUrl)
 Surface(Modifier.fillMaxWidth().padding(horizontal=3.dp, vertical=5.dp), RoundedCornerShape(17.dp), MaterialTheme.colorScheme.primaryContainer, tonalElevation=3.dp){
  Column(Modifier.fillMaxWidth().padding(16.dp),verticalArrangement=Arrangement.spacedBy(9.dp)){
   Text("🧭 ROAM TOGETHER · INVITATION",color=MaterialTheme.colorScheme.primary,fontWeight=FontWeight.Bold,style=MaterialTheme.typography.labelSmall)
   Text(invite.tripName.take(150),color=MaterialTheme.colorScheme.onPrimaryContainer,fontWeight=FontWeight.Bold,style=MaterialTheme.typography.titleLarge)
   // Outgoing invites name the peer and use a lowercase fallback because it sits mid-sentence,
   // while incoming invites use inviterName with a capitalised fallback that opens the sentence.
   val who=if(invite.outgoing) (peerName.orEmpty().ifBlank{"your contact"}) else invite.inviterName.ifBlank{"Your contact"}
   Text(if(invite.outgoing) "You invited $who to join this trip 🎒" else "$who invited you to join this trip! 🎒",color=MaterialTheme.colorScheme.onPrimaryContainer,style=MaterialTheme.typography.bodyMedium)
   if(invite.destination.isNotBlank()) Text("📍 ${invite.destination.take(100)}",style=MaterialTheme.typography.bodySmall)
   // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context, and runCatching
   // absorbs the exception thrown when no app can handle the link.
   if(validUri!=null) Button({runCatching{context.startActivity(Intent(Intent.ACTION_VIEW,validUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))}},Modifier.fillMaxWidth()){Text(if(invite.outgoing) "VIEW TRIP" else "VIEW INVITATION & JOIN")}
    else Text("This invitation link is unavailable.",style=MaterialTheme.typography.bodySmall)
   Text("Roam trip invitation · linked to this contact",color=MaterialTheme.colorScheme.onPrimaryContainer,style=MaterialTheme.typography.labelSmall)
  }
 }
}

@Composable fun RoamTripInviteShortcut(invite: RoamTripInvite, onDismiss:()->Unit={}, onSelect:()->Unit){
 Surface(Modifier.fillMaxWidth().padding(horizontal=12.dp,vertical=4.dp).clickable(onClick=onSelect),RoundedCornerShape(10.dp),color=MaterialTheme.colorScheme.secondaryContainer){
  Row(Modifier.fillMaxWidth().padding(horizontal=12.dp,vertical=10.dp),Arrangement.SpaceBetween,Alignment.Top){
   // weight(1f) gives the title only the width left over, so the label and close button stay
   // visible while the title is cut to one ellipsised line.
   Text("🧭 ${invite.tripName.take(60)} · Trip invitation",Modifier.weight(1f),maxLines=1,overflow=TextOverflow.Ellipsis,style=MaterialTheme.typography.labelMedium)
   // The TextButton handles its own click, so tapping ✕ calls onDismiss rather than the surface's
   // onSelect.
   Text("VIEW ↓",style=MaterialTheme.typography.labelSmall,fontWeight=FontWeight.Bold); TextButton(onDismiss){Text("✕")}
  }
 }
}
