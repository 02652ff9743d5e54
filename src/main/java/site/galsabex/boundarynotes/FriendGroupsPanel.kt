/*
 * Renders the friend list from the model's social JSON, grouped under collapsible headers, with a
 * leading ungrouped bucket whose id is empty and a search box that narrows every group. Each
 * change goes through model.changeGroup with a JSONObject whose "action" field is create, rename,
 * delete or assign, and the buttons that start one are disabled while model.busy is true. Each
 * dialog opens when its state holder is set (the creating flag, or a non-null edit, deleting or
 * moving object), and confirming or cancelling clears that holder again.
 */
package site.galsabex.boundarynotes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable fun FriendGroupsPanel(model: BlogModel) {
    val social = model.social
    // If social is null or lacks either array, orEmpty gives an empty list, so only the ungrouped
    // header is shown, with a count of 0.
    val groups = social?.optJSONArray("groups")?.rows().orEmpty(); val friends = social?.optJSONArray("friends")?.rows().orEmpty()
    // Text inputs use rememberSaveable and survive recreation, while the JSONObject dialog targets
    // below use remember and are dropped on recreation.
    var query by rememberSaveable { mutableStateOf("") }; var newName by rememberSaveable { mutableStateOf("") }
    // editName is seeded from the group's name when Edit is tapped, so typing changes only this
    // copy until Save sends it.
    var edit by remember { mutableStateOf<JSONObject?>(null) }; var editName by remember { mutableStateOf("") }
    var moving by remember { mutableStateOf<JSONObject?>(null) }; var deleting by remember { mutableStateOf<JSONObject?>(null) }; var creating by remember{mutableStateOf(false)}
    SiteCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment=Alignment.CenterVertically) { Text("我的好友",Modifier.weight(1f),style=MaterialTheme.typography.titleLarge); TextButton({creating=true},enabled=!model.busy){Text("新建分组")} }
        // Each group keeps its own expanded flag, keyed by its id and starting as true. Friends
        // are matched by groupId, and the trimmed query is checked case-insensitively against
        // peerName, so an empty query matches everyone. The results are sorted by peerName.
        SiteField(query,{query=it},Modifier.fillMaxWidth(),placeholder={Text("搜索好友、备注或备注名")},singleLine=true)
        (listOf(JSONObject().put("id","").put("name","未分组")) + groups).forEach { group -> val id=group.text("id"); val matches=friends.filter{it.text("groupId")==id && it.text("peerName").contains(query.trim(),true)}.sortedBy{it.text("peerName")}; var expanded by rememberSaveable(id){mutableStateOf(true)}
            // The count after the name is the filtered match count, not the group's total. Edit
            // and Delete appear only for a non-empty id, so the ungrouped bucket cannot be renamed
            // or deleted.
            Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.SpaceBetween) { TextButton({expanded=!expanded},Modifier.weight(1f)){Text("${if(expanded) "▾" else "▸"} ${group.text("name")} · ${matches.size}")}; if(id.isNotEmpty()){Row{TextButton({edit=group;editName=group.text("name")},enabled=!model.busy){Text("编辑")};TextButton({deleting=group},enabled=!model.busy){Text("删除")}}}}
            // An expanded group with no matches shows a hint. Each friend row offers Move, which
            // opens the assign dialog, or a direct chat through model.openChat(friend, true).
            HorizontalDivider(color=MaterialTheme.colorScheme.outlineVariant); if(expanded&&matches.isEmpty())Text("暂无匹配好友",Modifier.padding(vertical=8.dp),color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodySmall); if(expanded)matches.forEach{ friend -> ListItem(headlineContent={Text(friend.text("peerName"),maxLines=1,overflow=TextOverflow.Ellipsis)},leadingContent={SiteAvatar(friend.text("peerName"),28,friend.text("peerImage"))},trailingContent={Row{TextButton({moving=friend},enabled=!model.busy){Text("移动")};TextButton({model.openChat(friend,true)},enabled=!model.busy){Text("私信")}}}) }
        }
    }
    // Input longer than 40 characters is rejected as a whole, so pasting 41 characters leaves the
    // previous value. Create is allowed only for a non-blank name, and the field is cleared
    // afterwards.
    if(creating)AlertDialog(onDismissRequest={creating=false},title={Text("新建分组")},text={SiteField(newName,{if(it.length<=40)newName=it},label={Text("分组名称")},singleLine=true)},confirmButton={TextButton({model.changeGroup(JSONObject().put("action","create").put("name",newName));newName="";creating=false},enabled=!model.busy&&newName.isNotBlank()){Text("创建")}},dismissButton={TextButton({creating=false}){Text("取消")}})
    // The group is copied into a local val, so the lambdas keep a non-null reference even after
    // edit is set back to null.
    val editGroup=edit; if(editGroup!=null)AlertDialog(onDismissRequest={edit=null},title={Text("编辑分组")},text={SiteField(editName,{if(it.length<=40)editName=it},singleLine=true)},confirmButton={TextButton({model.changeGroup(JSONObject().put("action","rename").put("groupId",editGroup.text("id")).put("name",editName));edit=null},enabled=editName.isNotBlank()&&!model.busy){Text("保存")}},dismissButton={TextButton({edit=null}){Text("取消")}})
    // Delete sends only the groupId.
    val deleteGroup=deleting; if(deleteGroup!=null)AlertDialog(onDismissRequest={deleting=null},title={Text("删除分组")},text={Text("删除后，该分组好友会回到未分组。")},confirmButton={TextButton({model.changeGroup(JSONObject().put("action","delete").put("groupId",deleteGroup.text("id")));deleting=null},enabled=!model.busy){Text("删除")}},dismissButton={TextButton({deleting=null}){Text("取消")}})
    // An empty group id means "ungrouped" and is sent as an explicit JSON null
    val movingFriend=moving; if(movingFriend!=null)AlertDialog(onDismissRequest={moving=null},title={Text("移动 ${movingFriend.text("peerName")} 到分组")},text={Column{listOf(JSONObject().put("id","").put("name","未分组")).plus(groups).forEach{group->TextButton({model.changeGroup(JSONObject().put("action","assign").put("friendshipId",movingFriend.text("id")).put("groupId",group.text("id").ifEmpty{null} ?: JSONObject.NULL));moving=null},enabled=!model.busy){Text(group.text("name"))}}}},confirmButton={},dismissButton={TextButton({moving=null}){Text("取消")}})
}
