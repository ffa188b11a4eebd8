/*
 * Declares per-corporation system settings, each held in a conf object read by a get method. The
 * settings cover the setup guide, sales model, multi-follow, release, order amount, mobile
 * encryption, the sales area switch, default shuffle and allocation rules, follow actions and
 * no-repeat fields. Every save method takes the conf object first and corpId second; the sales
 * model has only a getter. The boolean methods each answer a single yes/no question for one
 * corporation.
 */
package cn.mirevo.crm.sal.conf.service;

import cn.mirevo.crm.common.dto.conf.AllocRuleDefault;
import cn.mirevo.crm.common.dto.conf.FollowActionConf;
import cn.mirevo.crm.common.dto.conf.GuideConf;
import cn.mirevo.crm.common.dto.conf.MobileEncryConf;
import cn.mirevo.crm.common.dto.conf.MultiFollowConf;
import cn.mirevo.crm.common.dto.conf.NoRepeatFieldConf;
import cn.mirevo.crm.common.dto.conf.OrderAmountConf;
import cn.mirevo.crm.common.dto.conf.ReleaseConf;
import cn.mirevo.crm.common.dto.conf.SalesAreaSwitch;
import cn.mirevo.crm.common.dto.conf.SalesModelConf;
import cn.mirevo.crm.common.dto.conf.ShuffleRuleDefault;

import java.util.List;

public interface SysConfigService {
    /**
     * 是否完成引导流程
     * @param corpId
     * @return
     */
    int isGuideFinished(Long corpId);

    GuideConf getGuideConf(Long corpId);

    SalesModelConf getSalesModeConf(Long corpId);

    void guideInfoSave(GuideConf guideConf, Long corpId);

    MultiFollowConf getMultiFollowConf(Long corpId);

    void multiFollowConfSave(MultiFollowConf multiFollow, Long corpId);

    ReleaseConf getReleaseConf(Long corpId);

    void releaseConfSave(ReleaseConf releaseConf, Long corpId);

    OrderAmountConf getOrderAmountConf(Long corpId);

    void orderAmountConfSave(OrderAmountConf orderAmountConf, Long corpId);

    MobileEncryConf getMobileEncryConf(Long corpId);

    void mobileEncryConfSave(MobileEncryConf mobileEncryConf, Long corpId);


    SalesAreaSwitch getSalesAreaSwitch(Long corpId);

    void salesAreaSwitchSave(SalesAreaSwitch salesAreaSwitch, Long corpId);

    ShuffleRuleDefault getShuffleRuleDefault(Long corpId);

    void shuffleRuleDefaultSave(ShuffleRuleDefault shuffleRuleDefault, Long corpId);

    AllocRuleDefault getAllocRuleDefault(Long corpId);

    void allocRuleDefaultSave(AllocRuleDefault allocRuleDefault, Long corpId);

    boolean listMobileEncry(Long corpId);

    boolean detailListMobileEncry(Long corpId);

    FollowActionConf getFollowActionConf(Long corpId);

    void followActionConfSave(FollowActionConf followActionConf, Long corpId);

    boolean isCallAsFollowCount(Long corpId);

    boolean isSmsAsFollowCount(Long corpId);

    boolean isWeworkChatAsFollowCount(Long corpId);

    /**
     * Returns a list, while the matching save method takes one NoRepeatFieldConf at a time.
     */
    List<NoRepeatFieldConf> getNoRepeatFieldConf(Long corpId);

    void noRepeatFieldConfSave(NoRepeatFieldConf noRepeatFieldConf, Long corpId);

    /**
     * Answers for one corpId and one String type at a time.
     */
    boolean openNoRepeat(Long corpId, String type);
}
