/*
 * Helpers shared by form plugins: clearing changed-state flags on header and entry properties,
 * embedding child forms (operation result, person card, appointment bill, process header, position
 * match) into a view, formatting person columns of list rows as "name number", turning an
 * exam-record bill into ExamItemBo objects and building rate, label and panel controls from them,
 * and setting a termination reason. The methods keep no state of their own and act on the model,
 * view, event or plugin passed in. The header path runs from showBillHead through
 * buildCustomParams, which picks the title, status and handle time by entity name via getBillName,
 * getBillStatus and getHandleTime. The nested CadmListShowHandler rewrites user names in each list
 * page as it is fetched.
 */
package kd.tdc.cadm.bussiness.formservice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.RateAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.cadm.bussiness.domain.appointaudit.enums.AppointAuditStatusEnum;
import kd.tdc.cadm.bussiness.domain.examine.entity.ExamItemBo;
import kd.tdc.cadm.bussiness.domain.examine.enums.ExamineStatusEnum;
import kd.tdc.cadm.bussiness.domain.issue.enums.IssueStatusEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyKindEnum;
import kd.tdc.cadm.bussiness.domain.nominate.enums.ApplyTypeEnum;
import kd.tdc.cadm.bussiness.domain.publicity.enums.PublicityStatusEnum;
import kd.tdc.cadm.bussiness.domain.release.enums.ReleaseStatusEnum;
import kd.tdc.cadm.bussiness.domain.review.enmus.ReviewStatusEnum;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 表单插件复用方法
 */
public class CadmFormService {

    public static final String TERMINATION = "termination";
    public static final String IDS = "ids";
    public static final String ENTITY_ID = "ENTITY_ID";

    /**
     * 把参数中传入的属性，全部重置为未修改状态。
     * <p/>
     * 注意：仅支持把明细中的该属性，全部重置为未修改；不支持单独设置某一行的某个属性值为未修改
     *
     * @param model
     * @param propertyNames
     */
    public void setPropertyNotDataChanged(IDataModel model, String... propertyNames) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        // Each name is handled on its own: a header property is cleared on the bill itself; any
        // other name is treated as a row property and cleared on every row of every entry. For
        // example, "score" missing from the header, with entries of 3 rows and 0 rows, clears 3
        // rows and skips the empty entry.
        Arrays.stream(propertyNames).forEach(propertyName -> {
            IDataEntityProperty property = properties.get(propertyName);
            if (property != null) {
                removePropertyChanged(dataEntity, propertyName);
            } else {
                List<ICollectionProperty> propertyList = dataEntity.getDataEntityType().getProperties()
                        .getCollectionProperties(false);
                if (CollectionUtils.isEmpty(propertyList)) {
                    // Returning from the lambda ends only this property name; the loop goes on
                    // with the next one.
                    return;
                }
                // Only EntryProp collections hold bill rows, so other collection properties are
                // dropped before walking rows.
                List<ICollectionProperty> entryPropertyList = propertyList.stream().
                        filter(collectionProperty -> collectionProperty instanceof EntryProp)
                        .collect(Collectors.toList());
                entryPropertyList.forEach(entryProperty -> {
                    DynamicObjectCollection collection = (DynamicObjectCollection) entryProperty.getValueFast(dataEntity);
                    if (CollectionUtils.isEmpty(collection)) {
                        return;
                    }
                    // A row whose type lacks the property is left alone, because
                    // removePropertyChanged does nothing for unknown names.
                    collection.forEach(rowDataEntity -> {
                        //处理分录行，分录行上的单据体属性也要置为未修改
                        removePropertyChanged(rowDataEntity, propertyName);
                    });
                });
            }
        });
    }

    /**
     * 把分录中的某个属性，某一行重置为未修改状态
     *
     * @param model
     * @param entryName
     * @param rowIndex
     * @param propertyNames
     */
    public void setEntryPropertyNotDataChangedByRow(IDataModel model, String entryName, int rowIndex, String... propertyNames) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        // Header properties are cleared regardless of entryName and rowIndex; those two only
        // select the single row used for non-header names.
        Arrays.stream(propertyNames).forEach(propertyName -> {
            IDataEntityProperty property = properties.get(propertyName);
            if (property != null) {
                //单据头上的属性
                removePropertyChanged(dataEntity, propertyName);
            } else {
                List<ICollectionProperty> propertyList = dataEntity.getDataEntityType().getProperties()
                        .getCollectionProperties(false);
                if (CollectionUtils.isEmpty(propertyList)) {
                    return;
                }
                List<ICollectionProperty> entryPropertyList = propertyList.stream().
                        filter(collectionProperty -> collectionProperty instanceof EntryProp)
                        .collect(Collectors.toList());
                entryPropertyList.forEach(entryProperty -> {
                    String name = entryProperty.getName();
                    // Only the entry whose name matches entryName is touched; rows of other
                    // entries keep their flags.
                    if (!entryName.equals(name)) {
                        return;
                    }
                    DynamicObject item = (DynamicObject) ((EntryProp) entryProperty).getItem(dataEntity, rowIndex);

                    // When the entry gives back no row for rowIndex, nothing is changed for this
                    // property.
                    if (null == item) {
                        return;
                    }

                    //处理分录行上的单据体属性
                    removePropertyChanged(item, propertyName);
                });
            }
        });
    }

    /**
     * Clears the business-changed flag of one property on one entity; a name the entity's type
     * does not have is ignored.
     */
    private void removePropertyChanged(DynamicObject dataEntity, String propertyName) {
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        IDataEntityProperty property = properties.get(propertyName);
        if (property != null) {
            //基础资料需要用对应的 _id 属性
            if (property instanceof BasedataProp) {
                property = properties.get(propertyName + "_id");
            } else if (property instanceof MulBasedataProp || property instanceof EntryProp) {
                // Attachment properties reach this collection branch too, so the parent's own flag
                // is cleared first before the rows are handled.
                if (property instanceof AttachmentProp) {
                    dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                }
                //多选基础资料
                DynamicObjectCollection entryEntities = (DynamicObjectCollection) property.getValueFast(dataEntity);
                // For multi-select basedata and entries, each row of the collection is marked
                // unchanged and its removed-items state reset, and the method returns without
                // touching the parent's flag for this property.
                entryEntities.forEach(entry -> {
                    entry.getDataEntityState().setBizChanged(false);
                    entry.getDataEntityState().setRemovedItems(Boolean.FALSE);
                });
                //多选基础资料的分录属性，如果直接改了中间表的属性，分录无法置为未修改，这里直接把分录行上的都置为未修改
                return;
            }
            dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
        }
    }

    /**
     * 显示操作结果
     *
     * @param title
     * @param errorMsg
     * @param view
     */
    public void showBosDefaultOperationResult(String title, List<String> errorMsg, IFormView view) {
        // Opens the platform operation-result form as a modal dialog; the title and the list of
        // messages travel as custom parameters, and the form's own title bar is hidden.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_operationresult");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("title", title);
        formShowParameter.setCustomParam("errorMsg", errorMsg);
        formShowParameter.setShowTitle(false);
        view.showForm(formShowParameter);
    }

    /**
     * 展示人员信息
     *
     * @param view
     * @param targetFlexName
     */
    public void showPersonInfoCard(IFormView view, String targetFlexName) {
        // Embeds the view-only appointment base-info form into the container named targetFlexName;
        // the bill must reference a nominate bill, since its department-employee id is read
        // without a null check.
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_appointbaseinfo");
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParam("depEmpId", dataEntity.getDynamicObject("nominatebill").getString("depemp.id"));
        formShowParameter.setCustomParam("personId", dataEntity.getString("person.id"));
        formShowParameter.setCustomParam("employee", dataEntity.getString("nominatebill.employee.id"));
        formShowParameter.getOpenStyle().setTargetKey(targetFlexName);
        view.showForm(formShowParameter);
    }

    /**
     * 根据申请单类型展示任免信息
     *
     * @param view
     * @param targetFlexName
     * @param hideFlexList   需要隐藏的flex
     */
    public void showAppointInfoFlex(IFormView view, String targetFlexName, List<String> hideFlexList) {
        // Returns without showing anything when the bill has no linked nominate bill.
        DynamicObject dataEntity = view.getModel().getDataEntity();

        DynamicObject nominateBill = dataEntity.getDynamicObject("nominatebill");
        if (nominateBill == null) {
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        String applyKind = nominateBill.getString("applykind");

        // Only the appoint kind opens the nominate form; every other kind, including a missing
        // one, opens the dismissal form.
        if (ApplyKindEnum.APPOINT.getNumber().equals(applyKind)) {
            showParameter.setFormId("cadm_nominatebill_inh");
        } else {
            showParameter.setFormId("cadm_dismissbill_inh");
        }
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setPkId(dataEntity.getDynamicObject("nominatebill").getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetFlexName);
        // The child form receives the panels to hide and isOpen true; the two-argument overload
        // below passes an empty list.
        showParameter.setCustomParam("hiddenPage", hideFlexList);
        showParameter.setCustomParam("isOpen", Boolean.TRUE);
        view.showForm(showParameter);
    }

    /**
     * 展示任免详情
     *
     * @param view
     * @param targetFlexName
     */
    public void showAppointInfoFlex(IFormView view, String targetFlexName) {
        // Passes a new empty list so the hiddenPage parameter is never null.
        showAppointInfoFlex(view, targetFlexName, new ArrayList<>());
    }

    public void tenureShowAppointInfo(IFormView view, String targetFlex, DynamicObject appointDO) {
        // Chooses the form the same way as showAppointInfoFlex, but from the given appointment
        // object instead of the model's nominate bill, and passes isOpen false.
        String applyKind = appointDO.getString("applykind");
        BillShowParameter showParameter = new BillShowParameter();
        if (ApplyKindEnum.APPOINT.getNumber().equals(applyKind)) {
            showParameter.setFormId("cadm_nominatebill_inh");
        } else {
            showParameter.setFormId("cadm_dismissbill_inh");
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetFlex);
        showParameter.setPkId(appointDO.getPkValue());
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCustomParam("isOpen", false);
        view.showForm(showParameter);
    }

    /**
     * 办理人列表显示
     * 名字显示格式：姓名 工号
     *
     * @param eve
     */
    public void billListShowHandler(PackageDataEvent eve) {
        // Uses "handler" as the default column name.
        billListShowHandler(eve, "handler");
    }

    /**
     * 办理人列表 显示处理方法
     *
     * @param eve
     * @param fieldName
     */
    public void billListShowHandler(PackageDataEvent eve, String fieldName) {
        // Builds the cell text from the row field: a collection yields "name number" per row
        // joined by ";", a single object yields one "name number", and any other value, including
        // null, leaves the empty string. For example rows (A, 001) and (B, 002) give "A 001;B
        // 002".
        String peopleName = "";
        DynamicObject rowData = eve.getRowData();
        Object fieldValue = rowData.get(fieldName);
        //人员  分录
        if (fieldValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection handler = (DynamicObjectCollection) fieldValue;
            // 人员分录
            List<String> names = new ArrayList<>();
            for (DynamicObject item : handler) {
                DynamicObject per = item.getDynamicObject("fbasedataid");
                String number = per.getString("number");
                String name = per.getString("name");
                names.add(name + " " + number);
            }
            peopleName = StringUtils.join(names.toArray(), ";");
        }
        // 人员 单条dy
        if (fieldValue instanceof DynamicObject) {
            DynamicObject handler = (DynamicObject) fieldValue;
            String number = handler.getString("number");
            String name = handler.getString("name");
            peopleName = name + " " + number;
        }
        eve.setFormatValue(peopleName);
    }


    public void billListShowBrewList(PackageDataEvent eve, String listField) {
        DynamicObject rowData = eve.getRowData();
        // The field is cast straight to a collection, so this method expects a multi-select
        // column.
        DynamicObjectCollection listFieldCol = (DynamicObjectCollection) rowData.get(listField);
        List<String> names = new ArrayList<>();
        for (DynamicObject item : listFieldCol) {
            DynamicObject per = item.getDynamicObject("fbasedataid");
            String number;
            String name;
            // 考查列表
            if ("brewcandidate".equals(listField)) {
                number = per.getString("person.number");
                name = per.getString("person.name");
            } else {
                number = per.getString("number");
                name = per.getString("name");
            }
            names.add(name + " " + number);
        }
        String peopleName = StringUtils.join(names.toArray(), ";");
        eve.setFormatValue(peopleName);
    }

    /**
     * 展示流程头部信息
     *
     * @param view
     * @param targetKey
     */
    public void showBillHead(IFormView view, String targetKey) {
        // Derives the header parameters from the view's current bill and delegates to the overload
        // below.
        DynamicObject billDy = view.getModel().getDataEntity();
        Map<String, Object> customParams = buildCustomParams(billDy);
        showBillHead(view, targetKey, customParams);
    }

    /**
     * 展示流程头部信息
     *
     * @param view
     * @param targetKey
     * @param customParams
     */
    public void showBillHead(IFormView view, String targetKey, Map<String, Object> customParams) {
        // Opens the view-only header form inside targetKey with the caller's parameters as given.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cadm_headbillinfo");

        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        // 调用view显示表单
        view.showForm(showParameter);
    }

    /**
     * Collects the header values: bill number, appointment type, org name, bill title, status name
     * and type, handler name and number (only when a sub-handler is set), handle time, and the
     * fast-apply flag. An unknown entity type gets a null title, no status keys and the current
     * time.
     */
    private Map<String, Object> buildCustomParams(DynamicObject bill) {

        Map<String, Object> customParams = new HashMap<>();

        String entityName = bill.getDataEntityType().getName();

        customParams.put("billno", bill.getString("billno"));
        customParams.put("appointtype", bill.getDynamicObject("nominatebill").getString("appointtype.name"));
        customParams.put("orgname", bill.getString("org.name"));
        customParams.put("billtypename", getBillName(entityName));
        // 状态显示
        Map<String, Object> billStatus = getBillStatus(bill, entityName);
        customParams.putAll(billStatus);

        DynamicObject subHandler = bill.getDynamicObject("subhandler");
        if (!Objects.isNull(subHandler)) {
            String handlerName = subHandler.getString("name");
            String handlerNumber = subHandler.getString("number");
            customParams.put("handlername", handlerName);
            customParams.put("handlernumber", handlerNumber);
        }

        customParams.put("handletime", getHandleTime(bill,entityName));

        // 是否是极速版
        String applyType = bill.getString("nominatebill.applytype");
        // Comparing from the enum side makes a missing apply type give false rather than fail.
        customParams.put("isfastapply", ApplyTypeEnum.FAST.getVal().equals(applyType));


        return customParams;
    }

    /**
     * Each bill type stores its handle time in its own field; an issue bill still waiting to be
     * issued gives null, and any other type gives the current time.
     */
    private Date getHandleTime(DynamicObject bill,String entityName) {
        switch (entityName) {
            case "cadm_reviewbill":
                return bill.getDate("revdealtime");
            case "cadm_publicity":
                return bill.getDate("pubhandletime");
            case "cadm_examinebill":
                return bill.getDate("examinetime");
            case "cadm_appointrelease":
                return bill.getDate("relsdealtime");
            case "cadm_appointaudit":
                return bill.getDate("dealtime");
            case "cadm_appointissue":
                String issueStatus = bill.getString("issuestatus");
                if (IssueStatusEnum.TOBE_ISSUE.getNumber().equals(issueStatus)) {
                    return null;
                }
                return bill.getDate("issuetime");
            default:
                return new Date();
        }
    }

    /**
     * Maps the bill's status field value to its status enum and stores the display name and status
     * type; an unmatched entity type returns an empty map, so putAll in buildCustomParams adds
     * nothing.
     */
    private Map<String, Object> getBillStatus(DynamicObject bill, String entityName) {
        Map<String, Object> billStatusMap = new HashMap<>(16);

        switch (entityName) {
            case "cadm_reviewbill":
                ReviewStatusEnum reviewStatus = ReviewStatusEnum.getEnumByReviewStatus(bill.getString("reviewstatus"));
                billStatusMap.put("statusname", reviewStatus.getDesc());
                billStatusMap.put("statustype", reviewStatus.getStatusType());
                return billStatusMap;
            case "cadm_publicity":
                PublicityStatusEnum pubStatus = PublicityStatusEnum.getEnumByPubStatus(bill.getString("pubstatus"));
                billStatusMap.put("statusname", pubStatus.getDesc());
                billStatusMap.put("statustype", pubStatus.getStatusType());
                return billStatusMap;
            case "cadm_examinebill":
                ExamineStatusEnum examineStatus = ExamineStatusEnum.getEnumByVal(bill.getString("examinestatus"));
                billStatusMap.put("statusname", examineStatus.getName());
                billStatusMap.put("statustype", examineStatus.getStatusType());
                return billStatusMap;
            case "cadm_appointrelease":
                ReleaseStatusEnum releaseStatus = ReleaseStatusEnum.getEnumByVal(bill.getString("releasestatus"));
                billStatusMap.put("statusname", releaseStatus.getName());
                billStatusMap.put("statustype", releaseStatus.getStatusType());
                return billStatusMap;
            case "cadm_appointissue":
                IssueStatusEnum issueStatus = IssueStatusEnum.getEnumByStatus(bill.getString("issuestatus"));
                billStatusMap.put("statusname", issueStatus.getStatusName());
                billStatusMap.put("statustype", issueStatus.getStatusType());
                return billStatusMap;
            case "cadm_appointaudit":
                AppointAuditStatusEnum auditStatus= AppointAuditStatusEnum.getEnumByVal(bill.getString("appoauditstatus"));
                billStatusMap.put("statusname", auditStatus.getName());
                billStatusMap.put("statustype", auditStatus.getStatusType());
                return billStatusMap;
            default:
        }
        return billStatusMap;
    }

    /**
     * The map is rebuilt on each call; each title is the localized text for its resource key, with
     * the Chinese text as fallback, and an unknown entity name gives null.
     */
    private String getBillName(String entityName) {
        Map<String, String> billInfoNames = Maps.newHashMap();

        billInfoNames.put("cadm_publicity", ResManager.loadKDString("公示", "CadmFormService_0", "tdc-cadm-business", new Object[0]));
        billInfoNames.put("cadm_reviewbill", ResManager.loadKDString("评议记录", "CadmFormService_1", "tdc-cadm-business", new Object[0]));
        billInfoNames.put("cadm_examinebill", ResManager.loadKDString("考察记录", "CadmFormService_2", "tdc-cadm-business", new Object[0]));
        billInfoNames.put("cadm_appointrelease", ResManager.loadKDString("发布", "CadmFormService_3", "tdc-cadm-business", new Object[0]));
        billInfoNames.put("cadm_appointaudit", ResManager.loadKDString("资格审查", "CadmFormService_4", "tdc-cadm-business", new Object[0]));
        billInfoNames.put("cadm_appointissue", ResManager.loadKDString("签发", "CadmFormService_5", "tdc-cadm-business", new Object[0]));

        return billInfoNames.get(entityName);
    }

    /**
     * Returns the localized label of the status field for a form id, or an empty string for any
     * other form.
     */
    public String getActBillStatusDesc(String formId) {
        switch (formId) {
            case "cadm_examinebill":
                return ResManager.loadKDString("考察状态", "CadmFormService_6", "tdc-cadm-business", new Object[0]);
            case "cadm_publicity":
                return ResManager.loadKDString("公示状态", "CadmFormService_7", "tdc-cadm-business", new Object[0]);
            case "cadm_reviewbill":
                return ResManager.loadKDString("评议状态", "CadmFormService_8", "tdc-cadm-business", new Object[0]);
            case "cadm_appointrelease":
                return ResManager.loadKDString("发布状态", "CadmFormService_9", "tdc-cadm-business", new Object[0]);
            case "cadm_appointissue":
                return ResManager.loadKDString("签发状态", "CadmFormService_10", "tdc-cadm-business", new Object[0]);
            case "cadm_appointaudit":
                return ResManager.loadKDString("审查状态", "CadmFormService_11", "tdc-cadm-business", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * 获取流程状态显示名称（下拉框）
     *
     * @param actBill
     * @return
     */
    public String getStatusName(DynamicObject actBill) {
        // Uses the same enum lookups as getBillStatus but returns only the display name; other
        // entity types give an empty string.
        String name = actBill.getDataEntityType().getName();
        switch (name) {
            case "cadm_examinebill":
                return ExamineStatusEnum.getEnumByVal(actBill.getString("examinestatus")).getName();
            case "cadm_publicity":
                return PublicityStatusEnum.getEnumByPubStatus(actBill.getString("pubstatus")).getDesc();
            case "cadm_reviewbill":
                return ReviewStatusEnum.getEnumByReviewStatus(actBill.getString("reviewstatus")).getDesc();
            case "cadm_appointrelease":
                return ReleaseStatusEnum.getEnumByVal(actBill.getString("releasestatus")).getName();
            case "cadm_appointissue":
                return IssueStatusEnum.getEnumByStatus(actBill.getString("issuestatus")).getStatusName();
            case "cadm_appointaudit":
                return AppointAuditStatusEnum.getEnumByVal(actBill.getString("appoauditstatus")).getName();
            default:
                return "";
        }
    }

    /**
     * 考察记录单据 转换为考察项BO
     *
     * @param coopBill
     * @return
     */
    public List<ExamItemBo> convertCoopBillToExamItemBos(DynamicObject coopBill) {
        // A null bill gives an empty list; otherwise each entry row becomes one ExamItemBo, in row
        // order.
        if (coopBill == null) {
            return Lists.newArrayList();
        }
        // 配合考察记录单据
        DynamicObjectCollection entryEntity = coopBill.getDynamicObjectCollection("entryentity");
        // 可变大小数组
        List<ExamItemBo> examItemBoList = new ArrayList<>(entryEntity.size());
        for (DynamicObject entryRow : entryEntity) {
            // 考察项
            DynamicObject examItem = entryRow.getDynamicObject("examitem");
            // Id, name and description come from the exam-item basedata on the row, while score
            // comes from the row itself.
            String examItemId = examItem.getString("id");
            String examItemName = examItem.getString("name");
            String description = examItem.getString("description");
            // 分数
            BigDecimal score = entryRow.getBigDecimal("score");
            // 备注信息
            String itemRemark = entryRow.containsProperty("itemremark") ? entryRow.getString("itemremark") : "";
            ExamItemBo examItemBo = new ExamItemBo(examItemId, examItemName, description, itemRemark, score);
            examItemBoList.add(examItemBo);
        }
        return examItemBoList;
    }

    /**
     * 设置组件的margin-top属性
     *
     * @param marginTop margin-top值
     * @return Style
     */
    private Style createMarginTopStyle(String marginTop) {
        // Builds a style whose only setting is the top margin, shared by the control builders
        // below.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop(marginTop);
        style.setMargin(margin);
        return style;
    }

    /**
     * 评分组件
     *
     * @param examItemId 考察项id
     * @param lock 根页面状态设置
     * @return
     */
    public RateAp createRateAp(String examItemId, String lock) {
        Style style = createMarginTopStyle("8px");
        RateAp rateAp = new RateAp();
        // Id and key both carry the exam item id, giving one rate control per item; for example
        // item 42 yields "rateap-42".
        rateAp.setId("rateap-" + examItemId);
        rateAp.setKey("rateap-" + examItemId);
        rateAp.setAllowHalf(true);
        rateAp.setShowTextType(1);
        rateAp.setStyle(style);
        // The lock setting is applied only for a non-empty value, so an empty or null lock leaves
        // the control's default.
        if (HRStringUtils.isNotEmpty(lock)) {
            rateAp.setLock(lock);
        }
        return rateAp;
    }

    public LabelAp createLabelAp(int index, ExamItemBo examItemBo) {
        Style style = createMarginTopStyle("16px");
        String examItemId = examItemBo.getExamItemId();
        String examItemName = examItemBo.getExamItemName();
        String description = examItemBo.getDescription();

        LabelAp labelAp = new LabelAp();
        String labelApId = "labelAp-" + examItemId;
        labelAp.setId(labelApId);
        labelAp.setKey(labelApId);
        // MessageFormat renders the text as "index、name：description", for example 2, "Integrity",
        // "desc" gives "2、Integrity：desc"; a numeric index gets locale grouping, so 1000 would
        // show as "1,000".
        labelAp.setName(new LocaleString(MessageFormat.format("{0}、{1}：{2}", index, examItemName, description)));
        labelAp.setStyle(style);
        labelAp.setForeColor("#666666");
        return labelAp;
    }

    public LabelAp createRemarkLabelAp(ExamItemBo examItemBo) {
        Style style = createMarginTopStyle("8px");
        String examItemId = examItemBo.getExamItemId();
        String itemRemark = examItemBo.getItemRemark();

        LabelAp labelAp = new LabelAp();
        // The id and key use the same "labelAp-" plus item id form as createLabelAp.
        String labelApId = "labelAp-" + examItemId;
        labelAp.setId(labelApId);
        labelAp.setKey(labelApId);
        // The remark is passed as an argument, not as the pattern, so braces in it are shown as
        // typed; a null remark is rendered as the text "null".
        labelAp.setName(new LocaleString(MessageFormat.format("{0}", itemRemark)));
        labelAp.setStyle(style);
        labelAp.setForeColor("#666666");
        return labelAp;
    }

    public FlexPanelAp createFlexPanelAp(String key) {
        // Creates a panel that stacks children vertically from the top, stretches them to full
        // width and does not wrap.
        FlexPanelAp containerAp = new FlexPanelAp();
        containerAp.setKey(key);
        containerAp.setDirection("column");
        containerAp.setJustifyContent("flex-start");
        containerAp.setAlignItems("stretch");
        containerAp.setWrap(false);
        return containerAp;
    }

    /**
     * 根据配合考察记录设置考察意见字段
     *
     * @param model
     */
    public void setBrewBillRelatedField(IDataModel model) {
        // Copies the brewing comment from the first row of the linked brewing bill whose person
        // matches this bill's person; with no linked bill or no matching row the field is left
        // unchanged.
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject brewBill = dataEntity.getDynamicObject("brewingbill");
        if (brewBill == null) {
            return;
        }
        DynamicObjectCollection entryEntity = brewBill.getDynamicObjectCollection("entryentity");
        long personId = dataEntity.getLong("person.id");
        for (DynamicObject entryRow : entryEntity) {
            long entryRowPersonId = entryRow.getLong("person.id");
            if (personId != entryRowPersonId) {
                continue;
            }
            String brewComment = entryRow.getString("brewcomment");
            model.setValue("brewcomment", brewComment);
            break;
        }
    }

    /**
     * 展示岗位匹配页面
     *
     * @param brewBillId
     * @param personId
     * @param employeeId
     * @param positionType
     * @param id
     * @param targetKey
     * @param view
     */
    public void showPositionMatchPage(Long brewBillId, Long personId, Long employeeId, String positionType, long id, String targetKey, IFormView view) {
        // Nothing is shown without a brewing bill id; null personId or employeeId become the text
        // "null" through String.valueOf, while id is passed as a number.
        if (brewBillId == null) {
            return;
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("brewbillid", String.valueOf(brewBillId));
        customParams.put("employeeid", String.valueOf(employeeId));
        customParams.put("personid", String.valueOf(personId));
        customParams.put("positiontype", positionType);
        customParams.put("candcardposition", id);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cadm_positionmatch");
        formShowParameter.getOpenStyle().setTargetKey(targetKey);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setCustomParams(customParams);
        formShowParameter.setStatus(OperationStatus.VIEW);
        view.showForm(formShowParameter);
    }


    /*
    设置终止原因参数
     */
    public String setTerminationReasonParam(AbstractFormPlugin plugin, List<Long> personIds) {
        // The external check returns a value per person id; the reason is set only when the map is
        // non-null and holds no true value. For example {1: false, 2: false} sets the reason, {1:
        // false, 2: true} returns an empty string, and an empty map also sets it.
        Map<Long, Boolean> checkMap = ExternalService.checkEmployeeStatusByPersonIds(personIds);
        if (checkMap != null && !checkMap.containsValue(true)) {
            LocaleString terminationReason = ResManager.getLocaleString("员工已离职，终止流程", "NominateApplicationService_2", "tdc-cadm-business");
            String reason = String.valueOf(terminationReason);
            // The reason is stored on the plugin's own show parameter as well as returned, so both
            // the parameter and the caller get the same text.
            plugin.getView().getFormShowParameter().setCustomParam("customReason", reason);
            return reason;
        }
        return "";
    }

    /**
     * 办理人、组织负责人
     * 设置列表办理人显示，同一用户只处理一次
     * 名字显示格式：姓名 工号
     */
    public static class CadmListShowHandler extends ListDataProvider {

        private final AbstractFormPlugin plugin;
        private final String fieldName;

        public CadmListShowHandler(AbstractFormPlugin plugin, String fieldName) {
            this.plugin = plugin;
            this.fieldName = fieldName;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection pageData = super.getData(start, limit);
            // An empty page is returned at once, since its first row is needed to check the field.
            if (pageData.isEmpty()) {
                return pageData;
            }
            // 已处理好的用户
            Set<DynamicObject> handledUserSet = new HashSet<>(16);
            // 用户字段不存在
            if (!pageData.get(0).getDataEntityType().getProperties().containsKey(fieldName)) {
                return pageData;
            }
            pageData.forEach(row -> {
                DynamicObjectCollection coopHandler = row.getDynamicObjectCollection(fieldName);
                coopHandler.forEach(handler -> {
                    // 人员基础资料
                    DynamicObject user = handler.getDynamicObject("fbasedataid");
                    // The same user object can appear under several rows; the set stops its number
                    // being appended again, which would otherwise give text such as "A 001 001".
                    if (handledUserSet.contains(user)) {
                        return;
                    }
                    String userName = user.getString("name");
                    String userNumber = user.getString("number");
                    user.set("name", userName + " " + userNumber);
                    handledUserSet.add(user);
                });
            });
            return pageData;
        }
    }

}
