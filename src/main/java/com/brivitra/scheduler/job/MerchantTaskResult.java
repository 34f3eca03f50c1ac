/*
 * Holds one merchant's bill-generation outcome; Lombok generates the accessors, and state starts
 * at Constants.BILL_START.
 */
package com.brivitra.scheduler.job;

import lombok.Data;

@Data
public class MerchantTaskResult {

    private Long saasId;

    /**
     * 商户号
     */
    private String mchNo;

    /**
     * 账单状态（0.账单生产中；1.账单生产完成，成功；2.部分账单生产完成，失败）
     */
    private int state = 0;

}
