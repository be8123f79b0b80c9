/*
 * Row object for the hat_area table, mapped by the afinal ORM through @Table. It has plain getters
 * and setters. Each county row links to its city through father, which holds that city's cityID.
 */
package finance.yimi.com.finance.module;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * @desc 区县 (表 hat_area), father 为所属城市的 cityID
 */
@Table(name = "hat_area")
public class Area {

    /**
     * Integer row key; separate from the string code in areaID.
     */
    private int id;
    private String areaID;
    private String area;
    private String father;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAreaID() {
        return areaID;
    }

    public void setAreaID(String areaID) {
        this.areaID = areaID;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getFather() {
        return father;
    }

    public void setFather(String father) {
        this.father = father;
    }
}
