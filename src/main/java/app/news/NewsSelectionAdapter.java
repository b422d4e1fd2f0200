/*
 * Shows news sources in a RecyclerView. Each row has a round image, a title, an optional
 * description and a switch bound to the item's enabled flag. onCreateViewHolder inflates the row
 * and SelectionViewHolder caches its views, and onBindViewHolder passes each holder to
 * bindSelectionItem. When the user flips a switch, the item is updated in place and handed to the
 * listener set with setSelectionListener.
 */
package app.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.news.domain.model.NewsConfigItem;

import java.util.ArrayList;

import app.orders2.StringUtils;

public class NewsSelectionAdapter extends RecyclerView.Adapter {
    public interface OnSelectionChangeListener {
        void onSelectionChanged(NewsConfigItem newsConfigItem);
    }

    private Context context;
    private ArrayList items;
    private OnSelectionChangeListener selectionListener;

    public NewsSelectionAdapter(Context context, ArrayList items) {
        this.context = context;
        this.items = items;
    }

    public void bindSelectionItem(final SelectionViewHolder holder, int position) {
        final NewsConfigItem item = (NewsConfigItem) this.items.get(position);
        if (item != null) {
            // Title is set directly, without the empty check the description gets.
            holder.groupTitle.setText(item.getTitle());
            String description = item.getDescription();
            if (description == null || description.isEmpty()) {
                holder.groupDescription.setVisibility(View.GONE);
            } else {
                holder.groupDescription.setText(description);
                holder.groupDescription.setVisibility(View.VISIBLE);
            }
            // The resolved image address goes straight to Glide, with no logo fallback as in the
            // news list.
            Glide.with(this.context).load(StringUtils.resolveImageUrl(item.getImage(), context)).apply(RequestOptions.circleCropTransform()).into(holder.groupImage);
            // Checked state is set before the new listener is attached, while the previous bind's
            // listener is still in place; the isPressed test below keeps this programmatic change
            // from being reported.
            holder.enableSwitch.setChecked(item.isEnabled());
            holder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // isPressed is true only during a user's touch, so setChecked calls made while
                    // binding neither update the item nor call the listener.
                    if(compoundButton.isPressed()){
                        if (NewsSelectionAdapter.this.selectionListener != null) {
                            // The flag changes only when a listener is set, and the listener
                            // receives this same mutated object.
                            item.setEnabled(compoundButton.isChecked());
                            NewsSelectionAdapter.this.selectionListener.onSelectionChanged(item);
                        }
                    }
                }
            });
        }
    }

    public SelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.news_feed_selection_item_row, parent, false);
        return new SelectionViewHolder(view);
    }

    public void setSelectionListener(OnSelectionChangeListener listener) {
        this.selectionListener = listener;
    }

    public int getItemCount() {
        return this.items.size();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSelectionItem((SelectionViewHolder) holder, position);
    }

    public static class SelectionViewHolder extends RecyclerView.ViewHolder {
        public View containerView;
        public SwitchCompat enableSwitch;
        public TextView groupDescription;
        public ImageView groupImage;
        public TextView groupTitle;

        public SelectionViewHolder(View itemView) {
            super(itemView);
            this.containerView = itemView.findViewById(R.id.containerView);
            this.groupImage = (ImageView) itemView.findViewById(R.id.groupImage);
            this.groupTitle = (TextView) itemView.findViewById(R.id.groupTitle);
            this.groupDescription = (TextView) itemView.findViewById(R.id.groupDescription);
            this.enableSwitch = (SwitchCompat) itemView.findViewById(R.id.enableSwitch);
        }
    }
}
