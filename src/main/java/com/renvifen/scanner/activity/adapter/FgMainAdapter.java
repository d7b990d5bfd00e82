/*
 * Renders saved scan records, each a string map, as rows showing kind, formatted date, page count
 * and thumbnail. A tap opens the record screen chosen by the parsed "type" and passes that
 * record's extras. A long press passes the row position to the callback given through setCallBack.
 * The keys read are type, time, page, image_url, url and content.
 */
package com.renvifen.scanner.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renvifen.scanner.R;
import com.renvifen.scanner.activity.adapter.inte.FgMainCallBack;
import com.renvifen.scanner.activity.scan.ScanFormRecordActivity;
import com.renvifen.scanner.activity.scan.ScanIdCardRecordActivity;
import com.renvifen.scanner.activity.scan.ScanTextRecordActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FgMainAdapter extends RecyclerView.Adapter<FgMainAdapter.ViewHolder> {
    /**
     * Each map must hold "type" and "time" as decimal strings, because a missing or non-numeric
     * value makes parseInt or parseLong throw while the row is bound.
     */
    private List<Map<String, String>> list;
    private final Context context;
    /**
     * Called on long press with no null check, so setCallBack must run before any row can be
     * long-pressed.
     */
    private FgMainCallBack callBack;

    public void setCallBack(FgMainCallBack back) {
        this.callBack = back;
    }

    public FgMainAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public FgMainAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mainfg_recycler_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FgMainAdapter.ViewHolder holder, int position) {
        Map<String, String> map = list.get(position);
        // Parsed once here so the click listener below can switch on an int. The labels that
        // follow compare the raw string instead.
        int type = Integer.parseInt(map.get("type"));
        // "0" shows text recognition under scan and "1" shows PDF making under file. Any other
        // string, including "2", gets the table recognition and scan labels.
        if (map.get("type").equals("0")) {
            holder.t_type.setText("文字识别");
            holder.t_types.setText("扫描");
        } else if (map.get("type").equals("1")) {
            holder.t_type.setText("PDF制作");
            holder.t_types.setText("文件");
        } else {
            holder.t_type.setText("表格识别");
            holder.t_types.setText("扫描");
        }
        // Formats epoch milliseconds with a year-month-day-time pattern in the device's locale and
        // time zone. For example, a "time" of "0" renders as 1970年01月01日 followed by the local
        // hour for that instant.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss", Locale.getDefault());
        long time = Long.parseLong(map.get("time"));
        Date date = new Date(time);
        String format = simpleDateFormat.format(date);
        holder.t_time.setText(format);
        // The stored page text is shown with the 页 suffix, so "3" shows as 3页. A missing key shows
        // as null页 through string concatenation.
        holder.t_page.setText(map.get("page") + "页");
        Glide.with(context).load(map.get("image_url")).into(holder.imageView);
        holder.relativeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Passes the position captured when this row was bound. Returning true consumes
                // the press, so the click listener does not also fire.
                callBack.onLongCallback(position);
                return true;
            }
        });

        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 opens the text record screen with image, file URL and recognized text.
                // Type 1 opens the ID card screen with only the URL. Type 2 opens the form screen
                // with image and URL. Any other value does nothing on tap.
                switch (type) {
                    case 0:
                        Intent intent = new Intent(context, ScanTextRecordActivity.class);
                        intent.putExtra("png_url", map.get("image_url"));
                        intent.putExtra("url", map.get("url"));
                        intent.putExtra("content", map.get("content"));
                        context.startActivity(intent);
                        break;
                    case 1:
                        Intent intent1 = new Intent(context, ScanIdCardRecordActivity.class);
                        intent1.putExtra("url",map.get("url"));
                        context.startActivity(intent1);
                        break;
                    case 2:
                        Intent intent2 = new Intent(context, ScanFormRecordActivity.class);
                        intent2.putExtra("png_url", map.get("image_url"));
                        intent2.putExtra("url", map.get("url"));
                        context.startActivity(intent2);
                        break;
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        RelativeLayout relativeLayout;
        TextView t_page, t_time, t_type, t_types;
        CheckBox delete;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.mainfg_item_image);
            t_type = itemView.findViewById(R.id.mainfg_item_type);
            t_page = itemView.findViewById(R.id.mainfg_item_page);
            t_types = itemView.findViewById(R.id.mainfg_item_types);
            t_time = itemView.findViewById(R.id.mainfg_item_time);
            relativeLayout = itemView.findViewById(R.id.fg_adapter_rl);
            delete = itemView.findViewById(R.id.mainfg_item_cbox);
        }
    }

}
