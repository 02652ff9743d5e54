/*
 * Shared Compose pieces that give the screens a common look: the brand row, the three-tab bottom
 * bar, a padded full-width card, an outlined text field with a password mode, and a round avatar.
 * Screens pass their own values and callbacks into these pieces.
 */
package site.galsabex.boundarynotes

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The brand mark, with the site's name when named is set.
@Composable fun SiteBrand(named: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Image(painterResource(R.drawable.ic_brand), "边界笔记", Modifier.size(24.dp))
        if (named) Text("边界笔记", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    }
}

// Tabs as BlogApp numbers them: 0 posts, 1 social (with the unread badge), 2 account.
@Composable fun SiteBottomNavigation(tab: Int, unread: Int, onSelect: (Int) -> Unit) {
    NavigationBar {
        // Each Triple holds a label, an icon and a badge count. Only the social tab carries the
        // unread count; the others have a fixed zero. The list index is the tab number given to
        // onSelect, and an item is selected when its index equals tab, so a value outside 0 to 2
        // selects none. The badge appears only for positive counts. The icon has no description of
        // its own because the item's label text names it.
        listOf(Triple("文章", R.drawable.ic_read, 0), Triple("社交", R.drawable.ic_chat, unread), Triple("我的", R.drawable.ic_person, 0)).forEachIndexed { index, (label, icon, count) ->
            // The bar clears the icon's semantics, so the count is also told on the item.
            NavigationBarItem(tab == index, { onSelect(index) }, modifier = Modifier.semantics { if (count > 0) contentDescription = "$count 条未读" }, icon = {
                BadgedBox({ if (count > 0) Badge { Text("$count") } }) { Icon(painterResource(icon), null, Modifier.size(22.dp)) }
            }, label = { Text(label) })
        }
    }
}

@Composable fun SiteCard(content: @Composable ColumnScope.() -> Unit) {
    // Fills the width with 16 dp of inner padding and 8 dp between children; callers add their
    // content in its column scope.
    Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content) }
}

/**
 * The password flag both masks the text and asks for a password keyboard. Without it, the field
 * uses plain text and the default keyboard options.
 */
@Composable fun SiteField(
    value: String, onValueChange: (String) -> Unit, modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null, placeholder: (@Composable () -> Unit)? = null,
    singleLine: Boolean = false, password: Boolean = false,
) = OutlinedTextField(
    value, onValueChange, modifier, label = label, placeholder = placeholder, singleLine = singleLine,
    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    keyboardOptions = if (password) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default,
)

// The picture from the site when there is one, else the name's first letter.
@Composable fun SiteAvatar(name: String, size: Int, image: String?) {
    val bitmap = siteBitmap(image)
    Box(Modifier.size(size.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
        // Crop scales the picture to cover the whole circle, trimming what falls outside. With no
        // bitmap, an empty name shows a question mark. The letter's font is 45 percent of the
        // avatar size, so a 64 dp avatar gets 28.8 sp.
        if (bitmap != null) Image(bitmap.asImageBitmap(), "$name 的头像", Modifier.size(size.dp), contentScale = ContentScale.Crop)
        else Text(name.take(1).ifEmpty { "?" }, color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = (size * 0.45).sp)
    }
}
