/*
 * Backs a list view of parking permit records. getView inflates the row layout only when no
 * recycled view is passed in, then fills three text views from the CarInfoPost at that position.
 * The caller's list is held by reference, so getCount and getItem read it directly, and the row
 * index also serves as the item id.
 */
package tw.edu.ellavo.www.ksu_ir_app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.edu.ellavo.www.ksu_ir_app.R;
import tw.edu.ellavo.www.ksu_ir_app.posts.CarInfoPost;

public class CarInfoAdapter extends BaseAdapter {
    protected List<CarInfoPost> postList = new ArrayList<>();
    protected int cellLayout = R.layout.parking_permit_listview_layout;
    protected LayoutInflater layoutInflater;
    /**
     * The caller's list replaces the default empty list, so a null argument makes getCount throw.
     */
    public CarInfoAdapter( Context context, List<CarInfoPost> postList){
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
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent) {
        if( convertView == null){
            convertView = layoutInflater.inflate(cellLayout,parent,false);
        }

        CarInfoPost post = this.postList.get(position);
        String semester = "";
        // Semester codes 0, 1 and 2 map to whole-year, first-term and second-term labels. Any
        // other code leaves the prefix empty, so the message starts with the car class.
        switch( post.getSemester() ){
            case 0: semester = "全學年"; break;
            case 1: semester = "上學期"; break;
            case 2: semester = "下學期"; break;
        }
        TextView school_year = (TextView) convertView.findViewById(R.id.activity_parking_permit_school_year);
        // Appending an empty string turns the int year into text, because setText with an int
        // argument is read as a string resource id.
        school_year.setText(post.getSchoolYear()+"");
        TextView license_plate_message = (TextView) convertView.findViewById(R.id.activity_parking_permit_license_plate_message);
        license_plate_message.setText(semester + post.getCarClass() + "通行證");
        TextView license_plate_number = (TextView) convertView.findViewById(R.id.activity_parking_permit_license_plate_number);
        license_plate_number.setText(post.getCarNumber());
        return convertView;
    }
}
