/*
 * Binds AbsenteeismsPost items to list rows. Each row shows a post's year, month, day and week,
 * plus an inner ListView whose CourseAdapter lists that post's Absenteeisms. Because the inner
 * list sits inside a row, getView measures every course row and fixes the inner list's height to
 * their total.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class AbsenteeismAdapter extends BaseAdapter {

    protected List<AbsenteeismsPost> postList = new ArrayList<>();
    protected int cellLayout = R.layout.activity_absenteeism_listview_layout;
    protected LayoutInflater layoutInflater;

    public AbsenteeismAdapter(Context context, List<AbsenteeismsPost> postList) {
        this.layoutInflater = LayoutInflater.from(context);
        // The list is kept as passed and not copied, so later changes to it reach this adapter.
        this.postList = postList;
    }

    @Override
    public int getCount() {
        return postList.size();
    }

    @Override
    public Object getItem(int position) {
        return postList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(this.cellLayout, parent, false);
        }
        AbsenteeismsPost post = postList.get(position);
        TextView YEAR = (TextView) convertView.findViewById(R.id.activity_absenteeism_listview_layout_YEAR);
        YEAR.setText(post.getYear());
        TextView MONTH = (TextView) convertView.findViewById(R.id.activity_absenteeism_listview_layout_MONTH);
        MONTH.setText(post.getMonth());
        TextView DAY = (TextView) convertView.findViewById(R.id.activity_absenteeism_listview_layout_DAY);
        DAY.setText(post.getDay());
        TextView WEEK = (TextView) convertView.findViewById(R.id.activity_absenteeism_listview_layout_WEEK);
        WEEK.setText(post.getWeek());
        ListView listView = (ListView) convertView.findViewById(R.id.activity_absenteeism_listview_layout_course);
        // A new CourseAdapter is built on every bind, recycled rows included, because each
        // position has its own post.
        CourseAdapter courseAdapter = new CourseAdapter(convertView.getContext(), post.Absenteeisms);
        listView.setAdapter(courseAdapter);
        // A list inside a list row is measured as one item tall, so it is sized to all its courses.
        int height = listView.getPaddingTop() + listView.getPaddingBottom()
                + listView.getDividerHeight() * Math.max(0, courseAdapter.getCount() - 1);
        View course = null;
        for (int i = 0; i < courseAdapter.getCount(); i++) {
            // One row view is reused for the measuring, as CourseAdapter sets all its fields.
            course = courseAdapter.getView(i, course, listView);
            course.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            height += course.getMeasuredHeight();
        }
        // The height is written into the layout params from inflation before the row is returned,
        // so it applies when the row is laid out.
        listView.getLayoutParams().height = height;
        return convertView;
    }
}
