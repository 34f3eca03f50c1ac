/*
 * Carries a saas id's bill date and the merchant numbers with failed orders.
 */
package com.brivitra.scheduler.task;

import java.util.List;

import lombok.Data;

@Data
public class SaasTask {
    private Long saasId;
    //异常订单商户号
    private List<String> errorMchnos;
    private String billDate;


}
