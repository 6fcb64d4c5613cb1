package kd.tdc.cadm.bussiness.domain.brew.entity;

import java.io.Serializable;

/**
 * One match result of a brew candidate: the person, the item matched against the brewed post and
 * its result.
 */
public class BrewMatchBo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long personId;
    private String matchItem;
    private String matchResult;
    private String remark;

    public BrewMatchBo() {
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public String getMatchItem() {
        return matchItem;
    }

    public void setMatchItem(String matchItem) {
        this.matchItem = matchItem;
    }

    public String getMatchResult() {
        return matchResult;
    }

    public void setMatchResult(String matchResult) {
        this.matchResult = matchResult;
    }

    public String getRemark() {
        return remark;
    }
}
