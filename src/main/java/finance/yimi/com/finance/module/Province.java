/*
 * Row object for hat_province, mapped through afinal's @Table. It is Serializable so it can travel
 * in an Intent, and City.father holds its provinceID.
 */
package finance.yimi.com.finance.module;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * @desc 省份 (表 hat_province)
 */
@Table(name = "hat_province")
public class Province implements Serializable {

    private int id;
    /**
     * String code that cities reference in father; distinct from the integer id.
     */
    private String provinceID;
    private String province;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProvinceID() {
        return provinceID;
    }

    public void setProvinceID(String provinceID) {
        this.provinceID = provinceID;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }
}
