/*
 * Result of OrderService.syncOrder, holding a status code, error message and order lines.
 */
package com.brivitra.scheduler.service.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;

import java.util.List;

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BillOrderDTO {

    private String code;
    private String err_msg;
    /**
     * Empty defaults keep open_sign and open_appid in NON_NULL JSON output.
     */
    private String open_sign = "";
    private String open_appid = "";
    private List<OrderBillList> order_lists;
}
