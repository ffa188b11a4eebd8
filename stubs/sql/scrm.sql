-- Stand-in data of the maker's SCRM services (com.kuaike.scrm.common.service.impl.*, UserRoleCommonServiceImpl in stubs/lib):
-- schema and a small seed of the `scrm` database. Run against an existing, empty database named `scrm`; safe to run again.

-- 商户(企业)
CREATE TABLE IF NOT EXISTS scrm.biz (
    id          BIGINT      NOT NULL PRIMARY KEY,
    corp_id     VARCHAR(64) NOT NULL COMMENT '企微企业id',
    is_open_crm TINYINT     NOT NULL DEFAULT 0 COMMENT '是否开通crm',
    KEY idx_corp_id (corp_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '商户';

-- 商户设置
CREATE TABLE IF NOT EXISTS scrm.setting (
    biz_id         BIGINT  NOT NULL PRIMARY KEY,
    mobile_encrypt TINYINT NOT NULL DEFAULT 0 COMMENT '手机号是否加密显示'
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '商户设置';

-- 部门树, 根部门 parent_id = 0
CREATE TABLE IF NOT EXISTS scrm.node (
    id        BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    biz_id    BIGINT      NOT NULL,
    parent_id BIGINT      NOT NULL DEFAULT 0,
    num       VARCHAR(32) NOT NULL COMMENT '部门编号',
    name      VARCHAR(64) NOT NULL,
    UNIQUE KEY uk_biz_num (biz_id, num)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '部门';

-- 角色, type 为系统角色类型
CREATE TABLE IF NOT EXISTS scrm.role (
    id     BIGINT  NOT NULL AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT  NOT NULL,
    type   INT     NOT NULL COMMENT '角色类型'
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '角色';

-- 角色的管辖范围: 部门(含其全部下级)
CREATE TABLE IF NOT EXISTS scrm.role_node (
    role_id BIGINT NOT NULL,
    node_id BIGINT NOT NULL,
    PRIMARY KEY (role_id, node_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '角色管辖的部门';

-- 成员
CREATE TABLE IF NOT EXISTS scrm.user (
    id             BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    biz_id         BIGINT      NOT NULL,
    num            VARCHAR(32) NOT NULL COMMENT '成员编号',
    name           VARCHAR(64) NOT NULL,
    mobile         VARCHAR(20)          DEFAULT NULL,
    node_id        BIGINT               DEFAULT NULL COMMENT '所在部门',
    wework_user_id VARCHAR(64)          DEFAULT NULL COMMENT '企微成员id',
    role_id        BIGINT               DEFAULT NULL COMMENT '角色',
    is_deleted     TINYINT     NOT NULL DEFAULT 0,
    UNIQUE KEY uk_num (num),
    KEY idx_biz_wework_user (biz_id, wework_user_id),
    KEY idx_node (node_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '成员';

-- 地区(行政区划编码), level: 1省 2市 3区县
CREATE TABLE IF NOT EXISTS scrm.area (
    id        VARCHAR(6)  NOT NULL PRIMARY KEY,
    parent_id VARCHAR(6)           DEFAULT NULL,
    name      VARCHAR(64) NOT NULL,
    level     TINYINT     NOT NULL,
    KEY idx_parent (parent_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '地区';

-- 手机号段(前7位) -> 地区
CREATE TABLE IF NOT EXISTS scrm.mobile_segment (
    segment CHAR(7)    NOT NULL PRIMARY KEY,
    area_id VARCHAR(6) NOT NULL
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '手机号段';

-- 渠道
CREATE TABLE IF NOT EXISTS scrm.channel (
    id          BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    biz_id      BIGINT      NOT NULL,
    num         VARCHAR(32) NOT NULL COMMENT '渠道编号',
    name        VARCHAR(64) NOT NULL,
    source_key  VARCHAR(64)          DEFAULT NULL COMMENT '来源标识',
    source_name VARCHAR(64)          DEFAULT NULL COMMENT '来源系统里的渠道名',
    is_enabled  TINYINT     NOT NULL DEFAULT 1,
    UNIQUE KEY uk_biz_num (biz_id, num)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '渠道';

-- 客户阶段, 按 seq 排序
CREATE TABLE IF NOT EXISTS scrm.stage (
    id          BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    biz_id      BIGINT      NOT NULL,
    stage_name  VARCHAR(64) NOT NULL,
    stage_value VARCHAR(64)          DEFAULT NULL,
    type        INT         NOT NULL COMMENT '阶段类型',
    seq         INT         NOT NULL,
    KEY idx_biz (biz_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '客户阶段';

-- 企业的标签
CREATE TABLE IF NOT EXISTS scrm.tag (
    id         VARCHAR(64) NOT NULL PRIMARY KEY,
    corp_id    VARCHAR(64) NOT NULL,
    group_name VARCHAR(64) NOT NULL COMMENT '标签组',
    name       VARCHAR(64) NOT NULL,
    KEY idx_corp_group_name (corp_id, group_name, name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '标签';

-- 自动打标签配置
CREATE TABLE IF NOT EXISTS scrm.tag_auto (
    biz_id    BIGINT  NOT NULL,
    type      INT     NOT NULL,
    is_enable TINYINT NOT NULL DEFAULT 0,
    PRIMARY KEY (biz_id, type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '自动打标签配置';

-- 企微外部联系人
CREATE TABLE IF NOT EXISTS scrm.contact (
    id           BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_id      VARCHAR(64) NOT NULL,
    contact_id   VARCHAR(64) NOT NULL COMMENT '联系人id',
    name         VARCHAR(64)          DEFAULT NULL,
    mobile       VARCHAR(20)          DEFAULT NULL,
    customer_num VARCHAR(64)          DEFAULT NULL COMMENT '客户编号',
    UNIQUE KEY uk_corp_contact (corp_id, contact_id),
    KEY idx_corp_mobile (corp_id, mobile)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '企微联系人';

-- 添加了联系人的企微成员
CREATE TABLE IF NOT EXISTS scrm.contact_follow_user (
    corp_id        VARCHAR(64) NOT NULL,
    contact_id     VARCHAR(64) NOT NULL,
    wework_user_id VARCHAR(64) NOT NULL,
    PRIMARY KEY (corp_id, contact_id, wework_user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '联系人的添加人';

-- 给联系人打的标签; 不经企微成员打的 wework_user_id 为空串
CREATE TABLE IF NOT EXISTS scrm.contact_tag (
    id             BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_id        VARCHAR(64) NOT NULL,
    contact_id     VARCHAR(64) NOT NULL,
    wework_user_id VARCHAR(64) NOT NULL DEFAULT '',
    tag_id         VARCHAR(64) NOT NULL,
    create_time    DATETIME    NOT NULL,
    UNIQUE KEY uk_contact_tag (corp_id, contact_id, wework_user_id, tag_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '联系人标签';

-- 外呼记录, user_type 为号码类型(0 客户)
CREATE TABLE IF NOT EXISTS scrm.call_record (
    id            BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    num           VARCHAR(64)  NOT NULL COMMENT '记录编号',
    biz_id        BIGINT       NOT NULL,
    user_id       BIGINT                DEFAULT NULL COMMENT '拨打人',
    phone         VARCHAR(20)  NOT NULL,
    user_type     INT          NOT NULL DEFAULT 0,
    call_time     DATETIME     NOT NULL,
    call_duration INT          NOT NULL DEFAULT 0 COMMENT '通话时长(秒)',
    is_success    TINYINT      NOT NULL DEFAULT 0 COMMENT '是否接通',
    voice_url     VARCHAR(512)          DEFAULT NULL COMMENT '录音',
    UNIQUE KEY uk_num (num),
    KEY idx_phone (phone),
    KEY idx_user_time (user_id, call_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '外呼记录';

-- 短信记录
CREATE TABLE IF NOT EXISTS scrm.sms_record (
    id         BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    num        VARCHAR(64)  NOT NULL COMMENT '记录编号',
    biz_id     BIGINT       NOT NULL,
    phone      VARCHAR(20)  NOT NULL,
    content    VARCHAR(1024)         DEFAULT NULL,
    send_time  DATETIME     NOT NULL,
    is_success TINYINT      NOT NULL DEFAULT 0,
    UNIQUE KEY uk_num (num),
    KEY idx_phone (phone)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '短信记录';

-- 企微会话消息, is_recv = 1 为客户发来的
CREATE TABLE IF NOT EXISTS scrm.chat_msg (
    id         BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    msg_id     VARCHAR(64) NOT NULL,
    biz_id     BIGINT      NOT NULL,
    contact_id VARCHAR(64) NOT NULL,
    is_recv    TINYINT     NOT NULL DEFAULT 0,
    send_time  DATETIME    NOT NULL,
    KEY idx_biz_contact (biz_id, contact_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '会话消息';

-- 站内通知
CREATE TABLE IF NOT EXISTS scrm.notice (
    id              BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
    biz_id          BIGINT        NOT NULL,
    type            INT                    DEFAULT NULL,
    receive_user_id BIGINT        NOT NULL,
    message         VARCHAR(1024)          DEFAULT NULL,
    notice_time     DATETIME               DEFAULT NULL,
    customer_num    VARCHAR(64)            DEFAULT NULL,
    extend_param    TEXT                   DEFAULT NULL COMMENT '扩展参数(json)',
    create_time     DATETIME      NOT NULL,
    KEY idx_receive_user (receive_user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '站内通知';

-- 发给企微成员的提醒消息
CREATE TABLE IF NOT EXISTS scrm.remind_msg (
    id             BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
    corp_id        VARCHAR(64)            DEFAULT NULL,
    wework_user_id VARCHAR(64)   NOT NULL,
    content        VARCHAR(2048) NOT NULL,
    create_time    DATETIME      NOT NULL
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '企微提醒消息';

-- 群发前缓存的客户编号
CREATE TABLE IF NOT EXISTS scrm.batch_cache (
    id           BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    batch_id     VARCHAR(64) NOT NULL,
    customer_num VARCHAR(64) NOT NULL,
    create_time  DATETIME    NOT NULL,
    KEY idx_batch (batch_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '批量缓存';

-- 批量外呼前缓存的号码
CREATE TABLE IF NOT EXISTS scrm.phone_cache (
    id          BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    batch_id    VARCHAR(64) NOT NULL,
    phone       VARCHAR(20) NOT NULL,
    name        VARCHAR(64)          DEFAULT NULL,
    create_time DATETIME    NOT NULL,
    KEY idx_batch (batch_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '号码缓存';

-- 商品(SPU)与SKU
CREATE TABLE IF NOT EXISTS scrm.spu (
    product_id     VARCHAR(64)  NOT NULL PRIMARY KEY,
    biz_id         BIGINT       NOT NULL,
    out_product_id VARCHAR(64)           DEFAULT NULL COMMENT '外部商品id',
    name           VARCHAR(128) NOT NULL
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '商品';

CREATE TABLE IF NOT EXISTS scrm.sku (
    sku_id     VARCHAR(64) NOT NULL PRIMARY KEY,
    product_id VARCHAR(64) NOT NULL,
    out_sku_id VARCHAR(64)          DEFAULT NULL COMMENT '外部sku id',
    KEY idx_product (product_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = 'SKU';

-- ---------------------------------------------------------------------------------------------------------------
-- 种子数据: 商户1, 根部门及两个下级部门, 4 个成员(张经理管辖全部部门, 赵六已删除), 一省两市及号段, 2 个渠道, 3 个阶段, 2 个标签
-- ---------------------------------------------------------------------------------------------------------------
INSERT IGNORE INTO scrm.biz (id, corp_id, is_open_crm) VALUES (1, 'wwcorp0001', 1), (2, 'wwcorp0002', 1);
INSERT IGNORE INTO scrm.setting (biz_id, mobile_encrypt) VALUES (1, 0);

INSERT IGNORE INTO scrm.node (id, biz_id, parent_id, num, name) VALUES
    (1, 1, 0, 'N0001', '总部'),
    (2, 1, 1, 'N0002', '电销一部'),
    (3, 1, 1, 'N0003', '电销二部'),
    (4, 2, 0, 'N0101', '分校');

-- type: 1 系统管理员 (SystemRoleType.ADMIN), 2 其他(销售)角色
INSERT IGNORE INTO scrm.role (id, biz_id, type) VALUES (1, 1, 1), (2, 1, 2);
INSERT IGNORE INTO scrm.role_node (role_id, node_id) VALUES (1, 1);

INSERT IGNORE INTO scrm.user (id, biz_id, num, name, mobile, node_id, wework_user_id, role_id, is_deleted) VALUES
    (1, 1, 'U0001', '张经理', '13800000001', 1, 'zhangjingli', 1, 0),
    (2, 1, 'U0002', '李四', '13800000002', 2, 'lisi', 2, 0),
    (3, 1, 'U0003', '王五', '13900000003', 3, 'wangwu', 2, 0),
    (4, 1, 'U0004', '赵六', '13900000004', 2, 'zhaoliu', 2, 1);

INSERT IGNORE INTO scrm.area (id, parent_id, name, level) VALUES
    ('440000', NULL, '广东省', 1),
    ('440100', '440000', '广州市', 2),
    ('440300', '440000', '深圳市', 2);
INSERT IGNORE INTO scrm.mobile_segment (segment, area_id) VALUES
    ('1380000', '440100'),
    ('1390000', '440300');

INSERT IGNORE INTO scrm.channel (id, biz_id, num, name, source_key, source_name, is_enabled) VALUES
    (1, 1, 'C0001', '家有学霸注册', 'register', NULL, 1),
    (2, 1, 'order_center', '订单中心', NULL, NULL, 1);  -- 编号即 SysChannelEnum.ORDER_CENTER 的 code

-- type: 1 流转阶段, 2 结束阶段 (StageType.FLOWING / END)
-- 业务线 1 是家有学霸（jyxb.bizId）：新线索进入第一个阶段，即家有学霸的「待跟进」，JyxbStageServiceImpl 才认得
INSERT INTO scrm.stage (id, biz_id, stage_name, stage_value, type, seq) VALUES
    (1, 1, '新客户', '新客户', 1, 1),
    (2, 1, '跟进中', '跟进中', 1, 2),
    -- 已成交排在最后：成交订单把线索移到最后一个阶段（ScrmStageService.getLastStage）
    (3, 1, '已成交', '已成交', 2, 13),
    -- 家有学霸客户阶段（JyxbStageEnum，JyxbStageServiceImpl 按名称查找）
    (4, 1, '待跟进', '待跟进', 1, 0),
    (5, 1, '意向客户', '意向客户', 1, 5),
    (6, 1, '约课客户', '约课客户', 1, 6),
    (7, 1, '已上试听课', '已上试听课', 1, 7),
    (8, 1, '首充客户', '首充客户', 1, 8),
    (9, 1, '续费客户', '续费客户', 1, 9),
    (10, 1, '申请退费中', '申请退费中', 1, 10),
    (11, 1, '已退费', '已退费', 2, 11),
    (12, 1, '无效客户', '无效客户', 2, 12)
-- 保留旧数据目录时也按这里的顺序（已成交最后）
ON DUPLICATE KEY UPDATE seq = VALUES(seq);

INSERT IGNORE INTO scrm.tag (id, corp_id, group_name, name) VALUES
    ('et0000000001', 'wwcorp0001', '意向', '高意向'),
    ('et0000000002', 'wwcorp0001', '意向', '低意向');
