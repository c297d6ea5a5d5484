package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/**
 * Spinner adapter over a fixed array of values (an enum's entries): each value is shown as the text
 * [format] gives, in line for the selected value and in the list for the drop-down.
 */
abstract class EnumAdapter<T>(val items: Array<T>) : BaseAdapter() {

    abstract fun format(item: T, context: Context, isShownInLine: Boolean): String

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): T = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindText(position, convertView, parent, android.R.layout.simple_spinner_item, true)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindText(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item, false)

    private fun bindText(position: Int, convertView: View?, parent: ViewGroup, layout: Int, inLine: Boolean): View {
        val view = convertView ?: LayoutInflater.from(parent.context).inflate(layout, parent, false)
        (view as TextView).text = format(items[position], parent.context, inLine)
        return view
    }
}
