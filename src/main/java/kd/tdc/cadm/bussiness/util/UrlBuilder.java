/*
 * Assembles a request URL as text. The constructor writes the trimmed domain and context, then
 * "/?formId=" and the trimmed form id. Each setParameter call appends "&key=value" pairs in call
 * order, and builder returns the text built so far. Keys and values are trimmed and otherwise
 * appended as given.
 */
package kd.tdc.cadm.bussiness.util;

import java.util.Map;

/**
 * 建造者模式构建请求服务器的URL
 */
public class UrlBuilder {
    /**
     * 请求服务端API所需URL参数的前缀符号
     */
    private final static char PARAMETER_PREFIX_SEGMENT = '&';
    /**
     * 请求服务端API所需URL参数的后缀符号
     */
    private final static char PARAMETER_SUFFIX_SEGMENT = '=';
    /**
     * 请求服务端API所需URL表单前的前缀信息
     */
    private final static String PREFIX_FORM_ID = "/?formId=";
    /**
     * 请求服务端URL的字符串拼接
     */
    private final StringBuilder urlStrBuilder;

    /**
     * 构造函数
     * @param domainContextUrl: 请求服务端URL中域名+上下文的区域
     * @param formId: 请求服务端API的表单ID
     */
    public UrlBuilder(String domainContextUrl, String formId) {
        // Example: "host/ctx " and " form1" give "host/ctx/?formId=form1".
        this.urlStrBuilder = new StringBuilder(domainContextUrl.trim());
        this.urlStrBuilder.append(PREFIX_FORM_ID);
        this.urlStrBuilder.append(formId.trim());
    }

    /**
     * 设置参数（一个参数）
     * @param parameterKey: 请求服务端api参数名
     * @param parameterValue: 请求服务端api参数名对应的参数值
     * @return UrlBuilder类对象，实现链式编程
     */
    public UrlBuilder setParameter(String parameterKey, String parameterValue) {
        // Every parameter, the first included, starts with & because the ? already precedes
        // formId. For example, setParameter("a", " 1") adds "&a=1".
        this.urlStrBuilder.append(PARAMETER_PREFIX_SEGMENT);
        this.urlStrBuilder.append(parameterKey.trim());
        this.urlStrBuilder.append(PARAMETER_SUFFIX_SEGMENT);
        this.urlStrBuilder.append(parameterValue.trim());
        return this;
    }

    /**
     * 设置参数（多个参数）
     * @param params：请求服务端api参数名和参数名对应的参数值的键值对，key为parameterKey，value为parameterValue
     * @return UrlBuilder类对象实现链式编程
     */
    public UrlBuilder setParameter(Map<String, String> params) {
        // An empty map leaves the URL unchanged. Pairs are appended in the map's iteration order,
        // so a HashMap gives no fixed order.
        if (params.isEmpty()) {
            return this;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            this.urlStrBuilder.append(PARAMETER_PREFIX_SEGMENT);
            this.urlStrBuilder.append(entry.getKey().trim());
            this.urlStrBuilder.append(PARAMETER_SUFFIX_SEGMENT);
            this.urlStrBuilder.append(entry.getValue().trim());
        }
        return this;
    }

    /**
     * 获取最后设置参数后的URL
     * @return 最后拼接得到的字符串（即为请求服务端的URL）
     */
    public String builder(){
        // Reading the URL does not reset the builder, so later setParameter calls keep appending
        // to the same text.
        return this.urlStrBuilder.toString();
    }
}
