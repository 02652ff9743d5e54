/*
 * Lists posts as tappable cards with a search row and a load-more button, and renders a single
 * article in full. The list reads model.posts and hands searching, opening and paging back to the
 * model. ArticleScreen takes the article JSON directly and shares the cover and the
 * category-and-date line with the cards.
 */
package site.galsabex.boundarynotes

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable fun PostsScreen(model: BlogModel) {
    var query by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SiteField(query, { query = it }, Modifier.weight(1f), label = { Text("搜索文章") }, singleLine = true)
            // The query is trimmed first; an empty query is still sent, since only busy disables
            // the button.
            TextButton({ model.loadPosts(query.trim()) }, enabled = !model.busy) { Text("搜索") }
        }
        // Each card's click is disabled while the model is busy, so a card cannot be opened twice
        // or during a search.
        model.posts.forEach { post ->
            Card(Modifier.fillMaxWidth().clickable(enabled = !model.busy) { model.openPost(post) }) {
                ArticleCover(post.text("slug"), group = post.text("category"), source = post.text("coverImage"))
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // take(10) keeps the yyyy-MM-dd part of an ISO timestamp and drops the time.
                    Text("${post.text("category")} · ${post.text("publishedAt").take(10)}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                    Text(post.text("title"), style = MaterialTheme.typography.titleMedium)
                    Text(post.text("excerpt"), maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // The empty message waits until loading ends, so it does not flash while results are on
        // their way.
        if (model.posts.isEmpty() && !model.busy) Text("没有找到相关文章", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Paging goes through model.more; the button exists only while hasMore is true and is
        // disabled during a load.
        if (model.hasMore) OutlinedButton(model::more, Modifier.fillMaxWidth(), enabled = !model.busy) { Text("加载更多") }
    }
}

/**
 * Needs no model: everything comes from the article object, and the whole column, cover included,
 * scrolls as one.
 */
@Composable fun ArticleScreen(article: JSONObject) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ArticleCover(article.text("slug"), group = article.text("category"), source = article.text("coverImage"))
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(article.text("title"), style = MaterialTheme.typography.headlineSmall)
            Text("${article.text("category")} · ${article.text("publishedAt").take(10)}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(article.text("content"), style = MaterialTheme.typography.bodyLarge)
        }
    }
}
