/*
 * Pairs a merchant with its saas id, plus a state defaulting to 0.
 */
package com.brivitra.scheduler.task;

import com.brivitra.unifiedpay.dao.model.Merchant;
import lombok.Data;

@Data
public class MerchantTask {
    private Long saasId;
    //商户信息
    private Merchant merchant;
    //状态
    private int state=0;
}
