/*
 * Fills the rows of a ranked episode list. Each row shows a 1-based rank, the program name, the
 * title, an HTML-formatted air date, a thumbnail from ImageLoader and a rank-change indicator
 * chosen by the item's status code. Rows are recycled through a ViewHolder stored in the row
 * view's tag. The download button on each row carries its row position in a keyed tag. A click
 * copies that item into a CastObject, passes it to the application's DownloadService, marks the
 * item as clicked and refreshes the list, and the refresh swaps the button image. The `list` field
 * is read by getView, getCount, getItem and the click listener alike.
 */
package com.free.cast.listen.one.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.free.cast.listen.one.AppApplication;
import com.free.cast.listen.one.net.log.NetClickLog;
import com.free.cast.listen.one.object.CastObject;
import com.free.cast.listen.one.object.ProgramObject;
import com.free.cast.listen.one.service.DownloadService;
import com.elrotec.android.util.ImageLoader;
import com.elrotec.android.util.LogUtil;
import com.calteto.android.freecast.R;

import java.util.ArrayList;

public class Episode100ProgramListAdapter extends ArrayAdapter<ProgramObject> {
    
    /**
     * One layout serves both the ArrayAdapter constructor and every inflate in getView.
     */
    private final static int RESOURCE_ID = R.layout.row_episode100_program_list;
    
    private static final String TAG_FAVORITES_ACTION = "TAG_FAVORITES_ACTION";

    private Context     context;
    /**
     * The list whose items, indexes and click flags drive every row; getView fills nothing when it
     * is null.
     */
    private ArrayList<ProgramObject> list;
    private LayoutInflater inflater;
    
    private ImageLoader imageLoader;

    public Episode100ProgramListAdapter(Context context, ArrayList<ProgramObject> list) {
        // The same list reference is handed to ArrayAdapter; getCount and getItem read this.list,
        // so they follow setList as getView does.
        super(context, RESOURCE_ID, list);
        LogUtil.d(); 
        
        this.context = context;
        this.list = list;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each adapter gets its own loader, configured with a default drawable before any row is
        // bound.
        this.imageLoader = new ImageLoader(context);
        this.imageLoader.setDefaultImage(R.drawable.row_music_thumbnail_default);
        LogUtil.d("list = " + (list != null ? list.size() : "list is null "));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        
        // 2) view holder setting
        if (convertView == null) {
            // A new row is inflated only when there is no recycled view to reuse.
            convertView = inflater.inflate(RESOURCE_ID, null);
            holder = new ViewHolder();
            
            try {
                holder.bgLayout = (RelativeLayout) convertView.findViewById(R.id.row_hot100_bg_layout);
                holder.rankTextView = (TextView) convertView.findViewById(R.id.row_hot100_lank_textview);

                holder.thumbImageView = (ImageView) convertView.findViewById(R.id.row_hot100_thumb_imageview);
                
                holder.textPName = (TextView) convertView.findViewById(R.id.text_p_name);
                
                holder.textTitle = (TextView) convertView.findViewById(R.id.text_title); 
                
                holder.textAirdate = (TextView) convertView.findViewById(R.id.text_airdate);
                
                holder.statusImageView = (ImageView) convertView.findViewById(R.id.row_hot100_status_imageview);
                holder.fluctuationTextView = (TextView) convertView.findViewById(R.id.row_hot100_fluctuation_textview);
                holder.imgCastDownload = (ImageView) convertView.findViewById(R.id.img_cast_download);
                
                // Storing the holder in the view's tag lets the else branch below skip the
                // findViewById lookups when the row is recycled.
                convertView.setTag(holder);   
            } catch (Exception e) {
               LogUtil.e(e.toString()); 
            }
            
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // 3) validation
        if (list != null) {
            // The adapter position is used directly as the list index, so rows and list entries
            // stay in the same order.
            ProgramObject data = list.get(position);

            // 4) design setting
            // 방어 로직 
            if (data != null) {
                try {    
                    
                    // Backgrounds alternate by position: even rows get bg_0 and odd rows get bg_1,
                    // so position 3 gets bg_1.
                    holder.bgLayout.setBackgroundResource(  (position % 2 == 0) ? 
                                                                R.drawable.selector_row_program_bg_0 : 
                                                                R.drawable.selector_row_program_bg_1);
                    // The rank is the 1-based position, so position 0 shows "1".
                    holder.rankTextView.setText(String.valueOf(position+1));
                    holder.rankTextView.setTextColor(Color.parseColor("#7341f6"));
                    
                    holder.textPName.setText(data.getProgramName());
                    holder.textTitle.setText(data.getTitle());
                    holder.textAirdate.setText(getRegDateDefaultHtmlFormat(data.getAirdate()));
                    holder.thumbImageView.setTag(data.getProgramThumb());
                    this.imageLoader.displayImage(data.getProgramThumb(), holder.thumbImageView);
                    
                    String status = data.getStatus();
                    
                    // Visibility is first set from whether status is null. The branches below then
                    // refine it: "U" and "D" fill both the icon and the number. "K" and "N" set
                    // only the icon and hide the number. Any other non-null code leaves both views
                    // visible without setting their content. Matching ignores letter case.
                    holder.statusImageView.setVisibility((status == null ? View.GONE : View.VISIBLE));
                    holder.fluctuationTextView.setVisibility((status == null ? View.GONE : View.VISIBLE));
                    
                    if(status == null) { 
                        holder.fluctuationTextView.setVisibility(View.GONE);
                        holder.statusImageView.setVisibility(View.GONE);
                    } else if(status.equalsIgnoreCase("U")) {
                        // 상승 
                        holder.statusImageView.setImageResource(R.drawable.icn_ranking_up);    
                        
                        holder.fluctuationTextView.setTextColor(Color.parseColor("#fe6427"));
                        holder.fluctuationTextView.setText(data.getFluctuation());
                        
                    } else if(status.equalsIgnoreCase("D")) {
                        // 하락
                        holder.fluctuationTextView.setTextColor(Color.parseColor("#66646e"));
                        holder.statusImageView.setImageResource(R.drawable.icn_ranking_down);
                        holder.fluctuationTextView.setText(data.getFluctuation());
                    } else if(status.equalsIgnoreCase("K")) {
                        // 유지
                        holder.fluctuationTextView.setVisibility(View.GONE);
                        holder.statusImageView.setImageResource(R.drawable.icn_ranking_maintain); 
                    } else if(status.equalsIgnoreCase("N")) {
                        // 신규
                        holder.fluctuationTextView.setVisibility(View.GONE);
                        holder.statusImageView.setImageResource(R.drawable.icn_new);                        
                    }
                    
                    // The plain tag names the action that onClick checks. The keyed tag holds the
                    // position as a string, because onClick receives only the view. Both are
                    // rewritten on every bind, so a recycled button always points at its current
                    // row.
                    holder.imgCastDownload.setTag("D");
                    holder.imgCastDownload.setTag(R.string.tag_position_key, String.valueOf(position));
                    // A fresh listener is attached on every bind. It reads the position from the
                    // tag, not from getView's own position argument.
                    holder.imgCastDownload.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            try {
                                String type = (String) v.getTag();
                                // This local position comes from the keyed tag set above and
                                // shadows getView's parameter.
                                int position = Integer.parseInt((String) v.getTag(R.string.tag_position_key));
                                
                                if (type.equals("D")) {

                                    // The click flag stops a second enqueue of the same item. A
                                    // repeated tap only shows the toast that points to the
                                    // download menu.
                                    if (!list.get(position).isClickDownload()) {
                                        // There are two checks in order. With no external storage
                                        // a toast is shown. With storage but too little space an
                                        // alert dialog is shown. The item is marked and queued
                                        // only when both checks pass.
                                        if (DownloadService.isExternalStorage()) {
                                            if (DownloadService.checkSdcardSpace()) {

                                                // The flag is set before the refresh below, so the
                                                // rebind shows the "off" download image for this
                                                // row.
                                                list.get(position).setClickDownload(true);

                                                // Only these fields are copied into the CastObject;
                                                // this is all the download service receives about
                                                // the item.
                                                CastObject co = new CastObject();
                                                co.setCastId(list.get(position).getCastId());
                                                co.setAirDate(list.get(position).getAirdate());
                                                co.setTitle(list.get(position).getTitle());
                                                co.setMp3Url(list.get(position).getMp3Url());
                                                co.setContentType(list.get(position).getContentType());
                                                co.setProgramId(list.get(position).getProgramId());
                                                co.setProgramTitle(list.get(position).getProgramName());
                                                AppApplication.getDownloadService().addDownloadList(context, co);
                                                // Rebinding runs the isClickDownload check at the
                                                // end of getView, which switches this row's button
                                                // to btn_down_off.
                                                notifyDataSetChanged();

                                                NetClickLog.netCastDownloadClickLog(list.get(position).getCastId());
                                            } else {
                                                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                                                alert.setTitle("알림");
                                                alert.setMessage("휴대폰 내 저장공간이 부족합니다.\n저장공간 확보 후 다시 시도해 주세요.");
                                                alert.setPositiveButton("확인", null);
                                                alert.show();
                                            }
                                        } else {
                                            Toast t = Toast.makeText(context, "저장할 수 있는 공간이 없습니다.", Toast.LENGTH_SHORT);
                                            t.setGravity(Gravity.CENTER, 0, 0);
                                            t.show();
                                        }
                                    } else {
                                        Toast t = Toast.makeText(context, "My Cast > 다운로드 메뉴에서 확인해 주세요.", Toast.LENGTH_SHORT);
                                        t.setGravity(Gravity.CENTER, 0, 0);
                                        t.show();
                                    }                                   
                                }
                            } catch (Exception e) {
                                // Any failure in the click path, such as a missing tag or a bad
                                // index, is only logged, and the user gets no message.
                                LogUtil.e(e);
                            }
                            
                        }
                    });
                    
                    // The button image follows the item's flag. Every rebind sets it, so recycled
                    // rows never keep a previous row's image.
                    if(data.isClickDownload()) {
                        holder.imgCastDownload.setImageResource(R.drawable.btn_down_off);
                    } else {
                        holder.imgCastDownload.setImageResource(R.drawable.btn_down_on);
                    }
                    
                } catch(Exception e) {
                    // A failure while binding is logged, and the row is returned with whatever
                    // fields were set before the exception.
                    LogUtil.e(e.toString());
                }
            }
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ProgramObject getItem(int position) {
        return list.get(position);
    }
    
    @Override
    public boolean isEnabled(int position) {
        LogUtil.d("position = " + position);
        // This logs each query and then returns the ArrayAdapter default.
        return super.isEnabled(position);
    }
    
    public static class ViewHolder {
        RelativeLayout bgLayout; // 전체 레이아웃 
        TextView rankTextView; // 순위 
        ImageView thumbImageView; // 프로그램 썸네일 
        TextView textPName;
        TextView textTitle; // 전달하고자 하는 내용 
        TextView textAirdate;
        ImageView statusImageView; // 상승/하락/유지/신규 이미지 표시
        TextView fluctuationTextView; // 상승/하락/유지/신규 수치 표시
        ImageView imgCastDownload;
    }
    
    /**
     * Builds an HTML string with the label in one font color and the date in another, then parses
     * it with Html.fromHtml. The date is appended unescaped, so any markup in it is parsed too. A
     * null date appends the text "null".
     */
    private Spanned getRegDateDefaultHtmlFormat(String regDate) {
        StringBuffer sb = new StringBuffer();
        sb.append("<font color=#717171>");
        sb.append("방송일: ");
        sb.append("</font>");
        sb.append("<font color=#f76205>");
        sb.append(regDate);
        sb.append("</font>");
        
        return Html.fromHtml(sb.toString());
    }
    
    public ArrayList<ProgramObject> getList() {
        // Returns the adapter's own list, not a copy, so changes made through it show on the next
        // refresh.
        return list;
    }

    public void setList(ArrayList<ProgramObject> list) {
        // getCount, getItem and getView all read this field, so the rows follow the new list.
        this.list = list;
    }

}
