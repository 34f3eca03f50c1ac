/*
 * Fetches a merchant's bill orders for one date from the merchant's own service and records the
 * outcome of bill generation in MongoDB. syncOrder builds a parameter map, signs it with the
 * merchant secret, posts it to the merchant domain and checks the signature on the reply.
 * finishOrderBill upserts a bill record keyed by date and saas id. The two methods share only the
 * injected template.
 */
package com.brivitra.scheduler.service.impl;

import com.alibaba.fastjson.JSON;
import com.brivitra.scheduler.common.Constants;
import com.brivitra.scheduler.common.HttpClientUtil;
import com.brivitra.scheduler.common.SignatureUtil;
import com.brivitra.scheduler.service.OrderService;
import com.brivitra.scheduler.service.command.FinishBillCommand;
import com.brivitra.scheduler.service.command.OrderCommand;
import com.brivitra.scheduler.service.dto.BillOrderDTO;
import com.brivitra.unifiedpay.dao.model.Merchant;
import com.brivitra.unifiedpay.dao.model.OrderBill;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class OrderServiceImpl implements OrderService {
    private static final Logger log = LoggerFactory.getLogger(OrderServiceImpl.class);

    @Autowired
    private MongoTemplate mongoTemplate;
    @Override
    public BillOrderDTO syncOrder(OrderCommand command) {
        Merchant merchant = command.getMerchant();
        Map<String,Object> map = new HashMap<>();
        map.put("appid",merchant.getAppid());
        // A fresh random 32-digit nonce makes each signed request distinct even when every other
        // parameter repeats.
        map.put("nonce_str", RandomStringUtils.randomNumeric(32));
        map.put("version","V1.0");
        // 日期
        map.put("time",command.getBillDate());
        String appsecret = merchant.getAppsecret();
        // The signature is computed before "sign" is put into the map, so it covers only the other
        // parameters; putting it in earlier would change the signed content.
        String sign = SignatureUtil.sign(map,appsecret);
        map.put("sign",sign);
        String url=String.format("%s/haipay/bill-order",merchant.getDomain());
        HttpClientUtil.RequestResult requestResult = HttpClientUtil.post(url,null,map);
        BillOrderDTO billOrderDTO=new BillOrderDTO();
        // When the request fails or the reply signature does not match, the caller still gets a
        // DTO, with code "100" and a generic error message. Callers must check the code rather
        // than test for null.
        if(requestResult.result){
            billOrderDTO=JSON.parseObject(requestResult.content, BillOrderDTO.class);
            // The reply is checked against the open_sign value it carries itself, using the
            // merchant's secret and appid.
            boolean signResult=SignatureUtil.verifyResponseSign(billOrderDTO,appsecret,billOrderDTO.getOpen_sign(),merchant.getAppid());
            if(!signResult){
                billOrderDTO.setCode("100");
                billOrderDTO.setErr_msg("系统错误");
            }
        }else{
            billOrderDTO.setCode("100");
            billOrderDTO.setErr_msg("系统错误");
        }
        return billOrderDTO;
    }

    @Override
    public void finishOrderBill(FinishBillCommand command) {
        // The id is built from the bill date and then the saas id, so there is one record per date
        // and saas. A repeated call overwrites the same record.
        String id=String.format(Constants.ORDER_BILL_ID_FORMAT,command.getBillDate(),command.getSaasId());
        Update update=new Update();
        update.set("bill_url",command.getBillUrl());
        update.set("error_mchnos",command.getErrorMchnos());
        update.set("bill_state",command.getBillState());
        update.set("position",command.getPosition());
        update.set("update_time",new Date());
        // Upsert creates the record when no document has this id. Otherwise it changes only the
        // fields set above.
        mongoTemplate.upsert(Query.query(Criteria.where("_id").is(id)),update,OrderBill.class);
    }
}
