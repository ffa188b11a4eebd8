-- Stand-in data of the maker's customer center (cn.mirevo.customer.center.service.impl.* in stubs/lib): schema and a
-- small seed of the `customer_center` database. Run against an existing, empty database named `customer_center`;
-- safe to run again. Amounts are in fen (分).

-- 客户: 一个客户编号一行
CREATE TABLE IF NOT EXISTS customer_center.customer (
    id              BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    biz_id          BIGINT      NOT NULL COMMENT '商户id',
    customer_num    VARCHAR(64) NOT NULL COMMENT '客户编号',
    main_num        VARCHAR(64) NULL COMMENT '合并到的主客户编号',
    name            VARCHAR(64) NULL COMMENT '姓名',
    gender          INT         NULL COMMENT '性别',
    area            VARCHAR(32) NULL COMMENT '地区id',
    channel_id      VARCHAR(64) NULL COMMENT '渠道编号',
    product_line_id VARCHAR(64) NULL COMMENT '资料来自的产品线编号',
    source          VARCHAR(32) NULL COMMENT '资料来源, 如 crm',
    mobile1         VARCHAR(32) NULL COMMENT '手机号1(主)',
    mobile2         VARCHAR(32) NULL COMMENT '手机号2',
    union_id        VARCHAR(64) NULL COMMENT '产品系上的unionId',
    create_time     DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time     DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_biz_num (biz_id, customer_num),
    KEY idx_biz_main_num (biz_id, main_num)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '客户';

-- 手机号 -> 客户编号 (一个手机号只属于一个客户)
CREATE TABLE IF NOT EXISTS customer_center.customer_mobile (
    biz_id       BIGINT      NOT NULL,
    mobile       VARCHAR(32) NOT NULL,
    customer_num VARCHAR(64) NOT NULL,
    create_time  DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (biz_id, mobile),
    KEY idx_biz_num (biz_id, customer_num)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '客户手机号';

-- 客户的其他身份id; id_type: 1 企微联系人id, 2 公众号openid, 3 小程序openid, 4 企微联系人openid (CustomerIdType)
CREATE TABLE IF NOT EXISTS customer_center.customer_identity (
    id           BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    biz_id       BIGINT       NOT NULL,
    customer_num VARCHAR(64)  NOT NULL,
    id_type      INT          NOT NULL COMMENT '身份id类型',
    open_id      VARCHAR(128) NOT NULL COMMENT '联系人id / openid',
    app_id       VARCHAR(64)  NULL COMMENT '公众号、小程序的appId',
    union_id     VARCHAR(64)  NULL,
    UNIQUE KEY uk_biz_type_open_id (biz_id, id_type, open_id),
    KEY idx_biz_num (biz_id, customer_num),
    KEY idx_biz_union_id (biz_id, union_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '客户身份id';

-- 客户在产品线上的阶段
CREATE TABLE IF NOT EXISTS customer_center.customer_stage (
    biz_id          BIGINT       NOT NULL,
    customer_num    VARCHAR(64)  NOT NULL,
    product_line_id VARCHAR(64)  NOT NULL DEFAULT '' COMMENT '产品线编号',
    stage_id        BIGINT       NULL,
    final_stage_id  BIGINT       NULL COMMENT '结束阶段id',
    stage_reason    VARCHAR(255) NULL COMMENT '结束原因',
    remark          VARCHAR(512) NULL,
    source          VARCHAR(32)  NULL,
    update_time     DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (biz_id, customer_num, product_line_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '客户阶段';

-- 标签名称
CREATE TABLE IF NOT EXISTS customer_center.tag (
    biz_id BIGINT      NOT NULL,
    tag_id VARCHAR(64) NOT NULL,
    name   VARCHAR(64) NOT NULL,
    PRIMARY KEY (biz_id, tag_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '标签';

-- 客户在产品线上的标签
CREATE TABLE IF NOT EXISTS customer_center.customer_tag (
    biz_id          BIGINT      NOT NULL,
    customer_num    VARCHAR(64) NOT NULL,
    product_line_id VARCHAR(64) NOT NULL DEFAULT '' COMMENT '产品线编号',
    tag_id          VARCHAR(64) NOT NULL,
    create_time     DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (biz_id, customer_num, product_line_id, tag_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '客户标签';

-- 客户在产品线上的绑定成员; is_deleted = 1 为已解绑
CREATE TABLE IF NOT EXISTS customer_center.customer_binding (
    biz_id          BIGINT      NOT NULL,
    customer_num    VARCHAR(64) NOT NULL,
    product_line_id VARCHAR(64) NOT NULL DEFAULT '' COMMENT '产品线编号',
    user_id         BIGINT      NOT NULL COMMENT '成员id',
    is_deleted      TINYINT     NOT NULL DEFAULT 0,
    delete_time     DATETIME    NULL,
    source          VARCHAR(32) NULL,
    create_time     DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time     DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (biz_id, customer_num, product_line_id, user_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '客户绑定成员';

-- 跟进记录; follow_type 见 CustomerFollowType, json_content 为 JsonContentDto 的 JSON
CREATE TABLE IF NOT EXISTS customer_center.follow_record (
    id               BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    biz_id           BIGINT      NOT NULL,
    customer_num     VARCHAR(64) NOT NULL,
    product_line_id  VARCHAR(64) NULL COMMENT '产品线编号',
    source           VARCHAR(32) NULL COMMENT '来源, 如 crm',
    follow_type      INT         NOT NULL,
    follow_time      DATETIME    NOT NULL,
    user_id          BIGINT      NULL COMMENT '操作成员id',
    wework_user_name VARCHAR(64) NULL COMMENT '企微成员名称(企微来源的记录)',
    view_content     TEXT        NULL,
    json_content     TEXT        NULL,
    create_time      DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_biz_num_time (biz_id, customer_num, follow_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '跟进记录';

-- 客户事件; event_type 见 EventType, event_data 为 EventData 的 JSON
CREATE TABLE IF NOT EXISTS customer_center.customer_event (
    id           BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    biz_id       BIGINT      NOT NULL,
    customer_num VARCHAR(64) NULL,
    source       VARCHAR(32) NULL,
    event_type   VARCHAR(32) NOT NULL,
    event_data   TEXT        NULL,
    event_time   DATETIME    NOT NULL,
    create_time  DATETIME    NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_biz_num (biz_id, customer_num)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '客户事件';

-- 订单; 金额单位分, user_id 为成单成员
CREATE TABLE IF NOT EXISTS customer_center.customer_order (
    id              BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    biz_id          BIGINT       NOT NULL,
    order_no        VARCHAR(64)  NOT NULL,
    customer_num    VARCHAR(64)  NOT NULL,
    customer_name   VARCHAR(64)  NULL COMMENT '下单客户名称',
    customer_mobile VARCHAR(32)  NULL COMMENT '下单手机号',
    user_id         BIGINT       NULL COMMENT '成单成员id',
    create_by       BIGINT       NULL,
    product_line_id BIGINT       NULL COMMENT '产品线id',
    sku_id          VARCHAR(64)  NULL,
    sku_no          VARCHAR(64)  NULL,
    sku_name        VARCHAR(128) NULL,
    order_amount    BIGINT       NOT NULL DEFAULT 0,
    paid_amount     BIGINT       NOT NULL DEFAULT 0,
    refund_amount   BIGINT       NOT NULL DEFAULT 0,
    order_source    VARCHAR(32)  NULL COMMENT '订单来源',
    order_time      DATETIME     NOT NULL,
    refund_time     DATETIME     NULL,
    create_time     DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_biz_order_no (biz_id, order_no),
    KEY idx_biz_num (biz_id, customer_num),
    KEY idx_biz_order_time (biz_id, order_time)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '客户订单';

-- ---------------------------------------------------------------- seed (biz 1, see stubs/sql/scrm.sql for users, tags, stages, channels)

INSERT IGNORE INTO customer_center.customer
    (id, biz_id, customer_num, name, gender, area, channel_id, product_line_id, source, mobile1, mobile2, union_id,
     create_time, update_time) VALUES
    (1, 1, 'CC0000000001', '陈一', 1, '440100', 'C0001', 'PL0001', 'crm', '13800138001', '13800138011', 'union0001',
     '2024-01-05 10:00:00', '2024-01-05 10:00:00'),
    (2, 1, 'CC0000000002', '周二', 2, '440300', NULL, NULL, 'crm', '13900139002', NULL, NULL,
     '2024-01-06 11:00:00', '2024-01-06 11:00:00');

INSERT IGNORE INTO customer_center.customer_mobile (biz_id, mobile, customer_num) VALUES
    (1, '13800138001', 'CC0000000001'),
    (1, '13800138011', 'CC0000000001'),
    (1, '13900139002', 'CC0000000002');

INSERT IGNORE INTO customer_center.customer_identity (id, biz_id, customer_num, id_type, open_id, app_id, union_id) VALUES
    (1, 1, 'CC0000000001', 1, 'wmcontact0000000001', NULL, 'union0001'),
    (2, 1, 'CC0000000001', 2, 'ooffi0000000001', 'wxoffi000000001', 'union0001');

INSERT IGNORE INTO customer_center.customer_stage
    (biz_id, customer_num, product_line_id, stage_id, source, update_time) VALUES
    (1, 'CC0000000001', 'PL0001', 2, 'crm', '2024-01-08 09:00:00');

INSERT IGNORE INTO customer_center.tag (biz_id, tag_id, name) VALUES
    (1, 'et0000000001', '高意向'),
    (1, 'et0000000002', '低意向');

INSERT IGNORE INTO customer_center.customer_tag (biz_id, customer_num, product_line_id, tag_id) VALUES
    (1, 'CC0000000001', 'PL0001', 'et0000000001');

INSERT IGNORE INTO customer_center.customer_binding (biz_id, customer_num, product_line_id, user_id, source) VALUES
    (1, 'CC0000000001', 'PL0001', 2, 'crm');

INSERT IGNORE INTO customer_center.follow_record
    (id, biz_id, customer_num, product_line_id, source, follow_type, follow_time, user_id, json_content) VALUES
    (1, 1, 'CC0000000001', 'PL0001', 'crm', 1, '2024-01-08 09:00:00', 2,
     '{"followInfo":{"type":1,"remark":"电话沟通, 有报名意向","createBy":2}}');

INSERT IGNORE INTO customer_center.customer_order
    (id, biz_id, order_no, customer_num, customer_name, customer_mobile, user_id, create_by, product_line_id,
     sku_id, sku_no, sku_name, order_amount, paid_amount, refund_amount, order_source, order_time) VALUES
    (1, 1, 'OD202401100001', 'CC0000000001', '陈一', '13800138001', 2, 2, NULL,
     'SKU0001', 'SKU0001', '初二数学寒假班', 199900, 199900, 0, 'trade', '2024-01-10 15:30:00');
