/*
 * Carries one examination item, with its name, description, remark and score, as an immutable
 * serializable value. Every field is final and set only by the constructor, and there are no
 * setters.
 */
package kd.tdc.cadm.bussiness.domain.examine.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One examination item of a cooperating examination bill, with its score and remark.
 */
public class ExamItemBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String examItemId;
    private final String examItemName;
    private final String description;
    private final String itemRemark;
    private final BigDecimal score;

    /**
     * Stores the arguments as given with no checks, so a null score or id stays null and readers
     * of getScore() must allow for it.
     */
    public ExamItemBo(String examItemId, String examItemName, String description, String itemRemark, BigDecimal score) {
        this.examItemId = examItemId;
        this.examItemName = examItemName;
        this.description = description;
        this.itemRemark = itemRemark;
        this.score = score;
    }

    public String getExamItemId() {
        return examItemId;
    }

    public String getExamItemName() {
        return examItemName;
    }

    public String getDescription() {
        return description;
    }

    public String getItemRemark() {
        return itemRemark;
    }

    public BigDecimal getScore() {
        return score;
    }
}
