/*
 * Binds news entries to RecyclerView rows that show a group title and round group image, a
 * formatted date, an optional picture, a title and an HTML description. onCreateViewHolder
 * inflates the row and NewsViewHolder caches its views. onBindViewHolder hands each holder to
 * bindNewsItem, which fills each view or hides it when its value is missing. Row taps go to the
 * listener set with setItemClickListener.
 */
package app.news;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvelio.forbittrex.R;
import com.zalvelio.forbittrex.modules.news.domain.model.NewsItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.orders2.StringUtils;

public class NewsAdapter extends RecyclerView.Adapter {
    public interface OnNewsClickListener {
        void onNewsItemClick(NewsItem item);
    }

    private Context context;
    /**
     * Month/day/year plus 24-hour time, in the default locale and time zone; one instance serves
     * every row.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Kept by reference as given; each element is cast to NewsItem when it is bound.
     */
    private ArrayList items;
    private OnNewsClickListener itemClickListener;

    public NewsAdapter(Context context, ArrayList items) {
        this.dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        this.context = context;
        this.items = items;
    }

    /**
     * A null entry at the position is skipped, so the holder's views stay as they were.
     */
    public void bindNewsItem(final NewsViewHolder holder, int position) {
        final NewsItem item = (NewsItem) this.items.get(position);
        if (item != null) {

            String groupTitle = item.getGroupTitle();
            String date;
            if (groupTitle == null || groupTitle.isEmpty()) {
                holder.groupTitle.setVisibility(View.GONE);
            } else {
                holder.groupTitle.setText(groupTitle);
                holder.groupTitle.setVisibility(View.VISIBLE);
            }
            try {
                // If the resolved address is null or empty, or anything in this block throws, the
                // logo drawable is loaded instead; both paths use the same circle crop.
                String imageResUrl = StringUtils.resolveImageUrl(item.getGroupImage(), context);
                if (imageResUrl == null || imageResUrl.isEmpty()) {
                    Glide.with(this.context).load(Integer.valueOf(R.drawable.logo)).apply(RequestOptions.circleCropTransform()).into(holder.groupImage);
                } else {
                    Glide.with(this.context).load(imageResUrl).apply(RequestOptions.circleCropTransform()).into(holder.groupImage);
                }
            } catch (Exception e) {
                Glide.with(this.context).load(Integer.valueOf(R.drawable.logo)).apply(RequestOptions.circleCropTransform()).into(holder.groupImage);
            }
            try {
                // Formatting a missing or unsupported date throws; the catch turns that into an
                // empty string, which hides the date view.
                date = this.dateFormat.format(item.getDate());
            } catch (Exception e2) {
                date = "";
            }
            if (date == null || date.isEmpty()) {
                holder.newsDate.setVisibility(View.GONE);
            } else {
                holder.newsDate.setVisibility(View.VISIBLE);
            }
            // Text is set even when the view is hidden, so a recycled row drops the previous
            // item's date.
            holder.newsDate.setText(date);
            String imageUrl = item.getImageUrl();
            if (imageUrl == null || imageUrl.isEmpty()) {
                holder.newsImage.setVisibility(View.GONE);
            } else {
                // Loaded without the circle crop used for the group image.
                Glide.with(this.context).load(imageUrl).into(holder.newsImage);
                holder.newsImage.setVisibility(View.VISIBLE);
            }
            String newsTitle = item.getTitle();
            if (newsTitle == null || newsTitle.isEmpty()) {
                holder.newsTitle.setVisibility(View.GONE);

            }else{
                    holder.newsTitle.setText(newsTitle);
                    holder.newsTitle.setVisibility(View.VISIBLE);
            }
            String newsDescription = item.getDescription();
            if (newsDescription == null || newsDescription.isEmpty()) {
                holder.newsDescription.setVisibility(View.GONE);
            } else {
                // Parsed as HTML, so markup renders as styled text rather than as raw tags.
                holder.newsDescription.setText(Html.fromHtml(newsDescription));
                holder.newsDescription.setVisibility(View.VISIBLE);
            }
            // A new listener on each bind captures this row's item, so a recycled holder reports
            // the item it now shows. itemClickListener is read at tap time, so it may be set after
            // binding, and taps do nothing while it is null.
            holder.containerView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (NewsAdapter.this.itemClickListener != null) {
                        NewsAdapter.this.itemClickListener.onNewsItemClick(item);
                    }
                }
            });
        }
    }

    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still applies the row's layout params.
        return new NewsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.news_item_row, parent, false));
    }

    public void setItemClickListener(OnNewsClickListener listener) {
        this.itemClickListener = listener;
    }

    public int getItemCount() {
        return this.items.size();
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNewsItem((NewsViewHolder) holder, position);
    }

    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        public View containerView;
        public ImageView groupImage;
        public TextView groupTitle;
        public TextView newsDate;
        public TextView newsDescription;
        public ImageView newsImage;
        public TextView newsTitle;

        public NewsViewHolder(View itemView) {
            super(itemView);
            this.containerView = itemView.findViewById(R.id.containerView);
            this.groupImage = (ImageView) itemView.findViewById(R.id.groupImage);
            this.groupTitle = (TextView) itemView.findViewById(R.id.groupTitle);
            this.newsDate = (TextView) itemView.findViewById(R.id.newsDate);
            this.newsImage = (ImageView) itemView.findViewById(R.id.newsImage);
            this.newsTitle = (TextView) itemView.findViewById(R.id.newsTitle);
            this.newsDescription = (TextView) itemView.findViewById(R.id.newsDescription);
        }
    }
}
