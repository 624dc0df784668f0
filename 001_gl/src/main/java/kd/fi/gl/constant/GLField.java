/*
 * Base set of field-key strings shared by the constant classes that extend it. It adds helpers
 * that build the two forms of id reference, "field_id" and "field.id", and dotted paths. The
 * precomputed *_ID constants hold the same strings that id() would build for the common fields.
 */
package kd.fi.gl.constant;

public class GLField {

	public static final String ID = "id";

	public static final String NUMBER = "number";

	public static final String NAME = "name";

	/** 核算组织 */
	public static final String ORG = "org";

	public static final String BOOKTYPE = "booktype";

	public static final String BOOK = "book";

	public static final String PERIOD = "period";

	public static final String PERIODTYPE = "periodtype";

	public static final String CURRENCY = "currency";

	public static final String ACCTTABLE = "accounttable";

	public static final String ACCT = "account";

	public static final String ASSGRP = "assgrp";

	public static final String BASE_CURRENCY = "basecurrency";

	public static final String UNIT = "measureunit";

	public static final String COMMA = ",";

	public static final String POINT = ".";

	public static final String BLANK_SPACE = " ";

	/**
	 * Underscore form: id_("useorg") returns "useorg_id", the shape of CashFlowItem.USEORG_ID.
	 */
	public static String id_(String fieldName) {
		return fieldName + "_id";
	}

	/**
	 * Dotted form: id("org") returns "org.id", equal to ORG_ID below.
	 */
	public static String id(String fieldName) {
		return fieldName + POINT + ID;
	}

	public static final String ORG_ID = "org.id";

	public static final String BOOKTYPE_ID = "booktype.id";

	public static final String BOOK_ID = "book.id";

	public static final String PERIOD_ID = "period.id";

	public static final String CURRENCY_ID = "currency.id";

	public static final String ACCTTABLE_ID = "accounttable.id";

	public static final String ACCT_ID = "account.id";

	public static final String ASSGRP_ID = "assgrp.id";

	public static final String BASECURRENCY_ID = "basecurrency.id";

	public static final String UNIT_ID = "measureunit.id";

	/** 多选基础资料字段 */
	public static final String MUL_BASEDATA_FIELD = "multiplechoiceorg";

	public static final String PERIOD_QUARTER = "periodquarter";

	public static final String PERIOD_YEAR = "periodyear";

	public static final String FBASEDATA_ID = "fbasedataid_id";

	/**
	 * 将多个字段拼接成filed1.field2格式
	 * @param fields 多个字段
	 * @return 拼接后的结果
	 */
	public static String join(String... fields) {
		// Example: join("assgrp", "id") returns "assgrp.id", the value of ASSGRP_ID. Calling it
		// with no arguments returns "".
		StringBuilder builder = new StringBuilder();
		for (String f : fields) {
			// Tests the builder's length, not the loop position, so leading empty strings add no
			// point: join("", "b") gives "b", while join("a", "") gives "a.". A null element
			// appends "null".
			if (builder.length() > 0) {
				builder.append(GLField.POINT);
			}
			builder.append(f);
		}
		return builder.toString();
	}

}
