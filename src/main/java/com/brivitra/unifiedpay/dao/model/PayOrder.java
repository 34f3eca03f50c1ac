/*
 * Maps a unified pay order that reconciliation matches against merchant bill rows, filling trade
 * state and cj trade number when it marks the order checked.
 */
package com.brivitra.unifiedpay.dao.model;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * 统一订单
 */
@Data
@Document("pay_order")
public class PayOrder {

    @Id
    private String id;
    @Field("saas_id")
    private Long saasId;
    @Field("out_trade_no")
    private String outTradeNo;
    /**
     * 对账状态（0.未对账；1.已对账）
     */
    @Field("check_state")
    private int checkState;
    @Field("trade_state")
    private String tradeState;
    @Field("refund_amount")
    private Integer refundAmount;
    @Field("cj_trade_no")
    private String cjTradeNo;
    @Field("pay_time")
    private String payTime;
    @Field("pay_type")
    private String payType;
}
