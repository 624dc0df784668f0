/*
 * Names the entity key and field keys of cash-flow item records, including the assist entry's
 * sub-fields and the values of the type field. The shared keys are inherited from GLField.
 */
package kd.fi.gl.constant;

public class CashFlowItem extends GLField {
    public static final String MASTERID = "masterid";
    /**
     * Same string as EntityName.CASHFLOWITEM.
     */
    public static final String ENTITY = "gl_cashflowitem";
    public static final String CREATEORG = "createorg";
    /**
     * Follows the GLField.id_ form: id_("createorg") yields "createorg_id", matching this value.
     */
    public static final String CREATEORG_ID = "createorg_id";
    public static final String USEORG = "useorg";
    public static final String USEORG_ID = "useorg_id";
    public static final String PARENT = "parent";
    public static final String PARENT_ID = "parent_id";
    /**
     * The value is "ctrlstrategy", spelled differently from the constant name; lookups use the
     * value.
     */
    public static final String CTLSTRATEGY = "ctrlstrategy";
    public static final String LEVEL = "level";
    public static final String ENABLE = "enable";
    public static final String ISLEAF = "isleaf";
    public static final String ISPREFIT = "isprefit";
    public static final String NOTICE = "notice";
    public static final String ISASSIST = "isassist";
    public static final String ASSISTENTRY = "assistentry";
    /**
     * isrequire, isdetail and asstypeid name fields of the ASSISTENTRY rows, not of the item
     * itself.
     */
    public static final String ENTRY_ISREQUIRE = "isrequire";
    public static final String ENTRY_ISDETAIL = "isdetail";
    public static final String ENTRY_ITEM = "asstypeid";
    public static final String DIRECTION = "direction";
    public static final String DEALACTIVITY = "isdealactivity";
    public static final String TYPE = "type";
    /**
     * TYPE_MAIN and TYPE_SUPP are values stored in the TYPE field, "1" and "3". No constant here
     * covers any other code.
     */
    public static final String TYPE_MAIN = "1";
    public static final String TYPE_SUPP = "3";
    public static final String EXCHANGERATE = "isexchangerate";
    public static final String SCHEDULEITEM = "isscheduleitem";

    public static final String LONGNUMBER = "longnumber";

    /**
     * A plain int, unlike the string keys around it.
     */
    public static final int MAXITEM = 8;

    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";
}
