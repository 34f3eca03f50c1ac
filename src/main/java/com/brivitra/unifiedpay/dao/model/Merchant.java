/*
 * Maps a merchant document keyed by merchant number; saas_ids lets one merchant belong to several
 * saas apps.
 */
package com.brivitra.unifiedpay.dao.model;

import lombok.Data;

import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

/**
 * 商户
 */
@Data
@Document("merchant")
public class Merchant {

    /**
     * 商户号
     */
    @Id
    private String id;
    private String appid;
    /**
     * Key for signing requests to this merchant and checking its answers.
     */
    private String appsecret;
    /**
     * 商户对账接口域名
     */
    private String domain;
    /**
     * 所属saas应用
     */
    @Field("saas_ids")
    private List<Long> saasIds;
}
