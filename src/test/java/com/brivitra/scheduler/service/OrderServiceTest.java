/*
 * Checks OrderService on the stub servers: syncOrder for merchant M1001 of saas 1 with the right
 * secret, a wrong one and an address where nothing listens, and finishOrderBill called twice for
 * one saas and date.
 */
package com.brivitra.scheduler.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.brivitra.scheduler.common.DateUtil;
import com.brivitra.scheduler.service.command.FinishBillCommand;
import com.brivitra.scheduler.service.command.OrderCommand;
import com.brivitra.scheduler.service.dto.BillOrderDTO;
import com.brivitra.scheduler.service.dto.OrderBillList;
import com.brivitra.scheduler.stub.LocalRun;
import com.brivitra.unifiedpay.dao.model.Merchant;
import com.brivitra.unifiedpay.dao.model.OrderBill;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

@SpringBootTest(properties = "spring.autoconfigure.exclude=com.alibaba.schedulerx.SchedulerxAutoConfigure")
class OrderServiceTest {

    @Autowired
    private OrderService orderService;
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Loaded once per class, so tests here share one Mongo state.
     */
    @BeforeAll
    static void startStandIns() throws IOException {
        LocalRun.startStandIns("stubs/data.json");
    }

    /**
     * Matches the API stub's M1001 except for the secret and domain passed in; yesterday is asked
     * for because the stub dates orders by days before today.
     */
    private BillOrderDTO syncOrder(String appsecret, String domain) {
        Merchant merchant = new Merchant();
        merchant.setId("M1001");
        merchant.setAppid("app1001");
        merchant.setAppsecret(appsecret);
        merchant.setDomain(domain);
        OrderCommand command = new OrderCommand();
        command.setSaasId(1L);
        command.setMerchant(merchant);
        command.setBillDate(DateUtil.getYesterday());
        return orderService.syncOrder(command);
    }

    @Test
    void syncOrderReturnsTheBillDatesOrdersOfAVerifiedAnswer() {
        BillOrderDTO answer = syncOrder("secret1001", "http://127.0.0.1:8091");

        assertThat(answer.getCode()).isEqualTo("0");
        // The answer holds the 2# order too; the split by the prefix before # comes later, as the
        // job test's separate saas 1 and saas 2 files show.
        assertThat(answer.getOrder_lists()).extracting(OrderBillList::getOut_trade_no).containsExactly("1#T1001", "2#T2001");
    }

    @Test
    void syncOrderGivesCode100ForABadSignOrAnUnreachableDomain() {
        // the answer is signed with the API's appsecret, which is not the one this merchant holds
        assertThat(syncOrder("changed-secret", "http://127.0.0.1:8091").getCode()).isEqualTo("100");
        // Nothing listens on port 1, so the request fails and syncOrder reports it as code 100,
        // the same as a bad sign, instead of throwing.
        assertThat(syncOrder("secret1001", "http://127.0.0.1:1").getCode()).isEqualTo("100");
    }

    @Test
    void finishOrderBillKeepsOneRecordADayWithTheLaterValues() {
        FinishBillCommand command = new FinishBillCommand();
        command.setSaasId(99L);
        command.setBillDate("20190617");
        command.setBillState(2);
        command.setErrorMchnos(List.of("M1"));
        command.setBillUrl("http://oss/first.csv");
        command.setPosition(10L);
        orderService.finishOrderBill(command);
        // The same command is saved again with new values, and each field, the now empty error
        // list included, must take the later value.
        command.setBillState(1);
        command.setErrorMchnos(List.of());
        command.setBillUrl("http://oss/second.csv");
        command.setPosition(20L);
        orderService.finishOrderBill(command);

        // The regex matches every id that starts with the date, so a second record under another
        // id would fail singleElement.
        List<OrderBill> bills = mongoTemplate.find(Query.query(Criteria.where("_id").regex("^20190617#")), OrderBill.class);
        assertThat(bills).singleElement().satisfies(bill -> {
            assertThat(bill.getId()).isEqualTo("20190617#99");
            assertThat(bill.getBillState()).isEqualTo(1);
            assertThat(bill.getErrorMchnos()).isEmpty();
            assertThat(bill.getBillUrl()).isEqualTo("http://oss/second.csv");
            assertThat(bill.getPosition()).isEqualTo(20L);
        });
    }
}
