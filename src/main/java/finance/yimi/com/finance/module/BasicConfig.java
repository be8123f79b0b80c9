/*
 * Row object for the yimi_fina_config table, mapped through afinal's @Table annotation, with plain
 * accessors for a category and its instruction text.
 */
package finance.yimi.com.finance.module;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * @desc 客户端配置文本 (表 yimi_fina_config)
 */
@Table(name = "yimi_fina_config")
public class BasicConfig {

    /**
     * Integer row key of the mapped table.
     */
    private int id;
    private String category;
    private String instruction;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }
}
