// Stand-in of the host platform: the request context (current user, org and language).
package kd.bos.context;

/**
 * One context for the whole process, so pool threads see the same user as the caller. Whoever
 * plays the host sets the user, org and language; the defaults are user 1, org 1, "zh_CN".
 */
public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private volatile long currUserId = 1L;
    private volatile long orgId = 1L;
    private volatile Lang lang = new Lang("zh_CN");

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(String langTag) {
        this.lang = new Lang(langTag);
    }
}
