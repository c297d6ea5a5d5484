package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * A spinner's adapter whose rows are the platform's one-line spinner views: the subclass fills a
 * row in [bindView], [isShownInLine] telling the selected row (true) from a drop-down row (false).
 */
abstract class BaseListAdapter : BaseAdapter() {

    abstract fun bindView(view: View, position: Int, isShownInLine: Boolean)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        row(convertView, parent, android.R.layout.simple_spinner_item).also { bindView(it, position, true) }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        row(convertView, parent, android.R.layout.simple_spinner_dropdown_item).also { bindView(it, position, false) }

    private fun row(convertView: View?, parent: ViewGroup, layout: Int): View =
        convertView ?: LayoutInflater.from(parent.context).inflate(layout, parent, false)
}
