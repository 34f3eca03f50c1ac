/*
 * Maps a saas app document by numeric id alone; other stored fields stay unread.
 */
package com.brivitra.unifiedpay.dao.model;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * saas应用
 */
@Data
@Document("saas_app")
public class SaasApp {

    @Id
    private Long id;
}
