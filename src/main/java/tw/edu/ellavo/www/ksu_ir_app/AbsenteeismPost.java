/*
 * Holds one absence entry for a class session: the Chinese and English course names, the class,
 * the period, whether it counts as a leave, and the leave type and reason. Everything is set once
 * by the constructor and read back through getters, or, within the package, straight from the
 * protected fields, as CourseAdapter does.
 */
package tw.edu.ellavo.www.ksu_ir_app;

class AbsenteeismPost {
    protected String CourseNameCN;
    protected String CourseNameEN;
    protected String Commence;
    protected String Section;
    /**
     * Boxed Boolean that CourseAdapter unboxes: true shows the entry as a leave of type
     * LeaveClass, and false shows it as 曠課.
     */
    protected Boolean LeavePassed;
    protected String LeaveClass;
    protected String LeaveReason;

    public
    AbsenteeismPost(String CourseNameCN, String CourseNameEN, String Commence,
                    String Section, Boolean LeavePassed,
                    String LeaveClass, String LeaveReason){
        this.CourseNameCN = CourseNameCN;
        this.CourseNameEN = CourseNameEN;
        this.Commence = Commence;
        this.Section = Section;
        this.LeavePassed = LeavePassed;
        this.LeaveClass = LeaveClass;
        this.LeaveReason = LeaveReason;
    }

    public String getCourseNameCN() {
        return CourseNameCN;
    }

    public String getCourseNameEN() {
        return CourseNameEN;
    }

    public String getCommence() {
        return Commence;
    }

    public String getSection() {
        return Section;
    }

    public Boolean getLeavePassed() {
        return LeavePassed;
    }

    public String getLeaveClass() {
        return LeaveClass;
    }

    public String getLeaveReason() {
        return LeaveReason;
    }
}
