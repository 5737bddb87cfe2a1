/*
 * Feeds a ListView from a list of calendar posts, one row per post. getCount and getItem read the
 * held list directly, and getView fills a row by inflating the row layout only when no recycled
 * view is passed in, then writes the post's title and a slash-joined date into the row's two text
 * views.
 */
package tw.edu.ellavo.www.ksu_ir_app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import tw.edu.ellavo.www.ksu_ir_app.R;
import tw.edu.ellavo.www.ksu_ir_app.posts.CalendarDetailPost;

/**
 * Adapter for calendar rows: the event title, then its year/month/day.
 */
public class CalendarDetailAdapter extends BaseAdapter {
    /**
     * Held as the caller's list without a copy, so rows show whatever the list holds when the
     * ListView next asks; a null list makes getCount throw NullPointerException.
     */
    protected List<CalendarDetailPost> postList;
    protected int cellLayout = R.layout.calendar_detail_listview_layout;
    protected LayoutInflater layoutInflater;
    public CalendarDetailAdapter( Context context, List<CalendarDetailPost> postList){
        layoutInflater = LayoutInflater.from(context);
        this.postList = postList;
    }
    @Override
    public int getCount() {
        return this.postList.size();
    }

    @Override
    public Object getItem(int position) { return this.postList.get(position); }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id does not follow its post if the list is reordered.
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent) {
        // Inflating only when no recycled row comes in keeps scrolling cheap; parent with false
        // gives the row layout params without attaching it, since the ListView attaches it itself.
        if( convertView == null){
            convertView = layoutInflater.inflate(cellLayout,parent,false);
        }
        CalendarDetailPost post = this.postList.get(position);
        TextView title = (TextView) convertView.findViewById(R.id.calendar_detail_listview_layout_title);
        title.setText(post.getEvent_Title());
        TextView date = (TextView) convertView.findViewById(R.id.calendar_detail_listview_layout_date);
        // The three parts are concatenated as the getters return them, with "/" between and no
        // padding added here.
        date.setText(post.getEvent_Year() + "/" + post.getEvent_Month() + "/" + post.getEvent_Day());
        return convertView;
    }
}
