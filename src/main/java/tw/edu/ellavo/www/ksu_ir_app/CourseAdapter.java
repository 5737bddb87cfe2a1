/*
 * Adapts a list of AbsenteeismPost records to list rows, one row per record in list order. getView
 * reuses a recycled row when it gets one and otherwise inflates cellLayout. It then fills the
 * row's icon, title and status from that record's fields.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class CourseAdapter extends BaseAdapter {

    protected LayoutInflater layoutInflater = null;
    protected List<AbsenteeismPost> postList = new ArrayList<>();
    protected int cellLayout = R.layout.activity_absenteeism_listview_course_layout;

    public
    CourseAdapter(
            Context context,
            List<AbsenteeismPost> postList
    ) {
        layoutInflater = LayoutInflater.from(context);
        // The caller's list is stored by reference, so getCount and getView read whatever it holds
        // when they run.
        this.postList = postList;
    }

    public int getCount() {
        return postList.size();
    }

    public Object getItem(int position) {
        return postList.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and do not stay with a record
        // if the list is reordered.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // attachToRoot is false: the row takes the parent's layout parameters, but the list
            // view attaches it itself.
            convertView = layoutInflater.inflate(cellLayout, parent, false);
        }

        AbsenteeismPost post = postList.get(position);
        Log.d("D","DDD");

        ImageView imageView = (ImageView) convertView.findViewById(R.id.activity_absenteeism_listview_layout_course_imageView);
        // LeavePassed drives all three status parts. True gives the checked icon, the LeaveClass
        // text and the success colour. False gives the cancel icon, the text 曠課 and the danger
        // colour.
        imageView.setImageResource(post.LeavePassed? R.drawable.checked : R.drawable.cancel);

        TextView CourseNameCN = (TextView) convertView.findViewById(R.id.activity_absenteeism_listview_layout_course_message);
        // For example, Section "3" gives "name - 第3節", with the Chinese course name in front.
        CourseNameCN.setText(post.CourseNameCN + " - 第" + post.Section + "節");

        TextView LeaveClass = (TextView) convertView.findViewById(R.id.activity_absenteeism_listview_layout_course_status);
        LeaveClass.setText(post.LeavePassed? post.LeaveClass : "曠課");
        LeaveClass.setTextColor(post.LeavePassed? convertView.getResources().getColor(R.color.bootstrap_brand_success) : convertView.getResources().getColor(R.color.bootstrap_brand_danger));

        return (convertView);
    }
}
