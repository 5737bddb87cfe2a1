/*
 * Holds one parking permit record read by CarInfoAdapter. Values are set in the constructor and
 * exposed through getters only.
 */
package tw.edu.ellavo.www.ksu_ir_app.posts;

public class CarInfoPost {
    protected int schoolYear;
    /**
     * CarInfoAdapter labels codes 0, 1 and 2 and shows no semester label for any other value.
     */
    protected int semester;
    protected String carNumber;
    protected String carClass;
    public CarInfoPost( int schoolYear , int semester , String carNumber , String carClass ){
        this.schoolYear = schoolYear;
        this.semester = semester;
        this.carNumber = carNumber;
        this.carClass = carClass;
    }
    public int getSchoolYear(){ return this.schoolYear; }
    public int getSemester(){ return this.semester; }
    public String getCarNumber(){ return this.carNumber; }
    public String getCarClass(){ return this.carClass; }
}
