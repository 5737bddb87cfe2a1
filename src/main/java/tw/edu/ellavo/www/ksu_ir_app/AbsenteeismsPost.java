/*
 * Collects the absence records of a single roll-call day. The constructor reads the date and week
 * from one JSON object and splits the date into year, month and day. addAbsent then turns each
 * course record into an AbsenteeismPost and appends it to a list that starts empty. A missing key
 * makes org.json throw JSONException.
 */
package tw.edu.ellavo.www.ksu_ir_app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class AbsenteeismsPost {
    protected String YMD;
    protected String Year;
    protected String Month;
    protected String Day;
    protected String Week;
    protected List<AbsenteeismPost> Absenteeisms;


    public AbsenteeismsPost(JSONObject jsonObject) throws JSONException {
        YMD = jsonObject.getString("點名日期");

        // The date needs at least three slash-separated parts: "A/B/C" gives Year "A", Month "B"
        // and Day "C". With fewer parts, indexing throws ArrayIndexOutOfBoundsException.
        String[] DATE = YMD.split("/");
        Year = DATE[0];
        Month = DATE[1];
        Day = DATE[2];

        Week = jsonObject.getString("點名週次");

        Absenteeisms = new ArrayList<>();
    }

    public void addAbsent(JSONObject jsonObject) throws JSONException {
        Absenteeisms.add(
                new AbsenteeismPost(
                        jsonObject.getString("課程中文名稱").replace("\r\n", ""),
                        jsonObject.getString("課程英文名稱").replace("\r\n", ""),
                        jsonObject.getString("開課班級名稱"),
                        jsonObject.getString("點名節次"),
                        jsonObject.getBoolean("是否請假"),
                        jsonObject.getString("請假假別"),
                        jsonObject.getString("請假事由"))
        );
    }

    public String getYMD(){
        return YMD;
    }

    public String getDay(){
        return Day;
    }

    public String getMonth(){
        return Month;
    }

    public String getWeek() {
        return Week;
    }

    public String getYear() {
        return Year;
    }
}
