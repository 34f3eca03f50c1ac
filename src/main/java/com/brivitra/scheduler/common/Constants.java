/*
 * Holds shared constants for bill IDs, response codes, CSV bill export and bill-generation states.
 */
package com.brivitra.scheduler.common;

public class Constants {

    /**
     * ORDER_BILL_ID_FORMAT 账单日期#saasId
     * {0}:账单日期
     * {1}:saasId
     */
    public final static String ORDER_BILL_ID_FORMAT = "%s#%s";

    /**
     * SUCCESS_CODE 成功返回码
     */
    public final static String SUCCESS_CODE = "0";

    /**
     * SPLIT_SEPARATOR 分隔符
     */
    public final static String SPLIT_SEPARATOR = "#";

    /**
     * CSV_COLUMN_SEPARATOR csv使用列分隔符
     */
    public static final String CSV_COLUMN_SEPARATOR = ",";

    /**
     * CSV_ROW_SEPARATOR csv使用行分隔符（跟系统有关）
     */
    public static final String CSV_ROW_SEPARATOR = System.lineSeparator();

    /**
     * BILL_ORDER_HEAD 账单csv表头
     */
    public static final String BILL_ORDER_HEAD = "商户号,交易状态,支付金额,退款金额,商户外部订单号,系统订单号,支付时间,支付方式,退款笔数,代金券金额,代金券使用数量,商家优惠金额,平台优惠金额";

    /**
     * BILL_START 账单生产中
     */
    public final static Integer BILL_START = 0;

    /**
     * BILL_SUCCESS 账单生产完成，成功
     */
    public final static Integer BILL_SUCCESS = 1;

    /**
     * BILL_PART_SUCCESS 部分账单生产完成，失败
     */
    public final static Integer BILL_PART_SUCCESS = 2;


}
