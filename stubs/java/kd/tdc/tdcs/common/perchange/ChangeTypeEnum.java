// Stand-in of the sibling module kd.tdc.tdcs: the change types of a person's employment.
package kd.tdc.tdcs.common.perchange;

/**
 * Change types, by number. A number is the id of the change type as the relations carry it
 * (tdcs_dismissrelation.variationtypeid) and as the change categories are looked up by.
 */
public enum ChangeTypeEnum {
    /** Hire: a person comes on board. */
    HIRE_PEOPLE_ON_BOARD(1010L),
    /** Turnover: a person leaves. */
    TURNOVER(1020L),
    /** Retirement. */
    RETIRED(1030L);

    private final long number;

    ChangeTypeEnum(long number) {
        this.number = number;
    }

    public long getNumber() {
        return number;
    }
}
