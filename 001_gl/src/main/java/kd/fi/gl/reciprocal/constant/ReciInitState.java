/*
 * Column names for the state that records how far each organization, book type, account table and
 * account has come through reciprocal initialization.
 */
package kd.fi.gl.reciprocal.constant;

/**
 * @description: 互证初始化的常量
 */
public class ReciInitState {
    // 互证下账簿初始化状态的字段
    public static final String ID = "id";
    public static final String ORG = "org";
    public static final String BOOKTYPE = "booktype";
    public static final String ACCOUNTTABLE = "accounttable";
    public static final String ACCOUNT = "account";
    public static final String ENDINITPERIOD = "endinitperiod";
    public static final String ISENDINIT = "isendinit";

}
