/*
 * Keeps a customer's three association flags (wework contact, official app, mini app) in step with
 * the customer-number service, on a shared thread pool. init builds the pool and must run before
 * any submission; until then pool is null. submitCustomerAssociateTask queues one runner per
 * customer. The runner sets the biz table context, runs the wework, official and mini syncs in
 * that order, and clears the context. Each sync reloads the row by id and writes only when the
 * derived values differ from the stored ones, so each later step sees the earlier step's update.
 */
package cn.mirevo.crm.sal.task;

import cn.mirevo.crm.common.utils.StopWatchDto;
import cn.mirevo.crm.common.utils.ThreadPoolMonitorUtils;
import cn.mirevo.crm.dal.customer.entity.CustomerLib;
import cn.mirevo.crm.dal.customer.mapper.CustomerLibMapper;
import cn.mirevo.crm.dal.util.BizTableContext;
import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.stereotype.Component;

/**
 * 客户是否关联：微信、公众号、小程序，同步字段
 */
@Component
public class CustomerAssociateTask {
    private static final Logger log = LoggerFactory.getLogger(CustomerAssociateTask.class);

    @Autowired
    private CustomerLibMapper customerLibMapper;
    @Resource
    private CcCustomerNumService ccCustomerNumService;

    private ThreadPoolExecutor pool;

    @PostConstruct
    public void init() {
        // The pool size follows the CPU count. With 4 processors it keeps 5 core threads and grows
        // to at most 9, letting extra idle threads end after 2 minutes.
        int core = Runtime.getRuntime().availableProcessors();

         // Threads beyond the core count start only once the 1024-slot queue is full. When that
         // queue is full and all maximum threads are busy, the default abort policy makes submit
         // throw RejectedExecutionException to the caller.
         pool = new ThreadPoolExecutor(
                core + 1,
                core * 2 + 1,
                2, TimeUnit.MINUTES,
                new ArrayBlockingQueue<Runnable>(1024),
                 new BasicThreadFactory.Builder().namingPattern("customerAssociate-%d").build()
        );
        // Registers the pool under the "customerAssociate" name so the shared monitor utility can
        // report on it.
        ThreadPoolMonitorUtils.addToMonitor("customerAssociate", pool);
    }

    public void submitCustomerAssociateTask(Long bizId, Long customerId) {
        log.info("submitCustomerAssociateTask bizId:{}, customerId:{}", bizId, customerId);
        CustomerAssociateTaskRunner runner = new CustomerAssociateTaskRunner(bizId, customerId);
        // The returned Future is dropped, so results and failures are only visible through the
        // runner's own logging.
        pool.submit(runner);
    }

    /**
     * A non-static inner class, so each runner uses the outer component's mapper and
     * customer-number service.
     */
    public class CustomerAssociateTaskRunner implements Runnable {

        private Long bizId;
        private Long customerId;

        public CustomerAssociateTaskRunner(Long bizId, Long customerId) {
            this.bizId = bizId;
            this.customerId = customerId;
        }


        @Override
        public void run() {
            final StopWatchDto sw = new StopWatchDto("customerAssociate-" + bizId + "-" + customerId, true, log);
            // The bizId must be set before any mapper query so those queries run in this
            // merchant's context. The finally block clears it so a reused pool thread does not
            // carry it into the next task.
            BizTableContext.putBizId(bizId);
            try {
                sw.start("customerAssociateWework");
                // An exception in an earlier sync skips the later ones, because all three share
                // one try block.
                syncAssociateWework();
                sw.stop();

                sw.start("customerAssociateOfficial");
                syncAssociateOfficial();
                sw.stop();

                sw.start("customerAssociateMini");
                syncAssociateMini();
                sw.stop();

                sw.print();
            } catch (Exception e){
                // A bad-SQL error whose message says a table "doesn't exist" is logged at info as
                // a missing merchant and ends the task. Any other exception is logged as an error.
                if (e instanceof BadSqlGrammarException) {
                    if(e.getMessage().contains("doesn't exist")){
                        log.info("商户：{} 不存在",bizId);
                        return;
                    }
                }
                log.error("task error", bizId, e);
            } finally {
                BizTableContext.clear();
            }
        }

        public void syncAssociateWework() {
            CustomerLib customerLib = customerLibMapper.selectOne(Wrappers.<CustomerLib>query()
                    .eq("id", customerId)
            );
            if (customerLib == null) {
                log.warn("syncAssociateWework customerLib is null, bizId:{}, customerId:{}", bizId, customerId);
                return;
            }
            // With no customer number there is nothing to look up, so the stored flag and contact
            // id stay unchanged.
            if (StringUtils.isBlank(customerLib.getCustomerNum())) {
                return;
            }

            String contactId = ccCustomerNumService.getWeworkContactId(bizId, customerLib.getCustomerNum());
            // The flag is 1 exactly when the service returns a non-blank contact id.
            Integer isAssociateWework = StringUtils.isBlank(contactId) ? 0 : 1;

            // 校验一下是否需要更新
            if(Objects.equals(customerLib.getIsAssociateWework(), isAssociateWework)){
                // The write is skipped only when both the flag and the contact id already match,
                // with null and "" counting as equal. Example: stored flag 1 with contact "a",
                // service returns "b": the flags match but the ids differ, so the row is updated
                // to "b".
                if((StringUtils.isEmpty(contactId) && StringUtils.isEmpty(customerLib.getContactId())) || StringUtils.equals(contactId, customerLib.getContactId())){
                    log.info("当前数据一致，无需同步: bizId:{};mobile:{};contactId:{};dbContactId:{}", customerLib.getBizId(), customerLib.getMobile(), contactId, customerLib.getContactId());
                    return;
                }
            }

            log.info("syncAssociateWework bizId:{}, customerId:{}, before:{}, after: {}", bizId, customerId, customerLib.getIsAssociateWework(), isAssociateWework);

            customerLib.setIsAssociateWework(isAssociateWework);
            customerLib.setContactId(contactId);
            customerLib.setUpdateTime(new Date());
            customerLibMapper.updateById(customerLib);
        }

        public void syncAssociateOfficial() {
            CustomerLib customerLib = customerLibMapper.selectOne(Wrappers.<CustomerLib>query()
                    .eq("id", customerId)
            );
            if (customerLib == null) {
                log.warn("syncAssociateOfficial customerLib is null, bizId:{}, customerId:{}", bizId, customerId);
                return;
            }
            if (StringUtils.isBlank(customerLib.getCustomerNum())) {
                return;
            }

            List<String> officials = ccCustomerNumService.getOfficialAppId(bizId, customerLib.getCustomerNum());
            // Only whether the list is empty matters. The app ids themselves are not stored, so
            // only a change in the 0/1 flag causes a write.
            Integer isAssociateOfficial = CollectionUtils.isEmpty(officials) ? 0 : 1;

            if (Objects.equals(customerLib.getIsAssociateOfficial(), isAssociateOfficial)) {
                return;
            }

            log.info("syncAssociateOfficial bizId:{}, customerId:{}, before:{}, after: {}", bizId, customerId, customerLib.getIsAssociateOfficial(), isAssociateOfficial);

            customerLib.setIsAssociateOfficial(isAssociateOfficial);
            customerLib.setUpdateTime(new Date());
            customerLibMapper.updateById(customerLib);
        }

        public void syncAssociateMini() {
            CustomerLib customerLib = customerLibMapper.selectOne(Wrappers.<CustomerLib>query()
                    .eq("id", customerId)
            );
            if (customerLib == null) {
                log.warn("syncAssociateMini customerLib is null, bizId:{}, customerId:{}", bizId, customerId);
                return;
            }
            if (StringUtils.isBlank(customerLib.getCustomerNum())) {
                return;
            }

            List<String> minis = ccCustomerNumService.getMiniAppId(bizId, customerLib.getCustomerNum());
            // Same rule as the official sync: a non-empty mini app list gives 1, and the row is
            // written only when that flag changes.
            Integer isAssociateMini = CollectionUtils.isEmpty(minis) ? 0 : 1;

            if (Objects.equals(customerLib.getIsAssociateMini(), isAssociateMini)) {
                return;
            }

            log.info("syncAssociateMini bizId:{}, customerId:{}, before:{}, after: {}", bizId, customerId, customerLib.getIsAssociateMini(), isAssociateMini);

            customerLib.setIsAssociateMini(isAssociateMini);
            customerLib.setUpdateTime(new Date());
            customerLibMapper.updateById(customerLib);
        }
    }

}
