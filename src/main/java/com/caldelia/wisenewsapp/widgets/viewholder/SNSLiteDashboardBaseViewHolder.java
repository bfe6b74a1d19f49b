/*
 * Base RecyclerView holder for the dashboard cards. A click anywhere on the item view is passed to
 * an optional listener together with the holder's position, and an expand flag is kept for the
 * binding code to read and set.
 */
package com.caldelia.wisenewsapp.widgets.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.caldelia.wisenewsapp.widgets.RecyclerViewOnItemClickListener;

public abstract class SNSLiteDashboardBaseViewHolder extends RecyclerView.ViewHolder {
    private RecyclerViewOnItemClickListener onClickListener;
    /**
     * The flag is only stored here and starts as false for each new holder.
     */
    private boolean isExpand = false;

    public SNSLiteDashboardBaseViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener a click is ignored; the listener is looked up at click time,
                // so it can be set after construction.
                if (onClickListener != null) {
                    onClickListener.onItemClicked(SNSLiteDashboardBaseViewHolder.this, getPosition());
                }
            }
        });
    }

    public RecyclerViewOnItemClickListener getOnClickListener() {
        return onClickListener;
    }

    public boolean isExpand() {
        return isExpand;
    }

    /**
     * The setters return the base type so that calls can be chained on any subclass.
     */
    public SNSLiteDashboardBaseViewHolder setExpand(boolean expand) {
        isExpand = expand;
        return this;
    }

    public SNSLiteDashboardBaseViewHolder setOnClickListener(RecyclerViewOnItemClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
