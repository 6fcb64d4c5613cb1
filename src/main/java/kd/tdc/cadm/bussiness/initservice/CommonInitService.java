package kd.tdc.cadm.bussiness.initservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据初始化公共服务. The init framework hands in "data" (List&lt;DynamicObject&gt;) and "idmapping"
 * (Map&lt;Long, Set&lt;Long&gt;&gt;) in infoWithDynamicObject, and reads the per-row messages back with
 * {@link #getMessages()}.
 */
public abstract class CommonInitService {

    /**
     * key: "midId,id", value: the row's error messages (empty when the row is valid)
     */
    private final Map<String, List<String>> messages = new LinkedHashMap<>();

    public CommonInitService() {
    }

    /**
     * 校验初始化数据
     */
    public abstract void businessValidate(Map<String, Object> infoWithMap, Map<String, Object> infoWithDynamicObject);

    /**
     * 保存初始化数据
     */
    public abstract void businessSave(Map<String, Object> infoWithMap, Map<String, Object> infoWithDynamicObject);

    /**
     * 记录校验信息, merged with the messages already kept for the same row
     *
     * @param errorsByKey key: "midId,id", value: 错误信息
     */
    protected void addMessage(Map<String, List<String>> errorsByKey) {
        errorsByKey.forEach((key, errors) -> messages.computeIfAbsent(key, k -> new ArrayList<>()).addAll(errors));
    }

    /**
     * 校验信息
     *
     * @return key: "midId,id", value: 错误信息
     */
    public Map<String, List<String>> getMessages() {
        return messages;
    }

    /**
     * 设置初始化数据的默认值: creator and modifier are the current user, modifytime is now, and
     * createtime is now when the row has none.
     *
     * @param rows 初始化数据
     */
    protected void setInitDefalutValue(List<DynamicObject> rows) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject row : rows) {
            row.set("creator", currUserId);
            if (row.getDate("createtime") == null) {
                row.set("createtime", now);
            }
            row.set("modifier", currUserId);
            row.set("modifytime", now);
        }
    }
}
