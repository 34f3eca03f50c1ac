/*
 * Parameter object passed to OrderService.finishOrderBill to record one saas app's bill result for
 * a date.
 */
package com.brivitra.scheduler.service.command;

import lombok.Data;

import java.util.List;

@Data
public class FinishBillCommand {

    /**
     * saas应用id
     */
    private Long saasId;

    /**
     * 对接错误商户
     */
    private List<String> errorMchnos;

    /**
     * 对接结果状态
     */
    private Integer billState;

    /**
     * 对接结果日期
     */
    private String billDate;

    /**
     * 对接结果路径
     */
    private String billUrl;

    /**
     * 对接结果大小
     */
    private Long position;
}
