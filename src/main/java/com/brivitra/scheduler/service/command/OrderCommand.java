/*
 * Input to OrderService.syncOrder naming the saas app, merchant and bill date to sync.
 */
package com.brivitra.scheduler.service.command;

import com.brivitra.unifiedpay.dao.model.Merchant;
import lombok.Data;

@Data
public class OrderCommand {

    /**
     * saas应用id
     */
    private Long saasId;

    /**
     * 商户对象
     */
    private Merchant merchant;

    /**
     * 对账日期
     */
    private String billDate;

}
