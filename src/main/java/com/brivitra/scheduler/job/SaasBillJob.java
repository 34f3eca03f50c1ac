/*
 * Runs a daily reconciliation of yesterday's orders as a SchedulerX map-reduce job. The root task
 * clears the temporary bill collection and fans out one SaasTask per SaaS app. Each SaasTask
 * records an OrderBill and fans out one MerchantTask per merchant, or marks the bill done at once
 * when the app has none. Each MerchantTask syncs the merchant's orders, updates matching PayOrder
 * records, stores its CSV rows in TmpOrderBill and returns a JSON MerchantTaskResult. reduce
 * groups those results by SaaS id and, on a shared thread pool, writes each app's stored rows into
 * one OSS CSV file before finishing its bill record through OrderService.
 */
package com.brivitra.scheduler.job;

import com.alibaba.fastjson.JSON;
import com.alibaba.schedulerx.worker.domain.JobContext;
import com.alibaba.schedulerx.worker.processor.MapReduceJobProcessor;
import com.alibaba.schedulerx.worker.processor.ProcessResult;
import com.aliyun.oss.OSS;
import com.brivitra.scheduler.common.Constants;
import com.brivitra.scheduler.common.DateUtil;
import com.brivitra.scheduler.common.UnipayUtil;
import com.brivitra.scheduler.service.OrderService;
import com.brivitra.scheduler.service.UploadFileService;
import com.brivitra.scheduler.service.command.FinishBillCommand;
import com.brivitra.scheduler.service.command.OrderCommand;
import com.brivitra.scheduler.service.dto.BillOrderDTO;
import com.brivitra.scheduler.service.dto.OrderBillList;
import com.brivitra.scheduler.task.MerchantTask;
import com.brivitra.scheduler.task.SaasTask;
import com.brivitra.unifiedpay.dao.model.Merchant;
import com.brivitra.unifiedpay.dao.model.OrderBill;
import com.brivitra.unifiedpay.dao.model.PayOrder;
import com.brivitra.unifiedpay.dao.model.SaasApp;
import com.brivitra.unifiedpay.dao.model.TmpOrderBill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * saas对账任务
 *
 */
@Component
public class SaasBillJob extends MapReduceJobProcessor {

    private static final Logger log = LoggerFactory.getLogger(SaasBillJob.class);

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private OrderService orderService;

    @Autowired
    private UploadFileService uploadFileService;

    /**
     * reduce阶段并行处理各saas汇总的线程池
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(2, 8, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(2048), new ThreadPoolExecutor.CallerRunsPolicy());

    @Override
    public ProcessResult process(JobContext context) throws Exception {
        // The task name picks the stage: the root task, "SaasTask" or "MerchantTask". The names
        // passed to map below must match these checks.
        String taskName = context.getTaskName();
        // 对账日期
        String billDate = DateUtil.getYesterday();
        Object task = context.getTask();
        // map
        if (isRootTask(context)) {
            log.info("{} 开始对账任务：{}", billDate, taskName);
            // Dropping the temporary rows at the start of a run means getTmpIds in reduce only
            // finds rows written by this run's merchant tasks.
            boolean isExistCol = mongoTemplate.collectionExists(TmpOrderBill.class);
            if (isExistCol) {
                mongoTemplate.dropCollection(TmpOrderBill.class);
            }
            List<Long> saasList = getSaasList();
            return map(saasList, "SaasTask");
        }
        // 二级map
        if (taskName.equals("SaasTask")) {
            Long saasId = (Long) task;
            log.info("开始处理子任务{} ", saasId);
            // The record id combines the bill date and the SaaS id, so a rerun on the same day
            // finds the same record. A SaaS app already at BILL_SUCCESS is skipped and creates no
            // merchant tasks.
            String id = String.format(Constants.ORDER_BILL_ID_FORMAT, billDate, saasId);
            OrderBill oldOrderBill = mongoTemplate.findById(id, OrderBill.class);
            if (null != oldOrderBill && Constants.BILL_SUCCESS.equals(oldOrderBill.getBillState())) {
                // 对账状态完成
                return new ProcessResult(true);
            }

            List<MerchantTask> merchantTaskList = getMerchantTaskList(saasId);
            Integer totalMch = merchantTaskList.size();
            OrderBill orderBill = new OrderBill();
            orderBill.setId(id);
            orderBill.setSaasId(saasId);
            orderBill.setBillDate(billDate);
            orderBill.setTotalMch(totalMch);
            orderBill.setCreateTime(new Date());

            // With no merchants there is nothing to reduce for this app, so the bill is saved as
            // successful here. The app then never appears among reduce's results.
            if (totalMch > 0) {
                // 保存对账记录
                mongoTemplate.save(orderBill);
                return map(merchantTaskList, "MerchantTask");
            } else {
                orderBill.setBillState(Constants.BILL_SUCCESS);
                mongoTemplate.save(orderBill);
                return new ProcessResult(true);
            }
        }
        // 三级map
        if (taskName.equals("MerchantTask")) {
            // The payload is the MerchantTask built by getMerchantTaskList, which carries both the
            // SaaS id and the merchant.
            MerchantTask merchantTask = (MerchantTask) task;
            Merchant merchant = merchantTask.getMerchant();
            log.info("开始处理商户 {} ", merchant.getId());
            MerchantTaskResult merchantTaskResult = new MerchantTaskResult();
            merchantTaskResult.setSaasId(merchantTask.getSaasId());
            merchantTaskResult.setMchNo(merchant.getId());
            // 开始处理商户订单
            OrderCommand command = new OrderCommand();
            command.setSaasId(merchantTask.getSaasId());
            command.setMerchant(merchant);
            command.setBillDate(billDate);
            Boolean result = processMerchantOrder(command);
            log.info("商户 {} 处理结果：{}", merchant.getId(), result);
            // Only a successful merchant gets BILL_SUCCESS. On failure the state keeps
            // MerchantTaskResult's default, and reduce compares it against BILL_START to list the
            // merchant as failed.
            if (result) {
                merchantTaskResult.setState(Constants.BILL_SUCCESS);
            }
            // This JSON string is the only data reduce receives from the merchant stage; reduce
            // reads it back with JSON.parseObject.
            String taskResult = JSON.toJSONString(merchantTaskResult);
            return new ProcessResult(true, taskResult);
        } else {
            return new ProcessResult(false);
        }
    }


    @Override
    public ProcessResult reduce(JobContext context) throws Exception {
        // Maps each SaaS id to the merchant numbers whose result state equals BILL_START. An app
        // whose merchants all succeeded still gets an empty list, which later yields BILL_SUCCESS.
        Map<Long, List<String>> merchantResult = new HashMap<>();
        for (Map.Entry<Long, String> result : context.getTaskResults().entrySet()) {
            log.info("taskId：{}，result:{}", result.getKey(), result.getValue());
            String value = result.getValue();
            // Results without text are skipped, such as those from SaasTask stages that returned
            // only a success flag.
            if (StringUtils.hasText(value)) {
                MerchantTaskResult merchantTaskResult = JSON.parseObject(value, MerchantTaskResult.class);
                List<String> mchNoList = merchantResult.get(merchantTaskResult.getSaasId());
                if (null == mchNoList) {
                    mchNoList = new ArrayList<>();
                    merchantResult.put(merchantTaskResult.getSaasId(), mchNoList);
                }
                if (merchantTaskResult.getState() == Constants.BILL_START) {
                    mchNoList.add(merchantTaskResult.getMchNo());
                }
            }
        }
        final String billDate = DateUtil.getYesterday();

        List<CompletableFuture> futureList = new ArrayList<>();
        for (Map.Entry<Long, List<String>> entry : merchantResult.entrySet()) {
            Long saasId = entry.getKey();
            List<String> mchnos = entry.getValue();
            SaasTask saasTask = new SaasTask();
            saasTask.setSaasId(saasId);
            saasTask.setErrorMchnos(mchnos);
            saasTask.setBillDate(billDate);
            // Each SaaS app is summarized on the static pool, which has two core threads, up to
            // eight threads and a queue of 2048. Threads beyond the first two start only once the
            // queue is full. When all are busy and the queue is full, CallerRunsPolicy runs the
            // task on the reduce thread itself.
            CompletableFuture future = CompletableFuture.supplyAsync(() -> processSaasTask(saasTask), executor);
            futureList.add(future);
        }
        // Blocks until every app's upload and finish step is done. If any future completed
        // exceptionally, join throws and reduce fails.
        CompletableFuture.allOf(futureList.toArray(new CompletableFuture[futureList.size()])).join();

        log.info("reduce任务 完成");
        return new ProcessResult(true, "SaasBillJob.reduce");
    }

    /**
     * 汇总saas下商户账单并上传OSS，完成对账记录
     */
    private Boolean processSaasTask(SaasTask saasTask) {

        Long saasId = saasTask.getSaasId();
        log.info("{} 开始上传OSS", saasId);
        // Only the ids are fetched here; each TmpOrderBill is then loaded one at a time in the
        // loop, so an app's rows are not all held in memory at once.
        List<String> tmpids = getTmpIds(saasId);
        String key = "saas/" + UnipayUtil.getFileKey(saasId, "csv");
        OSS ossClient = uploadFileService.getOSSClient();
        Long position;
        try {
            // The position from createSaasFile goes to the first writeSaasFile call, and each
            // call's return value goes to the next, so rows are appended in sequence. The final
            // value is passed on in the finish command.
            position = uploadFileService.createSaasFile(ossClient, Constants.BILL_ORDER_HEAD + Constants.CSV_ROW_SEPARATOR, key);
            for (String id : tmpids) {
                TmpOrderBill tmpOrderBill = mongoTemplate.findById(id, TmpOrderBill.class);
                // 上传oss
                position = uploadFileService.writeSaasFile(ossClient, tmpOrderBill.getData(), key, position);
            }
        } finally {
            // The client is closed even when a write throws. Such an exception skips the finish
            // step, so the bill record is not finished.
            uploadFileService.closeOSS(ossClient);
        }
        String billUrl = uploadFileService.getDownloadURL(key);
        // Any failed merchant downgrades the whole app to BILL_PART_SUCCESS, and the failed
        // merchant numbers are sent along in the command.
        Integer state = CollectionUtils.isEmpty(saasTask.getErrorMchnos()) ? Constants.BILL_SUCCESS : Constants.BILL_PART_SUCCESS;
        FinishBillCommand command = new FinishBillCommand();
        command.setSaasId(saasId);
        command.setBillDate(saasTask.getBillDate());
        command.setBillUrl(billUrl);
        command.setBillState(state);
        command.setErrorMchnos(saasTask.getErrorMchnos());
        command.setPosition(position);
        orderService.finishOrderBill(command);
        log.info("{} 上传OSS完成", saasId);
        return Boolean.TRUE;
    }

    /**
     * 生成商户订单，并返回处理结果
     *
     * @return 处理成功返回true
     */
    private Boolean processMerchantOrder(OrderCommand command) {

        // Stays false when the sync code differs from SUCCESS_CODE or when any step throws. Every
        // exception is caught and logged, so a failing merchant does not fail the map task.
        Boolean result = false;
        try {
            // 同步订单信息
            BillOrderDTO billOrderDTO = orderService.syncOrder(command);
            if (Constants.SUCCESS_CODE.equals(billOrderDTO.getCode())) {
                String mchno = command.getMerchant().getId();
                // 生成当前商户全部订单信息
                StringBuilder mchData = new StringBuilder();
                List<OrderBillList> orderBillLists = billOrderDTO.getOrder_lists();
                orderBillLists.stream().forEach(e -> {
                    //更新统一订单表信息
                    String out_trade_no = e.getOut_trade_no();
                    // out_trade_no carries a SaaS id before the first SPLIT_SEPARATOR. For
                    // "12<sep>A001" the prefix is "12" and the merchant-side number is "A001".
                    // Without the separator the after-part is empty, so the order is skipped.
                    String saasid = org.apache.commons.lang3.StringUtils.substringBefore(out_trade_no, Constants.SPLIT_SEPARATOR);
                    String outTradeNo = org.apache.commons.lang3.StringUtils.substringAfter(out_trade_no, Constants.SPLIT_SEPARATOR);
                    if (StringUtils.hasText(saasid) && StringUtils.hasText(outTradeNo)) {
                        // A non-numeric prefix throws NumberFormatException here, and the catch
                        // below ends the whole merchant with false. PayOrders already saved stay
                        // saved, and no TmpOrderBill is inserted.
                        Long saasId = Long.valueOf(saasid);
                        // Orders belonging to another SaaS app are ignored, as are orders with no
                        // matching PayOrder.
                        if (saasId.equals(command.getSaasId())) {
                            PayOrder payOrder = getPayOrderByTradeNo(saasId, outTradeNo);
                            if (Objects.nonNull(payOrder)) {
                                // Only unchecked orders (checkState 0) take the synced values and
                                // move to 1, so a rerun leaves them unchanged. The bill row is
                                // written either way.
                                if (payOrder.getCheckState() == 0) {
                                    payOrder.setTradeState(e.getTrade_state());
                                    payOrder.setRefundAmount(e.getRefund_amount());
                                    payOrder.setCjTradeNo(e.getTrade_id());
                                    payOrder.setPayTime(e.getPay_time());
                                    payOrder.setPayType(e.getPay_type());
                                    payOrder.setCheckState(1);
                                    mongoTemplate.save(payOrder);
                                }
                                String billRow = getBillRow(mchno, outTradeNo, e);
                                mchData.append(billRow).append(Constants.CSV_ROW_SEPARATOR);
                            }
                        }
                    }
                });
                String mchDataStr = mchData.toString();
                // A merchant with no matching orders stores no temporary row but still counts as
                // successful.
                if (StringUtils.hasText(mchDataStr)) {
                    TmpOrderBill tmpOrderBill = new TmpOrderBill();
                    tmpOrderBill.setMchno(mchno);
                    tmpOrderBill.setSaasId(command.getSaasId());
                    tmpOrderBill.setData(mchData.toString());
                    tmpOrderBill.setCreateTime(new Date());
                    mongoTemplate.insert(tmpOrderBill);
                }
                result = true;
            }

        } catch (Exception e) {
            log.info("处理商户订单异常：", e);
        }

        return result;
    }

    /**
     * Builds one CSV row of 13 columns, each followed by CSV_COLUMN_SEPARATOR, so the row ends
     * with a trailing separator. Trade state, order number and trade id are appended as they are,
     * and StringBuilder writes a null as the text "null". The other fields go through removeNull.
     */
    private String getBillRow(String mchno, String outTradeNo, OrderBillList order) {
        StringBuilder sb = new StringBuilder();
        sb.append(mchno).append(Constants.CSV_COLUMN_SEPARATOR)
                .append(order.getTrade_state()).append(Constants.CSV_COLUMN_SEPARATOR)
                .append(removeNull(order.getTotal_amount())).append(Constants.CSV_COLUMN_SEPARATOR)
                .append(removeNull(order.getRefund_amount())).append(Constants.CSV_COLUMN_SEPARATOR)
                .append(outTradeNo).append(Constants.CSV_COLUMN_SEPARATOR)
                .append(order.getTrade_id()).append(Constants.CSV_COLUMN_SEPARATOR)
                .append(removeNull(order.getPay_time())).append(Constants.CSV_COLUMN_SEPARATOR)
                .append(removeNull(order.getPay_type())).append(Constants.CSV_COLUMN_SEPARATOR)
                .append(removeNull(order.getRefund_number())).append(Constants.CSV_COLUMN_SEPARATOR)
                .append(removeNull(order.getCoupon_fee())).append(Constants.CSV_COLUMN_SEPARATOR)
                .append(removeNull(order.getCoupon_count())).append(Constants.CSV_COLUMN_SEPARATOR)
                .append(removeNull(order.getMdiscount_amount())).append(Constants.CSV_COLUMN_SEPARATOR)
                .append(removeNull(order.getDiscount_amount())).append(Constants.CSV_COLUMN_SEPARATOR);
        return sb.toString();
    }

    private PayOrder getPayOrderByTradeNo(Long saasId, String outTradeNo) {
        // Matches a single pay order by SaaS id and merchant order number; findOne returns null
        // when none exists.
        return mongoTemplate.findOne(Query.query(Criteria.where("saas_id").is(saasId).and("out_trade_no").is(outTradeNo)), PayOrder.class);
    }

    private List<MerchantTask> getMerchantTaskList(Long saasId) {

        List<Merchant> merchants = getMerchantList(saasId);
        return merchants.stream().map(e -> {
            MerchantTask merchantTask = new MerchantTask();
            merchantTask.setSaasId(saasId);
            merchantTask.setMerchant(e);
            return merchantTask;
        }).collect(Collectors.toList());
    }

    private List<Long> getSaasList() {
        List<SaasApp> saasApps = mongoTemplate.findAll(SaasApp.class);
        // Reads every SaasApp document; each id becomes one SaasTask.
        return saasApps.stream().mapToLong(e -> e.getId()).boxed().collect(Collectors.toList());
    }

    private List<Merchant> getMerchantList(Long saasId) {

        // If saas_ids holds an array, MongoDB equality matches documents whose array contains
        // saasId. A merchant listed under several SaaS ids is then reconciled once per app.
        return mongoTemplate.find(Query.query(Criteria.where("saas_ids").is(saasId)), Merchant.class);
    }

    private List<String> getTmpIds(Long saasId) {

        Query query = Query.query(Criteria.where("saas_id").is(saasId));
        // Projecting only _id keeps this list small; the data field is loaded per document in
        // processSaasTask.
        query.fields().include("_id");
        List<TmpOrderBill> list = mongoTemplate.find(query, TmpOrderBill.class);
        return list.stream().map(e -> e.getId()).collect(Collectors.toList());
    }

    private Object removeNull(Object obj) {
        if (Objects.isNull(obj)) {
            // Null cells become empty strings, so the CSV shows a blank field rather than "null".
            return "";
        }
        return obj;
    }

}
