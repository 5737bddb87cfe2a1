/*
 * Holds one calendar event: a title and a hyphen-separated date that the setter splits into year,
 * month and day parts for separate display.
 */
package tw.edu.ellavo.www.ksu_ir_app.posts;

public class CalendarDetailPost {   //建构行事历的内容
    protected String Event_Title;   //行事历标题
    protected String Event_Date;    //行事历日期
    protected String Event_Year;
    protected String Event_Month;
    protected String Event_Day;

    public CalendarDetailPost( String Event_Title, String Event_Date )
    {
        this.setEvent_Title( Event_Title );
        this.setEvent_Date( Event_Date );
    }

    //set
    public void setEvent_Title(String Event_Title) { this.Event_Title = Event_Title; }
    public void setEvent_Date(String Event_Date) {
        this.Event_Date = Event_Date;
        // The date needs at least three hyphen-separated parts, year first. Fewer parts throw
        // ArrayIndexOutOfBoundsException, and a null date throws NullPointerException.
        String[] date = Event_Date.split("-");
        this.Event_Year = date[0];
        this.Event_Month = date[1];
        this.Event_Day = date[2];
    }

    //get
    public String getEvent_Title() { return Event_Title; }
    public String getEvent_Year(){ return Event_Year; }
    public String getEvent_Month(){ return Event_Month; }
    public String getEvent_Day(){ return Event_Day; }
}
