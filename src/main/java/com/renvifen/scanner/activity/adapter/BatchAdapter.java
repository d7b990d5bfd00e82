/*
 * Shows a list of image URLs in a RecyclerView, one row per entry, with each image loaded through
 * Glide and labeled with its one-based position. The adapter keeps the caller's list itself, so
 * the row count and contents come from that list each time a row is counted or bound.
 */
package com.renvifen.scanner.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renvifen.scanner.R;

import java.util.List;

public class BatchAdapter extends RecyclerView.Adapter<BatchAdapter.ViewHolder> {
    private Context context;
    /**
     * One image URL per row, stored as the caller's own list reference and read on every bind and
     * count.
     */
    private List<String> list;


    public BatchAdapter(Context context, List<String> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public BatchAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_batch_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BatchAdapter.ViewHolder holder, int position) {
        String url = list.get(position);
        Glide.with(context).load(url).into(holder.imageView);
        // The expression runs left to right, so the int sum comes first and position 0 shows "1",
        // not "01".
        holder.tvNumber.setText(position + 1 + "");
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView tvNumber;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.batch_item_img);
            tvNumber = itemView.findViewById(R.id.batch_item_tv);
        }
    }
}
