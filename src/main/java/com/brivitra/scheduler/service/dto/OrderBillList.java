/*
 * One order line of a BillOrderDTO, covering payer, trade state, amounts, identifiers, payment
 * time and type, refunds, coupons and discounts.
 */
package com.brivitra.scheduler.service.dto;

import lombok.Data;

@Data
public class OrderBillList {

    private String openid;
    private String trade_state;
    /**
     * Amounts are Integer wrappers, so an unset value stays null rather than zero.
     */
    private Integer total_amount;
    private Integer refund_amount;
    private String out_trade_no;
    private String trade_id;
    private String pay_time;
    private String pay_type;
    private String attach;
    private Integer refund_number;
    private String note;
    private Integer coupon_fee;
    private Integer coupon_count;
    private String coupon_list;
    private Integer mdiscount_amount;
    private Integer discount_amount;
    private String fund_bill_list;
}
