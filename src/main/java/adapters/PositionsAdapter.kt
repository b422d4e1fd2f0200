/*
 * Binds CTMEPositionItem positions into ctme_position_row rows. onBindViewHolder fills each row
 * through ViewHolder.bind, shows or hides the cancel button by canCancel, and sets the row and
 * cancel taps to report the bound item to the listener. Both submitList and refreshItems redraw
 * every row. ExpandablePositionsAdapter uses the same ViewHolder and layout and adds its own
 * expand state on top.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.orders2.StringUtils
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMEPositionItem

/**
 * A list of positions with their details: symbol, side, size, profit, entry and mark prices and
 * leverage. When positions can be cancelled, each row has a cancel (ignore) button. Taps are told
 * to the item listener. The list given is kept, so refreshItems shows what it holds now.
 */
class PositionsAdapter(private val context: Context, private val canCancel: Boolean) : RecyclerView.Adapter<PositionsAdapter.ViewHolder>() {

    interface ItemListener {
        fun onPositionClick(position: CTMEPositionItem)

        fun onCancelClick(position: CTMEPositionItem)
    }

    /**
     * Each id must exist in ctme_position_row: the !! throws while the holder is made if
     * findViewById finds none. The adapters reach the cancel and details views from outside and
     * set their visibility.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val symbol: TextView = view.findViewById<TextView>(R.id.positionSymbol)!!
        val side: TextView = view.findViewById<TextView>(R.id.positionSide)!!
        val amount: TextView = view.findViewById<TextView>(R.id.positionAmount)!!
        val profit: TextView = view.findViewById<TextView>(R.id.positionProfit)!!
        val cancel: ImageView = view.findViewById<ImageView>(R.id.positionCancelButton)!!
        val details: View = view.findViewById<View>(R.id.positionDetails)!!
        val entryPrice: TextView = view.findViewById<TextView>(R.id.positionEntryPrice)!!
        val markPrice: TextView = view.findViewById<TextView>(R.id.positionMarkPrice)!!
        val leverage: TextView = view.findViewById<TextView>(R.id.positionLeverage)!!

        /** Fills the row with the position, its colours taken from the theme's gain and loss colours. */
        fun bind(context: Context, position: CTMEPositionItem) {
            symbol.text = position.symbol
            side.text = position.side
            amount.text = StringUtils.getStringValue(position.amount)
            // The suffix is USDT for every position, whatever its symbol.
            profit.text = StringUtils.getStringValue(position.profit) + " USDT"
            // Both cases set a colour, so a recycled row doesn't keep the previous one: a profit
            // of -2.5 takes negativeRed, while 0 and any positive profit take positiveGreen.
            profit.setTextColor(StringUtils.resolveThemeColor(context, if (position.profit < 0) R.attr.negativeRed else R.attr.positiveGreen))
            entryPrice.text = StringUtils.getStringValue(position.entryPrice)
            markPrice.text = StringUtils.getStringValue(position.markPrice)
            leverage.text = position.leverage.toString() + "x"
        }
    }

    private var items: List<CTMEPositionItem> = ArrayList()
    private var listener: ItemListener? = null

    fun setListener(listener: ItemListener) {
        this.listener = listener
    }

    /**
     * Takes the caller's list itself, with no copy, and redraws every row.
     */
    fun submitList(positions: List<CTMEPositionItem>) {
        items = positions
        notifyDataSetChanged()
    }

    fun refreshItems() {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.ctme_position_row, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.bind(context, item)
        // Set on each bind to follow canCancel, which is fixed at construction.
        holder.cancel.visibility = if (canCancel) View.VISIBLE else View.GONE
        // Both listeners are replaced on each bind, so a recycled row reports the item it now
        // shows; with no listener set, taps do nothing.
        holder.cancel.setOnClickListener { listener?.onCancelClick(item) }
        holder.itemView.setOnClickListener { listener?.onPositionClick(item) }
    }

    override fun getItemCount() = items.size
}
