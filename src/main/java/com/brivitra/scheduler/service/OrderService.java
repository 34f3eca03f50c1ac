package com.brivitra.scheduler.service;

import com.brivitra.scheduler.service.command.FinishBillCommand;
import com.brivitra.scheduler.service.command.OrderCommand;
import com.brivitra.scheduler.service.dto.BillOrderDTO;

/**
 * Syncs a merchant's orders for one bill date and records the bill outcome of a saas app.
 */
public interface OrderService {

    /**
     * 同步订单
     */
    BillOrderDTO syncOrder(OrderCommand command);

    /**
     * 完成订单账单操作
     */
    void finishOrderBill(FinishBillCommand command);
}
