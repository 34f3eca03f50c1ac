/*
 * Runs the whole bill job once on the stub servers and reads back what it stored: each saas app's
 * record under yesterday#saasId, with its state, failed merchants and uploaded CSV, and whether
 * pay orders were updated.
 */
package com.brivitra.scheduler.job;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.schedulerx.common.domain.InstanceStatus;
import com.brivitra.scheduler.common.Constants;
import com.brivitra.scheduler.stub.LocalRun;
import com.brivitra.scheduler.stub.SchedulerxStub;
import com.brivitra.unifiedpay.dao.model.OrderBill;
import com.brivitra.unifiedpay.dao.model.PayOrder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Runs SaasBillJob through the SchedulerX stand-in on stubs/data.json: saas 1 and 2 share merchant
 * M1001, M1003 (saas 2) fails at its API, saas 3 has no merchants, saas 4 is already recorded as
 * successful here.
 */
@SpringBootTest(properties = "spring.autoconfigure.exclude=com.alibaba.schedulerx.SchedulerxAutoConfigure")
class SaasBillJobTest {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private MongoTemplate mongoTemplate;

    private static String download(String url) throws IOException {
        // Fetches a bill URL over plain HTTP; the OSS stub server serves it.
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void reconcilesYesterdaysBillOfEverySaasApp() throws Exception {
        // Reloading drops the database first, so records left by earlier tests in this JVM are
        // gone.
        LocalRun.startStandIns("stubs/data.json");
        // Same form as DateUtil.getYesterday, so the ids built here match the ones the job writes.
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        OrderBill done = new OrderBill();
        done.setId(yesterday + "#4");
        done.setBillState(Constants.BILL_SUCCESS);
        done.setBillUrl("http://oss/done.csv");
        mongoTemplate.save(done);

        // The run reports SUCCESS although a merchant of saas 2 fails; that failure shows only in
        // saas 2's record.
        assertThat(SchedulerxStub.runSaasBillJob(context).getStatus()).isEqualTo(InstanceStatus.SUCCESS);

        OrderBill one = mongoTemplate.findById(yesterday + "#1", OrderBill.class);
        assertThat(one.getBillState()).isEqualTo(Constants.BILL_SUCCESS);
        // split drops the empty text after the last separator, so three lines are expected,
        // compared without order.
        assertThat(download(one.getBillUrl()).split(Constants.CSV_ROW_SEPARATOR)).containsExactlyInAnyOrder(
                Constants.BILL_ORDER_HEAD,
                "M1001,SUCCESS,1000,,T1001,CJ1001,,WXPAY,,100,1,,,",
                "M1002,REFUND,300,300,T1002,CJ1002,,WXPAY,1,,,,,");
        OrderBill two = mongoTemplate.findById(yesterday + "#2", OrderBill.class);
        assertThat(two.getBillState()).isEqualTo(Constants.BILL_PART_SUCCESS);
        assertThat(two.getErrorMchnos()).containsExactly("M1003");
        // Saas 2's file must match exactly: head, separator, its one row from the shared M1001,
        // and a final separator.
        assertThat(download(two.getBillUrl())).isEqualTo(Constants.BILL_ORDER_HEAD + Constants.CSV_ROW_SEPARATOR
                + "M1001,SUCCESS,500,,T2001,CJ2001,,ALIPAY,,,,,," + Constants.CSV_ROW_SEPARATOR);
        // Saas 3 has no merchants and still counts as a success.
        assertThat(mongoTemplate.findById(yesterday + "#3", OrderBill.class).getBillState()).isEqualTo(Constants.BILL_SUCCESS);
        // Each upload gets a fresh UUID name, so the unchanged URL shows saas 4's bill was not
        // rebuilt.
        assertThat(mongoTemplate.findById(yesterday + "#4", OrderBill.class).getBillUrl()).isEqualTo("http://oss/done.csv");

        // P1 takes SUCCESS and CJ1001 from M1001's bill row.
        PayOrder checked = mongoTemplate.findById("P1", PayOrder.class);
        assertThat(checked.getCheckState()).isEqualTo(1);
        assertThat(checked.getTradeState()).isEqualTo("SUCCESS");
        assertThat(checked.getCjTradeNo()).isEqualTo("CJ1001");
        // P2 keeps a null cj number after the run, so the job wrote none to it.
        PayOrder alreadyChecked = mongoTemplate.findById("P2", PayOrder.class);
        assertThat(alreadyChecked.getTradeState()).isEqualTo("SUCCESS");
        assertThat(alreadyChecked.getCjTradeNo()).isNull();
    }
}
