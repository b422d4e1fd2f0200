/*
 * Binds CTMECopierInfoItem copiers into ctme_copier_row rows from a list the adapter copies in
 * submitItems. Each bind fills the alias, paused mark, master alias and market label. It also sets
 * four tap listeners: three report the bound item, and the market tap reports the master's
 * masterK5 and raw trading mode to the CopierListener.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.orders2.StringUtils
import com.zalvelio.forbittrex.R
import com.zalvelio.forbittrex.modules.copytrading.domain.model.CTMECopierInfoItem

/**
 * The user's copiers: alias, paused mark, master and copied market. A tap on the row, on its
 * market, on edit or on delete is told to the CopierListener.
 */
class CopierAdapter(private val context: Context) : RecyclerView.Adapter<CopierAdapter.ViewHolder>() {

    interface CopierListener {
        fun onCopierClicked(item: CTMECopierInfoItem)

        fun onCopierEditClicked(item: CTMECopierInfoItem)

        /** The master's K5 label and the copied market. */
        fun onTradingModeClicked(k5Label: String, tradingMode: String)

        fun onCopierDeleteClicked(item: CTMECopierInfoItem)
    }

    /**
     * Each id must exist in ctme_copier_row, or the !! throws while the holder is made.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val alias: TextView = view.findViewById<TextView>(R.id.copierAlias)!!
        val paused: TextView = view.findViewById<TextView>(R.id.copierPaused)!!
        val master: TextView = view.findViewById<TextView>(R.id.copierMaster)!!
        val tradingMode: TextView = view.findViewById<TextView>(R.id.copierTradingMode)!!
        val edit: ImageView = view.findViewById<ImageView>(R.id.copierEditButton)!!
        val delete: ImageView = view.findViewById<ImageView>(R.id.copierDeleteButton)!!
    }

    private val items = ArrayList<CTMECopierInfoItem>()
    private var listener: CopierListener? = null

    fun setCopierListener(listener: CopierListener) {
        this.listener = listener
    }

    /**
     * Copies the items, so later changes to the caller's list show only after the next
     * submitItems.
     */
    fun submitItems(copiers: List<CTMECopierInfoItem>) {
        items.clear()
        items.addAll(copiers)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.ctme_copier_row, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.alias.text = item.alias
        // Both branches set the visibility, so a recycled row from a paused copier doesn't keep
        // the mark.
        holder.paused.visibility = if (item.isPaused) View.VISIBLE else View.GONE
        holder.master.text = StringUtils.formatAlias(item.masterAlias)
        holder.tradingMode.text = StringUtils.getTradingModeLabel(item.tradingMode(), true)
        // Set on every bind; with no CopierListener set, taps do nothing.
        holder.itemView.setOnClickListener { listener?.onCopierClicked(item) }
        // Hands on the raw tradingMode() value, not the label that getTradingModeLabel shows.
        holder.tradingMode.setOnClickListener { listener?.onTradingModeClicked(item.masterK5, item.tradingMode()) }
        holder.edit.setOnClickListener { listener?.onCopierEditClicked(item) }
        holder.delete.setOnClickListener { listener?.onCopierDeleteClicked(item) }
    }

    override fun getItemCount() = items.size
}
