/*
 * Lists membership plans, each a string map, with a name, an actual price and a struck-through
 * reference price. A row's selected look comes from its "posi" value. A tap marks that row
 * selected at once and reports its position through the callback set with setClickBack. The
 * adapter never clears other rows, so they change only when their maps change and they are bound
 * again.
 */
package com.renvifen.scanner.activity.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.adapter.inte.LayoutCallBack;

import java.util.List;
import java.util.Map;

public class VipMealAdapter extends RecyclerView.Adapter<VipMealAdapter.ViewHolder> {
    private List<Map<String, String>> list;
    private final Context context;

    public VipMealAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    private int pos = 0;
    private LayoutCallBack clickBack;

    public void setClickBack(LayoutCallBack clickBack) {
        this.clickBack = clickBack;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_vip_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Map<String, String> map = list.get(position);

        // "posi" must be present. Only the exact string "0" renders unselected, and any other
        // value, such as "1", renders selected.
        if (map.get("posi").equals("0")) {
            holder.layout.setSelected(false);
        } else {
            holder.layout.setSelected(true);
        }
        // Appending "" turns a missing name into the text "null" rather than passing null to
        // setText.
        holder.name.setText(map.get("meal_name") + "");
        // A sj_price of "30" shows as "￥  30", with two spaces after the currency sign.
        holder.price.setText("￥" + "  " + map.get("sj_price"));
        holder.ckPrice.setText("￥" + map.get("ck_price"));
        //文本中间加横线
        holder.ckPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state is set on the view before the callback so the tap shows at
                // once. It is not written back to "posi", so a later rebind draws from the map
                // again.
                holder.layout.setSelected(true);
                // Called with no null check, so setClickBack must run before any row is tapped.
                clickBack.layoutBack(position);
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;

        //名称、实际价格、参考价格
        TextView name, price, ckPrice;

        public ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.vip_layout);
            name = itemView.findViewById(R.id.tv_meal_name);
            price = itemView.findViewById(R.id.tv_sj_price);
            ckPrice = itemView.findViewById(R.id.tv_ck_price);

        }
    }
}
