/*
 * Shows KTOrderDetailItem orders in ctme_order_row rows from a list the adapter fills in setItems.
 * onBindViewHolder writes the six text views and the tap listener for one order. displayMode is
 * fixed at construction and picks what the amount column holds.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.orders2.StringUtils
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.trading.domain.model.generic.kt.KTOrderDetailItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A list of orders: symbol, side and type, status, price, the amount (or, in display mode
 * DISPLAY_TOTAL, the total in the quote asset) and the date. A tap is told to the click listener.
 */
class OrderListAdapter(private val context: Context, private val displayMode: Int) : RecyclerView.Adapter<OrderListAdapter.ViewHolder>() {

    companion object {
        /**
         * Any other displayMode, such as 0, shows the order's own amount.
         */
        const val DISPLAY_TOTAL = 1
    }

    interface OnOrderClickListener {
        fun onOrderClick(order: KTOrderDetailItem)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val symbol: TextView = view.findViewById<TextView>(R.id.orderSymbol)!!
        val side: TextView = view.findViewById<TextView>(R.id.orderSide)!!
        val status: TextView = view.findViewById<TextView>(R.id.orderStatus)!!
        val price: TextView = view.findViewById<TextView>(R.id.orderPrice)!!
        val amount: TextView = view.findViewById<TextView>(R.id.orderAmount)!!
        val date: TextView = view.findViewById<TextView>(R.id.orderDate)!!
    }

    private val items = ArrayList<KTOrderDetailItem>()
    private var listener: OnOrderClickListener? = null

    fun setOnOrderClickListener(listener: OnOrderClickListener) {
        this.listener = listener
    }

    /**
     * Copies the orders, so later changes to the caller's list show only after the next setItems.
     */
    fun setItems(orders: ArrayList<KTOrderDetailItem>) {
        items.clear()
        items.addAll(orders)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.ctme_order_row, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = items[position]
        holder.symbol.text = order.infoItem.symbol
        holder.side.text = order.orderSide.side.name + " " + order.orderType.type.name
        holder.status.text = order.status.status.name
        holder.price.text = StringUtils.removeTrailingZeros(order.price)
        holder.amount.text = if (displayMode == DISPLAY_TOTAL) {
            // In total mode, price 0.5 and amount 20 are each read by getDoubleValue and passed to
            // getMultipliedValue, and its result is turned back into text by getStringValue.
            StringUtils.getStringValue(StringUtils.getMultipliedValue(StringUtils.getDoubleValue(order.price), StringUtils.getDoubleValue(order.amount)))
        } else {
            StringUtils.removeTrailingZeros(order.amount)
        }
        // creationTimeTS is read as milliseconds since the epoch and printed in the device's time
        // zone; Locale.US keeps the month abbreviation in English whatever the device language.
        holder.date.text = SimpleDateFormat("dd MMM yy HH:mm", Locale.US).format(Date(order.creationTimeTS))
        // Replaced on every bind, so a recycled row reports the order it now shows.
        holder.itemView.setOnClickListener { listener?.onOrderClick(order) }
    }

    override fun getItemCount() = items.size
}
