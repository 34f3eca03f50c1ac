/*
 * Maps one reconciliation record per bill date and saas app; the id joins the date and saas id
 * with #, so finishing the same day twice updates one record, as the service test checks.
 */
package com.brivitra.unifiedpay.dao.model;

import lombok.Data;

import java.util.Date;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * saas对账记录，id为 {账单日期}#{saasId}
 */
@Data
@Document("order_bill")
public class OrderBill {

    @Id
    private String id;
    @Field("saas_id")
    private Long saasId;
    @Field("bill_date")
    private String billDate;
    @Field("total_mch")
    private Integer totalMch;
    /**
     * 账单状态（0.账单生产中；1.账单生产完成，成功；2.部分账单生产完成，失败）
     */
    @Field("bill_state")
    private Integer billState;
    @Field("bill_url")
    private String billUrl;
    /**
     * Merchant numbers whose bills failed, such as M1003 in a partial bill; empty after a full
     * success.
     */
    @Field("error_mchnos")
    private List<String> errorMchnos;
    private Long position;
    @Field("create_time")
    private Date createTime;
    @Field("update_time")
    private Date updateTime;
}
