/*
 * Row object for hat_city, mapped through afinal's @Table. It is Serializable, so a City can be
 * put into an Intent or a Bundle, and father links it to its province's provinceID.
 */
package finance.yimi.com.finance.module;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * @desc 城市 (表 hat_city), father 为所属省份的 provinceID
 */
@Table(name = "hat_city")
public class City implements Serializable {

    private int id;
    /**
     * String code that Area.father refers to; distinct from the integer id.
     */
    private String cityID;
    private String city;
    private String father;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCityID() {
        return cityID;
    }

    public void setCityID(String cityID) {
        this.cityID = cityID;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getFather() {
        return father;
    }

    public void setFather(String father) {
        this.father = father;
    }
}
