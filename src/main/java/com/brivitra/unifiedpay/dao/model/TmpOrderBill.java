/*
 * Stages bill rows in Mongo as CSV text, one per document, tagged with merchant number and saas id
 * so the rows of one saas can be gathered after the map tasks.
 */
package com.brivitra.unifiedpay.dao.model;

import lombok.Data;

import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * 商户账单行的临时记录，reduce阶段写入saas账单文件
 */
@Data
@Document("tmp_order_bill")
public class TmpOrderBill {

    @Id
    private String id;
    private String mchno;
    @Field("saas_id")
    private Long saasId;
    /**
     * csv行
     */
    private String data;
    @Field("create_time")
    private Date createTime;
}
