/*
 * Shows chat folders in a list, binding each folder's title into a TextView row.
 */
package ui.folder

import adapter.BaseListAdapter
import android.view.View
import android.widget.TextView
import com.belbero.model.folder.ChatFolder

class ChatFolderAdapter : BaseListAdapter() {

    private var folders: List<ChatFolder> = emptyList()

    fun setFolders(newList: List<ChatFolder>) {
        // The whole list is replaced and notifyDataSetChanged makes every row rebind, with no
        // diffing.
        folders = newList
        notifyDataSetChanged()
    }

    override fun getCount(): Int = folders.size

    override fun getItem(position: Int): ChatFolder = folders[position]

    override fun getItemId(position: Int): Long = 0

    override fun bindView(view: View, position: Int, isShownInLine: Boolean) {
        // Rows whose view is not a TextView are left unbound.
        val textView = view as? TextView ?: return
        val item = getItem(position)

        textView.text = item.title
    }
}
