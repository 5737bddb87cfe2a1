/*
 * Holds one course result for ScoreSearchAdapter. The constructor fills every field through
 * private setters, so no public method changes them afterwards.
 */
package tw.edu.ellavo.www.ksu_ir_app.posts;

public class ScoreSearchPost {
    protected String courseCode;
    protected String subject_cn;
    protected String subject_en;
    /**
     * A value of -1 means no grade has been recorded, and the adapter shows a placeholder for it.
     */
    protected int score;
    public ScoreSearchPost( String courseCode , String subject_cn , String subject_en , int score ){
        this.setCourseCode( courseCode );
        this.setSubject_cn( subject_cn );
        this.setSubject_en( subject_en );
        this.setScore( score );
    }
    public String getCourseCode(){ return this.courseCode; }
    public String getSubject_cn(){ return this.subject_cn; }
    /**
     * Falls back to the Chinese name when the English one is null, empty or the literal text
     * "null", so callers get a name whenever subject_cn is set.
     */
    public String getSubject_en(){ return ( this.subject_en != null && !this.subject_en.isEmpty() && !"null".equals(this.subject_en) )? this.subject_en : this.subject_cn; }
    public int getScore(){ return this.score; }

    private void setCourseCode( String courseCode ){ this.courseCode = courseCode; }
    private void setSubject_cn( String subject_cn ){ this.subject_cn = subject_cn; }
    private void setSubject_en( String subject_en ){ this.subject_en = subject_en; }
    private void setScore( int score ){ this.score = score; }
}
