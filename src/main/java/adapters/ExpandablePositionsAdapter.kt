package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEPositionItem

/**
 * A list of positions whose details (entry and mark prices, leverage) open and close with a tap on
 * the row; the tap is also told to the item listener. The list given is kept, so refreshItems shows
 * what it holds now.
 */
class ExpandablePositionsAdapter(private val context: Context) : RecyclerView.Adapter<PositionsAdapter.ViewHolder>() {

    interface ItemListener {
        fun onPositionClick(position: CTMEPositionItem)
    }

    private var items: List<CTMEPositionItem> = ArrayList()
    private val expanded = HashSet<CTMEPositionItem>()
    private var listener: ItemListener? = null

    fun setListener(listener: ItemListener) {
        this.listener = listener
    }

    fun submitList(positions: List<CTMEPositionItem>) {
        items = positions
        notifyDataSetChanged()
    }

    fun refreshItems() {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PositionsAdapter.ViewHolder(LayoutInflater.from(context).inflate(R.layout.ctme_position_row, parent, false))

    override fun onBindViewHolder(holder: PositionsAdapter.ViewHolder, position: Int) {
        val item = items[position]
        holder.bind(context, item)
        holder.cancel.visibility = View.GONE
        holder.details.visibility = if (item in expanded) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener {
            if (!expanded.remove(item)) expanded.add(item)
            notifyItemChanged(holder.adapterPosition)
            listener?.onPositionClick(item)
        }
    }

    override fun getItemCount() = items.size
}
