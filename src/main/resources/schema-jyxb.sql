-- JYXB tables used by the @DS("jiayouxueba...") mappers, created in both jiayouxueba and jiayouxuebaGoods.
-- Generated from the entities of cn.mirevo.crm.dal.**: one table per entity, columns as the entity fields.
-- Sharded logical tables (dal.jyxb.sharding: by order id, by third-channel trade no) are plain tables under their logical names.

CREATE TABLE IF NOT EXISTS `admin_info_ext` (
    `id` int NOT NULL AUTO_INCREMENT,
    `user_id` int DEFAULT NULL,
    `join_date` bigint DEFAULT NULL,
    `lea_date` bigint DEFAULT NULL,
    `check_status` int DEFAULT NULL,
    `last_check_id` int DEFAULT NULL,
    `resource` varchar(255) DEFAULT NULL,
    `type` int DEFAULT NULL,
    `last_modify_time` bigint DEFAULT NULL,
    `create_time` bigint DEFAULT NULL,
    `lea_reason` varchar(1024) DEFAULT NULL,
    `monthly_target` int DEFAULT NULL,
    `job_title` varchar(255) DEFAULT NULL,
    `job_update_time` bigint DEFAULT NULL,
    `best_sales_achit` bigint DEFAULT NULL,
    `stu_sources` varchar(255) DEFAULT NULL,
    `tea_sources` varchar(255) DEFAULT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `class_item` (
    `id` int NOT NULL AUTO_INCREMENT,
    `course_id` bigint DEFAULT NULL,
    `course_type` varchar(255) DEFAULT NULL,
    `title` varchar(255) DEFAULT NULL,
    `start_time` bigint DEFAULT NULL,
    `end_time` bigint DEFAULT NULL,
    `origin_start_time` int DEFAULT NULL,
    `origin_end_time` int DEFAULT NULL,
    `price` bigint DEFAULT NULL,
    `phase` varchar(255) DEFAULT NULL,
    `gmt_update` bigint DEFAULT NULL,
    `url` varchar(255) DEFAULT NULL,
    `ext` text DEFAULT NULL,
    `index` int DEFAULT NULL,
    `consume_flag` int DEFAULT NULL,
    `refund_state` int DEFAULT NULL,
    `gift_total_income` bigint DEFAULT NULL COMMENT '赠送活动的总收入',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `content_item_list` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `type` int DEFAULT NULL COMMENT '类型 3:年级 4、9:科目',
    `item_index` int DEFAULT NULL COMMENT '序号',
    `content` text DEFAULT NULL COMMENT '内容',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='内容项（年级、科目等）';

CREATE TABLE IF NOT EXISTS `course_appraise` (
    `id` bigint NOT NULL AUTO_INCREMENT COMMENT '主键',
    `course_id` bigint DEFAULT NULL COMMENT '课程ID',
    `score` int DEFAULT NULL COMMENT '评分',
    `message` text DEFAULT NULL COMMENT '评语',
    `gmt_appraise` bigint DEFAULT NULL COMMENT '评价时间',
    `item_ids` varchar(255) DEFAULT NULL COMMENT '评价项ID',
    `b_online` int DEFAULT NULL COMMENT '是否为线上评价',
    `course_type` varchar(255) DEFAULT NULL COMMENT '课程类型',
    `teacher_id` bigint DEFAULT NULL COMMENT '老师ID',
    `student_id` bigint DEFAULT NULL COMMENT '学生ID',
    `parent_course_id` bigint DEFAULT NULL COMMENT '父课程ID',
    `is_delete` int DEFAULT NULL COMMENT '是否删除',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='课程评价表实体类';

CREATE TABLE IF NOT EXISTS `course_intent` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `order_id` bigint DEFAULT NULL COMMENT '订单号',
    `course_id` bigint DEFAULT NULL COMMENT '课程id',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='购课意向（订单对应的课程）';

CREATE TABLE IF NOT EXISTS `course_listen_card` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `card_no` varchar(255) DEFAULT NULL,
    `card_type` varchar(255) DEFAULT NULL,
    `user_id` bigint DEFAULT NULL,
    `user_type` int DEFAULT NULL,
    `status` varchar(255) DEFAULT NULL,
    `creator` bigint DEFAULT NULL,
    `creator_type` int DEFAULT NULL,
    `course_id` bigint DEFAULT NULL,
    `course_type` varchar(255) DEFAULT NULL,
    `total_time` bigint DEFAULT NULL,
    `used_time` bigint DEFAULT NULL,
    `gmt_expire` bigint DEFAULT NULL,
    `gmt_create` bigint DEFAULT NULL,
    `worth` bigint DEFAULT NULL,
    `teacher_income` bigint DEFAULT NULL,
    `sub_course_id` bigint DEFAULT NULL,
    `gmt_consumed` int DEFAULT NULL,
    `course_reward_id` bigint DEFAULT NULL,
    `tea_remarks` text DEFAULT NULL,
    `ext` text DEFAULT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `course_plan` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `title` varchar(255) DEFAULT NULL COMMENT '课程名称',
    `course_type` varchar(255) DEFAULT NULL COMMENT '课程类型',
    `teacher` bigint DEFAULT NULL COMMENT '老师id',
    `grade` bigint DEFAULT NULL COMMENT '年级',
    `subject` bigint DEFAULT NULL COMMENT '科目',
    `price` double DEFAULT NULL COMMENT '价格(元)',
    `start_time` bigint DEFAULT NULL COMMENT '开始时间(秒)',
    `end_time` bigint DEFAULT NULL COMMENT '结束时间(秒)',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='课程';

CREATE TABLE IF NOT EXISTS `course_resource` (
    `id` int NOT NULL AUTO_INCREMENT,
    `course_id` int DEFAULT NULL,
    `course_type` varchar(255) DEFAULT NULL,
    `res_type` varchar(255) DEFAULT NULL,
    `res_content` text DEFAULT NULL,
    `status` varchar(255) DEFAULT NULL,
    `gmt_create` int DEFAULT NULL,
    `gmt_modify` int DEFAULT NULL,
    `ext` text DEFAULT NULL,
    `res_key` varchar(255) DEFAULT NULL,
    `title` varchar(255) DEFAULT NULL,
    `description` text DEFAULT NULL,
    `time_stamp` int DEFAULT NULL,
    `file_key` varchar(255) DEFAULT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `free_lesson_record` (
    `id` bigint NOT NULL AUTO_INCREMENT COMMENT '主键id',
    `scholar_id` bigint DEFAULT NULL COMMENT '学员id',
    `scholar_nick_name` varchar(255) DEFAULT NULL COMMENT '学员昵称',
    `scholar_mobile` varchar(255) DEFAULT NULL COMMENT '学员手机号',
    `parent_id` bigint DEFAULT NULL COMMENT '家长id',
    `parent_name` varchar(255) DEFAULT NULL COMMENT '家长昵称',
    `parent_mobile` varchar(255) DEFAULT NULL COMMENT '家长手机号',
    `gmt_parent_register` bigint DEFAULT NULL COMMENT '家长注册时间',
    `course_consultant` varchar(255) DEFAULT NULL COMMENT '课程顾问',
    `gmt_create` bigint DEFAULT NULL COMMENT '创建时间',
    `take_course_time` bigint DEFAULT NULL COMMENT '预约试听课时间',
    `subject_id` bigint DEFAULT NULL COMMENT '科目id',
    `proof_url` varchar(1024) DEFAULT NULL COMMENT '截图地址',
    `verify_time` bigint DEFAULT NULL COMMENT '审核时间',
    `verify_person` varchar(255) DEFAULT NULL COMMENT '审核人',
    `verify_reason` varchar(1024) DEFAULT NULL COMMENT '审核备注',
    `verify_status` int DEFAULT NULL COMMENT '审核状态',
    `recharge_parent_id` bigint DEFAULT NULL COMMENT '充值家长id',
    `recharge_parent_mobile` varchar(255) DEFAULT NULL COMMENT '充值家长手机号',
    `grade_id` bigint DEFAULT NULL COMMENT '年级id',
    `source` varchar(255) DEFAULT NULL COMMENT '活动来源',
    `gmt_modify` bigint DEFAULT NULL COMMENT '修改时间',
    `charge_status` int DEFAULT NULL COMMENT '充值状态',
    `gmt_last_charge` int DEFAULT NULL COMMENT '最后一次充值时间',
    `course_consultant_id` bigint DEFAULT NULL COMMENT '课程顾问id',
    `is_transfer` int DEFAULT NULL COMMENT '是否移交',
    `tag` varchar(255) DEFAULT NULL COMMENT '客资来源标签',
    `quantity_cap` int DEFAULT NULL COMMENT '数量上限',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='试听课记录表';

CREATE TABLE IF NOT EXISTS `goods_info` (
    `id` int NOT NULL AUTO_INCREMENT,
    `goods_name` varchar(255) DEFAULT NULL COMMENT '商品名称',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='商品';

CREATE TABLE IF NOT EXISTS `lesson_listen_record` (
    `id` int NOT NULL AUTO_INCREMENT,
    `lesson_id` int DEFAULT NULL,
    `course_id` bigint DEFAULT NULL,
    `student_id` int DEFAULT NULL,
    `room_id` varchar(255) DEFAULT NULL,
    `grade_id` int DEFAULT NULL,
    `subject_id` int DEFAULT NULL,
    `status` varchar(255) DEFAULT NULL,
    `source` varchar(255) DEFAULT NULL,
    `heartbeat` bigint DEFAULT NULL,
    `start_time` bigint DEFAULT NULL,
    `end_time` bigint DEFAULT NULL,
    `price` double DEFAULT NULL,
    `total_fee` double DEFAULT NULL,
    `deal_charge` double DEFAULT NULL,
    `scholar_get` double DEFAULT NULL,
    `scholar_deal_charge` double DEFAULT NULL,
    `gmt_create` bigint DEFAULT NULL,
    `gmt_modify` bigint DEFAULT NULL,
    `teacher_id` int DEFAULT NULL,
    `course_type` varchar(255) DEFAULT NULL,
    `pay_status` int DEFAULT NULL,
    `listen_type` int DEFAULT NULL,
    `sub_course_id` bigint DEFAULT NULL,
    `ext` text DEFAULT NULL,
    `make_up_flag` int DEFAULT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `live_course_promotion` (
    `id` bigint NOT NULL AUTO_INCREMENT COMMENT 'id',
    `order_id` bigint DEFAULT NULL COMMENT '订单id',
    `order_type` varchar(255) DEFAULT NULL COMMENT '订单类型 new：新订单  renew:续费',
    `order_class` int DEFAULT NULL COMMENT '购课分类 1：定金 3:全款',
    `order_status` varchar(255) DEFAULT NULL COMMENT '订单状态 SUCCESS：支付成功 PARTREFUND:退费',
    `pay_channel` varchar(255) DEFAULT NULL COMMENT '支付方式',
    `course_id` bigint DEFAULT NULL COMMENT '课程id',
    `inner_course` int DEFAULT NULL COMMENT '是否是内部直播课',
    `total_pay` bigint DEFAULT NULL COMMENT '支付金额',
    `student_id` bigint DEFAULT NULL COMMENT '购买学生id',
    `teacher_id` bigint DEFAULT NULL COMMENT '授课老师id',
    `promotion_from` int DEFAULT NULL COMMENT '首次下单是，友拓客信息是否链接上crm 1：未上 2：上',
    `link_order` int DEFAULT NULL COMMENT '跟单意向 1: 有跟单  2:无跟单',
    `link_user_id` bigint DEFAULT NULL COMMENT '跟单信息',
    `link_user_type` int DEFAULT NULL COMMENT '跟单人类型 1:员工  2.渠道 3.公海',
    `belong_user_id` bigint DEFAULT NULL COMMENT '归属信息',
    `belong_user_type` int DEFAULT NULL COMMENT '归属人类型 1:员工  2.渠道 3.公海',
    `gmt_order` bigint DEFAULT NULL COMMENT '下单时间',
    `gmt_create` bigint DEFAULT NULL COMMENT '创建时间',
    `gmt_modify` bigint DEFAULT NULL COMMENT '修改时间',
    `deleted` int DEFAULT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='直播课程推广信息';

CREATE TABLE IF NOT EXISTS `my_course_record` (
    `id` int NOT NULL AUTO_INCREMENT,
    `course_id` bigint DEFAULT NULL,
    `course_type` varchar(255) DEFAULT NULL,
    `subject_id` bigint DEFAULT NULL,
    `student_id` int DEFAULT NULL,
    `grade_id` bigint DEFAULT NULL,
    `gmt_create` bigint DEFAULT NULL,
    `gmt_modify` bigint DEFAULT NULL,
    `is_comment` int DEFAULT NULL,
    `study_progress` double DEFAULT NULL,
    `study_item_set` varchar(255) DEFAULT NULL,
    `register_type` int DEFAULT NULL COMMENT '报名类型',
    `note_status` varchar(255) DEFAULT NULL,
    `note_flag` int DEFAULT NULL,
    `pay_type` varchar(255) DEFAULT NULL,
    `start_time` bigint DEFAULT NULL,
    `end_time` bigint DEFAULT NULL,
    `status` varchar(255) DEFAULT NULL,
    `teacher_id` bigint DEFAULT NULL,
    `parent_course_id` bigint DEFAULT NULL,
    `record_status` varchar(255) DEFAULT NULL,
    `title` varchar(255) DEFAULT NULL,
    `course_phase_type` int DEFAULT NULL,
    `end_status` int DEFAULT NULL,
    `is_play_back` int DEFAULT NULL,
    `ext` text DEFAULT NULL,
    `teach_duration_type` varchar(255) DEFAULT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `refund_order` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `gmt_create` int DEFAULT NULL,
    `gmt_modify` int DEFAULT NULL,
    `gmt_order` int DEFAULT NULL COMMENT '下单时间',
    `order_id` bigint DEFAULT NULL COMMENT '订单id',
    `order_title` varchar(255) DEFAULT NULL,
    `reason` int DEFAULT NULL COMMENT '退款原因（枚举值）',
    `description` text DEFAULT NULL COMMENT '退款原因描述',
    `total_fee` bigint DEFAULT NULL COMMENT '订单总金额(包含赠送课)',
    `limit_fee` bigint DEFAULT NULL COMMENT '订单实际金额',
    `refund_fee` bigint DEFAULT NULL,
    `service_fee` bigint DEFAULT NULL,
    `refund_type` int DEFAULT NULL COMMENT '退款类型（枚举值） -1旧数据，无法识别 1在线原路返回 2线下返回 3第三方渠道',
    `refund_channel` int DEFAULT NULL COMMENT '退款渠道',
    `third_refund_no` varchar(255) DEFAULT NULL COMMENT '第三方退款单号',
    `state` int DEFAULT NULL COMMENT '退款状态(枚举值) -1等待卖家同意 1卖家已退款 3特殊状态 4退款关闭',
    `gmt_refund` bigint DEFAULT NULL COMMENT '退款时间',
    `buyer_id` bigint DEFAULT NULL,
    `buyer_type` int DEFAULT NULL,
    `ext` text DEFAULT NULL COMMENT '扩展字段',
    `refund_tag_id` bigint DEFAULT NULL,
    `refundable_fee` bigint DEFAULT NULL COMMENT '可退金额',
    `return_state` int DEFAULT NULL COMMENT '是否返课 0未返课 1已返课',
    `gmt_return` bigint DEFAULT NULL,
    `refund_count` int DEFAULT 0 COMMENT '已退次数',
    `order_type` varchar(255) DEFAULT NULL COMMENT '订单类型',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `scholar_verify_record` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `scholar_id` bigint DEFAULT NULL,
    `verify_msg` varchar(255) DEFAULT NULL COMMENT '审核信息',
    `verify_user_id` bigint DEFAULT NULL COMMENT '管理员用户ID',
    `gmt_verify` bigint DEFAULT NULL COMMENT '管理员审核时间',
    `verify_status` int DEFAULT NULL COMMENT '审核结果 0：待审核 1：通过 2：不通过',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_constant` (
    `id` int NOT NULL AUTO_INCREMENT,
    `type` varchar(255) DEFAULT NULL COMMENT '类型',
    `name` varchar(255) DEFAULT NULL COMMENT '名称',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='常量表（老师来源等）';

CREATE TABLE IF NOT EXISTS `t_customer_distribute` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `req_id` varchar(255) DEFAULT NULL COMMENT '线索唯一ID',
    `name` varchar(255) DEFAULT NULL COMMENT '客户姓名',
    `mobile` varchar(255) DEFAULT NULL COMMENT '客户手机',
    `grade` varchar(255) DEFAULT NULL COMMENT '年级',
    `subject` varchar(255) DEFAULT NULL COMMENT '科目',
    `keyword` varchar(255) DEFAULT NULL COMMENT '关键词',
    `channel` varchar(255) DEFAULT NULL COMMENT '渠道',
    `gmt_create` bigint DEFAULT NULL COMMENT '进入时间',
    `gmt_pull` bigint DEFAULT NULL COMMENT '领取时间',
    `status` int DEFAULT NULL COMMENT '状态,1 未认领 2 已认领',
    `course_consultant` varchar(255) DEFAULT NULL COMMENT '待分配员工',
    `gmt_distribute` bigint DEFAULT NULL COMMENT '分配时间',
    `channel_id` int DEFAULT NULL COMMENT '渠道id',
    `group_id` int DEFAULT NULL COMMENT '分组id',
    `group_name` varchar(255) DEFAULT NULL COMMENT '分组名称',
    `gmt_modify` bigint DEFAULT NULL COMMENT '更新时间',
    `promotion_uid` bigint DEFAULT NULL COMMENT '推广人uid',
    `promotion_type` int DEFAULT NULL COMMENT '渠道类型 参考 ChannelTypeEnum',
    `area_code` int DEFAULT NULL COMMENT '关联的区域ID',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='公海池 分配池';

CREATE TABLE IF NOT EXISTS `t_discount_record` (
    `discount_id` bigint NOT NULL AUTO_INCREMENT COMMENT 'Id',
    `discount_type` varchar(255) DEFAULT NULL COMMENT '优惠类型',
    `user_id` bigint DEFAULT NULL COMMENT '用户id',
    `user_type` int DEFAULT NULL COMMENT '用户类型',
    `amount` bigint DEFAULT NULL COMMENT '金额(0.01元)',
    `biz_id` bigint DEFAULT NULL COMMENT '业务id',
    `composite_id` bigint DEFAULT NULL COMMENT '业务组合id',
    `gmt_create` bigint DEFAULT NULL COMMENT '创建时间(时间戳)',
    `gmt_modify` bigint DEFAULT NULL COMMENT '更新时间(时间戳)',
    PRIMARY KEY (`discount_id`),
    KEY `idx_biz_id` (`biz_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_order` (
    `order_id` bigint NOT NULL AUTO_INCREMENT COMMENT '订单id',
    `order_type` varchar(255) DEFAULT NULL COMMENT '订单来源',
    `ext_order_id` varchar(255) DEFAULT NULL COMMENT '对外关联id（如试听订单对应的学号）',
    `seller_id` bigint DEFAULT NULL COMMENT '实际支付方标识',
    `seller_type` int DEFAULT NULL COMMENT '实际支付方类型（0：学生 1：机构）',
    `buyer_id` bigint DEFAULT NULL COMMENT '购买的学生id',
    `buyer_type` int DEFAULT NULL COMMENT '购买方类型',
    `status` varchar(255) DEFAULT NULL COMMENT '订单状态（待支付，预定，失败，关闭,结算中断，已结算，已取消，已完成，待开课，交易成功，交易关闭）',
    `price` bigint DEFAULT NULL COMMENT '商品原单价',
    `amount` int DEFAULT NULL COMMENT '数量',
    `total_fee` bigint DEFAULT NULL COMMENT '原金额',
    `discount_fee` bigint DEFAULT NULL COMMENT '折扣减免金额',
    `discount_type` varchar(255) DEFAULT NULL COMMENT '折扣类型',
    `discount_id` bigint DEFAULT NULL COMMENT '折扣ID',
    `deal_charge` bigint DEFAULT NULL COMMENT '手续费',
    `gmt_create` bigint DEFAULT NULL COMMENT '创建时间戳',
    `gmt_modify` bigint DEFAULT NULL COMMENT '修改时间戳',
    `description` text DEFAULT NULL COMMENT '描述',
    `biz_id` bigint DEFAULT NULL COMMENT '业务id(如班级id)',
    `title` varchar(255) DEFAULT NULL COMMENT '名称',
    `ext` text DEFAULT NULL COMMENT '扩展字段',
    `order_class` int DEFAULT NULL COMMENT '报课时使用',
    `address_id` varchar(255) DEFAULT NULL COMMENT '报课时使用',
    `logistics_no` varchar(255) DEFAULT NULL COMMENT '报课时使用',
    `logistics_state` int DEFAULT NULL COMMENT '报课使用',
    `gmt_delivery` bigint DEFAULT NULL COMMENT '报课时使用',
    `pay_channel` varchar(255) DEFAULT NULL COMMENT '校区',
    `promoter_id` bigint DEFAULT NULL COMMENT '推广人',
    `promoter_type` int DEFAULT NULL COMMENT '推广人类型',
    `order_source` int DEFAULT NULL COMMENT '来源：线上线下手动',
    PRIMARY KEY (`order_id`),
    KEY `idx_biz_id` (`biz_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='订单表';

CREATE TABLE IF NOT EXISTS `t_order_item` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `order_id` bigint DEFAULT NULL COMMENT '订单id',
    `goods_id` bigint DEFAULT NULL COMMENT '商品id',
    `price` bigint DEFAULT NULL COMMENT '单价',
    `amount` int DEFAULT NULL COMMENT '数量',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='订单明细';

CREATE TABLE IF NOT EXISTS `t_order_trade_record` (
    `order_id` bigint NOT NULL AUTO_INCREMENT COMMENT '订单id',
    `buyer_pay` bigint DEFAULT NULL COMMENT '买家实际支付金额(0.01元)',
    `seller_get` bigint DEFAULT NULL COMMENT '商家实际到账金额(0.01元)',
    `deal_charge` bigint DEFAULT NULL COMMENT '实际交易手续费(0.01元)',
    `discount_id` bigint DEFAULT NULL COMMENT '最终抵扣本金',
    `discount_type` varchar(255) DEFAULT NULL COMMENT '抵扣类型',
    `discount_amount` bigint DEFAULT NULL COMMENT '最终抵扣金额',
    `create_time` bigint DEFAULT NULL COMMENT '创建时间(时间戳)',
    `modify_time` bigint DEFAULT NULL COMMENT '最大更新时间(时间戳)',
    PRIMARY KEY (`order_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_promotion_record` (
    `id` int NOT NULL AUTO_INCREMENT,
    `course_id` bigint DEFAULT NULL COMMENT '营销活动id',
    `order_id` bigint DEFAULT NULL COMMENT '当前阶段下单id',
    `promotion_from` int DEFAULT NULL COMMENT '活动来源',
    `promoter` bigint DEFAULT NULL COMMENT '推广者id',
    `promoter_type` int DEFAULT NULL COMMENT '推广者类型',
    `state` int DEFAULT NULL COMMENT '转介绍状态',
    `gmt_create` int DEFAULT NULL COMMENT '创建时间',
    `gmt_modify` int DEFAULT NULL COMMENT '最后一次修改订单的时间',
    `buyer_id` int DEFAULT NULL COMMENT '购买者id',
    `buyer_type` int DEFAULT NULL COMMENT '购买者类型',
    `course_phase` varchar(255) DEFAULT NULL COMMENT '转介绍阶段',
    `order_status` varchar(255) DEFAULT NULL COMMENT '下单的订单状态',
    `order_total_fee` int DEFAULT NULL COMMENT '订单金额',
    `real_course_id` bigint DEFAULT NULL,
    `playback_flag` int DEFAULT NULL COMMENT '回放标志',
    `inner_data` int DEFAULT NULL COMMENT '内部流转数据',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_recharge_form` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `user_id` bigint DEFAULT NULL,
    `user_type` int DEFAULT NULL,
    `account_id` bigint DEFAULT NULL,
    `account_type` varchar(255) DEFAULT NULL,
    `amount` bigint DEFAULT NULL,
    `amount_type` int DEFAULT NULL,
    `recharge_type` int DEFAULT NULL,
    `balance` bigint DEFAULT NULL,
    `payment_order_id` bigint DEFAULT NULL,
    `payment_order_type` int DEFAULT NULL,
    `pay_channel` int DEFAULT NULL,
    `gmt_paid` int DEFAULT NULL,
    `state` int DEFAULT NULL,
    `deal_charge_ratio` int DEFAULT NULL,
    `gmt_create` int DEFAULT NULL,
    `gmt_modify` int DEFAULT NULL,
    `withdraw_ratio` int DEFAULT NULL,
    `channel` int DEFAULT NULL,
    `gmt_expire` int DEFAULT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_source_constant` (
    `id` int NOT NULL AUTO_INCREMENT,
    `type` varchar(255) DEFAULT NULL COMMENT '类型',
    `name` varchar(255) DEFAULT NULL COMMENT '名称',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='来源常量表（学生来源）';

CREATE TABLE IF NOT EXISTS `t_teacher_distribution` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `name` varchar(255) DEFAULT NULL COMMENT '姓名',
    `mobile` varchar(255) DEFAULT NULL,
    `grade` varchar(255) DEFAULT NULL COMMENT '年级',
    `subject` varchar(255) DEFAULT NULL COMMENT '科目',
    `source_id` int DEFAULT NULL COMMENT '来源',
    `gmt_create` bigint DEFAULT NULL COMMENT '创建时间(秒)',
    `gmt_modify` bigint DEFAULT NULL COMMENT '修改时间(秒)',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='老师分配池';

CREATE TABLE IF NOT EXISTS `t_third_channel_trade` (
    `trade_no` bigint NOT NULL AUTO_INCREMENT,
    `out_trade_no` varchar(255) DEFAULT NULL,
    `pay_channel` varchar(255) DEFAULT NULL,
    `amount` bigint DEFAULT NULL,
    `pay_amount` bigint DEFAULT NULL,
    `user_id` bigint DEFAULT NULL,
    `user_type` int DEFAULT NULL,
    `pay_certs` varchar(255) DEFAULT NULL,
    `status` varchar(255) DEFAULT NULL,
    `biz_id` bigint DEFAULT NULL,
    `order_type` varchar(255) DEFAULT NULL,
    `gmt_create` bigint DEFAULT NULL,
    `gmt_modify` bigint DEFAULT NULL,
    `ext` text DEFAULT NULL,
    `channel` int DEFAULT NULL,
    `os` varchar(255) DEFAULT NULL,
    `strategy_channel` int DEFAULT NULL,
    `order_id` bigint DEFAULT NULL,
    PRIMARY KEY (`trade_no`),
    KEY `idx_biz_id` (`biz_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_third_channel_trade_refund_record` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `trade_no` varchar(255) DEFAULT NULL COMMENT '交易流水号',
    `refund_id` bigint DEFAULT NULL COMMENT '渠道退款ID',
    `refund_type` varchar(255) DEFAULT NULL COMMENT '退款类型',
    `amount` bigint DEFAULT NULL COMMENT '退款金额',
    `status` varchar(255) DEFAULT NULL COMMENT '退款状态',
    `create_time` bigint DEFAULT NULL COMMENT '创建时间',
    `modify_time` bigint DEFAULT NULL COMMENT '更新时间',
    `promoter` bigint DEFAULT NULL COMMENT '当前归属推客',
    `origin_promoter` bigint DEFAULT NULL COMMENT '原归属推客',
    `final_amount` bigint DEFAULT NULL COMMENT '最终退款金额',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `t_trade_account` (
    `account_id` bigint NOT NULL AUTO_INCREMENT COMMENT '账户id',
    `account_type` varchar(255) DEFAULT NULL COMMENT '账户类型 @JyxbAccountType',
    `user_id` bigint DEFAULT NULL COMMENT '用户id',
    `user_type` int DEFAULT NULL COMMENT '用户类型 @JyxbUserType',
    `balance` bigint DEFAULT NULL COMMENT '余额',
    PRIMARY KEY (`account_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='交易账户';

CREATE TABLE IF NOT EXISTS `t_trade_account_record` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `account_id` bigint DEFAULT NULL COMMENT '账户id',
    `user_id` bigint DEFAULT NULL COMMENT '用户id',
    `amount` bigint DEFAULT NULL COMMENT '金额',
    `gmt_create` bigint DEFAULT NULL COMMENT '创建时间(秒)',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='交易账户流水';

CREATE TABLE IF NOT EXISTS `t_trade_account_rel` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `account_id` bigint DEFAULT NULL COMMENT '账户id',
    `account_type` varchar(255) DEFAULT NULL COMMENT '账户类型 @JyxbAccountType',
    `user_id` bigint DEFAULT NULL COMMENT '用户id',
    `user_type` int DEFAULT NULL COMMENT '用户类型 @JyxbUserType',
    `peer_user_id` bigint DEFAULT NULL COMMENT '对方用户id（老师/机构）',
    `peer_user_type` int DEFAULT NULL COMMENT '对方用户类型 @JyxbUserType',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='交易子账户关系（学生与老师/机构）';

CREATE TABLE IF NOT EXISTS `t_user_order` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `user_id` bigint DEFAULT NULL COMMENT '用户id',
    `order_id` bigint DEFAULT NULL COMMENT '订单id',
    `gmt_create` bigint DEFAULT NULL COMMENT '创建时间(秒)',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户订单关系';

CREATE TABLE IF NOT EXISTS `t_withdraw_record` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `user_id` bigint DEFAULT NULL COMMENT '用户id',
    `user_type` int DEFAULT NULL COMMENT '用户类型 @JyxbUserType',
    `account_id` bigint DEFAULT NULL COMMENT '账户id',
    `account_type` varchar(255) DEFAULT NULL COMMENT '账户类型 @JyxbAccountType',
    `trade_no` varchar(255) DEFAULT NULL COMMENT '交易号',
    `third_channel_trade_no` bigint DEFAULT NULL COMMENT '原充值单号',
    `amount` bigint DEFAULT NULL COMMENT '退款金额',
    `deal_charge` bigint DEFAULT NULL COMMENT '手续费',
    `status` varchar(255) DEFAULT NULL COMMENT '状态 @WithdrawStatus',
    `ext` text DEFAULT NULL COMMENT '扩展信息(json)',
    `create_time` bigint DEFAULT NULL COMMENT '申请时间(秒)',
    `exec_time` bigint DEFAULT NULL COMMENT '执行时间(秒)',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='退款（提现）记录';

CREATE TABLE IF NOT EXISTS `t_write_off` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `recharge_id` bigint DEFAULT NULL COMMENT '充值明细id',
    `amount` bigint DEFAULT NULL COMMENT '核销金额(分)',
    `write_off_type` int DEFAULT NULL COMMENT '核销类型 @WriteOffTypeEnum',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='核销记录';

CREATE TABLE IF NOT EXISTS `user_admin_info` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `name` varchar(255) DEFAULT NULL COMMENT '姓名',
    `mobile` varchar(255) DEFAULT NULL,
    `department_id` bigint DEFAULT NULL COMMENT '部门id',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='后台管理员';

CREATE TABLE IF NOT EXISTS `user_admin_role` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `name` varchar(255) DEFAULT NULL COMMENT '角色名称',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='后台角色';

CREATE TABLE IF NOT EXISTS `user_department_info` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `name` varchar(255) DEFAULT NULL COMMENT '部门名称',
    `parent_id` bigint DEFAULT NULL COMMENT '上级部门id',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='后台部门';

CREATE TABLE IF NOT EXISTS `user_parent_basic_info` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `name` varchar(255) DEFAULT NULL COMMENT '姓名',
    `mobile` varchar(255) DEFAULT NULL COMMENT '手机号',
    `password` varchar(255) DEFAULT NULL,
    `v2_password` varchar(255) DEFAULT NULL,
    `address` varchar(255) DEFAULT NULL COMMENT '住址',
    `longitude` double DEFAULT NULL COMMENT '经度',
    `latitude` double DEFAULT NULL COMMENT '纬度',
    `gmt_register` bigint DEFAULT NULL COMMENT '注册时间',
    `gmt_last_modify` bigint DEFAULT NULL COMMENT '最后修改时间',
    `utdid` varchar(255) DEFAULT NULL COMMENT '设备id',
    `reserve1` varchar(255) DEFAULT NULL COMMENT '保留字段',
    `reserve2` varchar(255) DEFAULT NULL,
    `grade_id` bigint DEFAULT NULL,
    `portrait_url_id` bigint DEFAULT NULL,
    `portrait_url` varchar(1024) DEFAULT NULL,
    `sys_status` int DEFAULT NULL,
    `use_code` varchar(255) DEFAULT NULL,
    `invite_code` varchar(255) DEFAULT NULL,
    `account_balance` double DEFAULT NULL,
    `current_status` int DEFAULT NULL,
    `app_version` varchar(255) DEFAULT NULL,
    `province_id` bigint DEFAULT NULL,
    `gender` int DEFAULT NULL,
    `domain_code` int DEFAULT NULL,
    `reward_balance` double DEFAULT NULL,
    `personal_sign` text DEFAULT NULL COMMENT '个人签名',
    `ut_int_did` int DEFAULT NULL,
    `inner_stu` int DEFAULT NULL,
    `mobile_operator` varchar(255) DEFAULT NULL,
    `area_code` int DEFAULT NULL,
    `completed` int DEFAULT NULL,
    `user_area_code` int DEFAULT NULL,
    `name_spell` varchar(255) DEFAULT NULL,
    `attending_school` varchar(255) DEFAULT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_parent_ext_info` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `parent_id` bigint DEFAULT NULL,
    `level` int DEFAULT NULL,
    `invite_stu_num` int DEFAULT NULL,
    `invite_tea_num` int DEFAULT NULL,
    `accumulate_point` int DEFAULT NULL,
    `avail_point` int DEFAULT NULL,
    `online_course_time` int DEFAULT NULL,
    `series_course_time` int DEFAULT NULL,
    `course_time` int DEFAULT NULL,
    `fellow_num` int DEFAULT NULL,
    `teacher_num` int DEFAULT NULL,
    `speak_num` int DEFAULT NULL,
    `flower_send_num` int DEFAULT NULL,
    `flower_get_num` int DEFAULT NULL,
    `gmt_create` bigint DEFAULT NULL,
    `gmt_modify` bigint DEFAULT NULL,
    `recharge_cnt_adjust1` int DEFAULT NULL,
    `recharge_first_tradeno` bigint DEFAULT NULL,
    `recharge_first_amount` bigint DEFAULT NULL,
    `recharge_first_time` int DEFAULT NULL,
    `recharge_total_cnt` int DEFAULT NULL,
    `recharge_total_amount` int DEFAULT NULL,
    `seven_consume_amount` bigint DEFAULT NULL,
    `balance` bigint DEFAULT NULL,
    `seven_days_time` int DEFAULT NULL,
    `subjects` varchar(255) DEFAULT NULL,
    `seven_time` bigint DEFAULT NULL,
    `consume_amount` bigint DEFAULT NULL,
    `public_course_time` int DEFAULT NULL,
    `live_course_time` int DEFAULT NULL,
    `trial_listen_cnt` int DEFAULT NULL,
    `last_gmt_trial` int DEFAULT NULL,
    `demand_cnt` int DEFAULT NULL,
    `last_gmt_demand` int DEFAULT NULL,
    `last_gmt_voice_answer` int DEFAULT NULL,
    `tea_fans_amount` int DEFAULT NULL,
    `stu_fans_amount` int DEFAULT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_role_rela` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `user_id` bigint DEFAULT NULL COMMENT '管理员id',
    `role_id` bigint DEFAULT NULL COMMENT '角色id',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='管理员与角色的关系';

CREATE TABLE IF NOT EXISTS `user_scholar_basic_info` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `name` varchar(255) DEFAULT NULL COMMENT '姓名',
    `nick_name` varchar(255) DEFAULT NULL COMMENT '昵称',
    `mobile` varchar(255) DEFAULT NULL COMMENT '电话',
    `gender` int DEFAULT NULL COMMENT '性别',
    `age` int DEFAULT NULL COMMENT '年龄',
    `birthday` bigint DEFAULT NULL COMMENT '生日时间戳',
    `motherland_id` bigint DEFAULT NULL COMMENT '籍贯',
    `home_province_id` bigint DEFAULT NULL COMMENT '所在省份id',
    `home_city_id` bigint DEFAULT NULL COMMENT '所在城市id',
    `idcard_number` varchar(255) DEFAULT NULL COMMENT '身份证号',
    `stu_idcard_number` varchar(255) DEFAULT NULL COMMENT '学生证号码',
    `college_id` bigint DEFAULT NULL COMMENT '毕业院校id',
    `portrait_url_id` bigint DEFAULT NULL COMMENT '头像URL-id',
    `portrait_url` varchar(1024) DEFAULT NULL COMMENT '头像URL',
    `hobby` varchar(255) DEFAULT NULL COMMENT '兴趣爱好',
    `prefer_subject_ids` varchar(255) DEFAULT NULL COMMENT '更擅长的科目-id',
    `expert_subject_ids` varchar(255) DEFAULT NULL COMMENT '专长科目-id',
    `prefer_grade_ids` varchar(255) DEFAULT NULL COMMENT '可教授的年级',
    `major` varchar(255) DEFAULT NULL COMMENT '专业',
    `description` text DEFAULT NULL COMMENT '描述',
    `address` varchar(255) DEFAULT NULL COMMENT '住址',
    `longitude` double DEFAULT NULL COMMENT '经度',
    `latitude` double DEFAULT NULL COMMENT '纬度',
    `gaokao_score` int DEFAULT NULL COMMENT '高考分数',
    `idcard_url_ids` varchar(255) DEFAULT NULL COMMENT '身份证图片URL-id',
    `stu_idcard_url_ids` varchar(255) DEFAULT NULL COMMENT '学生证图片URL-id',
    `gmt_register` bigint DEFAULT NULL COMMENT '注册时间',
    `gmt_last_modify` bigint DEFAULT NULL COMMENT '上次修改时间',
    `utdid` varchar(255) DEFAULT NULL COMMENT 'utdid',
    `reserve1` varchar(255) DEFAULT NULL COMMENT '预留字段1',
    `reserve2` varchar(255) DEFAULT NULL COMMENT '预留字段2',
    `college_city_id` bigint DEFAULT NULL COMMENT '学校所在城市id',
    `verify_status` int DEFAULT NULL COMMENT '认证状态',
    `college_name` varchar(255) DEFAULT NULL COMMENT '毕业大学',
    `sys_status` int DEFAULT NULL COMMENT '系统用户状态',
    `use_code` varchar(255) DEFAULT NULL COMMENT '用户使用code',
    `invite_code` varchar(255) DEFAULT NULL COMMENT '用户邀请码',
    `boolean_flag` int DEFAULT NULL,
    `edu_level_id` bigint DEFAULT NULL COMMENT '用户学历-id',
    `occupy_id` bigint DEFAULT NULL COMMENT '用户职业',
    `graduate_college` varchar(255) DEFAULT NULL COMMENT '毕业院校',
    `app_version` varchar(255) DEFAULT NULL COMMENT 'app版本',
    `teach_age` int DEFAULT NULL COMMENT '教龄',
    `domain_code` int DEFAULT NULL COMMENT '所属域',
    `isolation_id` bigint DEFAULT NULL,
    `ext` text DEFAULT NULL COMMENT '扩展字段',
    `tags` text DEFAULT NULL,
    `province_id` bigint DEFAULT NULL,
    `country_id` int DEFAULT NULL,
    `inner_tea` int DEFAULT NULL,
    `mobile_operator` varchar(255) DEFAULT NULL,
    `area_code` int DEFAULT NULL,
    `completed` int DEFAULT NULL,
    `diploma_url_ids` varchar(255) DEFAULT NULL,
    `user_area_code` int DEFAULT NULL,
    `area_code_confirm` int DEFAULT NULL,
    `gmt_join` int DEFAULT NULL,
    `gmt_perfect` int DEFAULT NULL,
    `area_name` varchar(255) DEFAULT NULL,
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `user_union` (
    `id` int NOT NULL AUTO_INCREMENT COMMENT '工会id',
    `union_type` int DEFAULT NULL COMMENT '工会类型',
    `union_state` int DEFAULT NULL COMMENT '工会状态',
    `union_name` varchar(255) DEFAULT NULL COMMENT '工会名称',
    `union_grade_id` int DEFAULT NULL COMMENT '工会档次',
    `union_area_code` int DEFAULT NULL COMMENT '工会区域',
    `member_num` int DEFAULT NULL COMMENT '工会人数',
    `max_member_num` int DEFAULT NULL COMMENT '工会人数上限',
    `group_chat_id` varchar(255) DEFAULT NULL COMMENT '群组id',
    `gmt_create` int DEFAULT NULL COMMENT '创建时间',
    `gmt_modify` int DEFAULT NULL COMMENT '修改时间',
    `verify_status` int DEFAULT NULL COMMENT '审核状态',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `v3_online_course` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `scholar_id` bigint DEFAULT NULL,
    `parent_id` bigint DEFAULT NULL,
    `grade_id` bigint DEFAULT NULL,
    `subject_id` bigint DEFAULT NULL,
    `gmt_create` bigint DEFAULT NULL,
    `gmt_begin` bigint DEFAULT NULL,
    `gmt_end` bigint DEFAULT NULL,
    `gmt_last_tea_check` bigint DEFAULT NULL,
    `gmt_last_stu_check` bigint DEFAULT NULL,
    `price` double DEFAULT NULL,
    `status` int DEFAULT NULL,
    `end_by` int DEFAULT NULL,
    `scholar_get` double DEFAULT NULL,
    `parent_pay` double DEFAULT NULL,
    `deal_charge` double DEFAULT NULL,
    `parent_deal_charge` double DEFAULT NULL,
    `royalty_amount` double DEFAULT NULL,
    `trade_no` varchar(255) DEFAULT NULL,
    `stu_pic_ids` text DEFAULT NULL,
    `tea_pic_ids` text DEFAULT NULL,
    `note_pic_ids` text DEFAULT NULL,
    `launch_from` varchar(255) DEFAULT NULL,
    `audio_urls` text DEFAULT NULL,
    `note_status` int DEFAULT NULL,
    `stu_audio_name` varchar(255) DEFAULT NULL,
    `tea_audio_name` varchar(255) DEFAULT NULL,
    `stu_audio_url` varchar(1024) DEFAULT NULL,
    `tea_audio_url` varchar(1024) DEFAULT NULL,
    `white_board_url` varchar(1024) DEFAULT NULL,
    `im_id` bigint DEFAULT NULL,
    `channel_id` varchar(255) DEFAULT NULL,
    `data_channel_id` varchar(255) DEFAULT NULL,
    `note_flag` int DEFAULT NULL,
    `order_id` bigint DEFAULT NULL,
    `ppt_type` int DEFAULT NULL,
    `course_phase_type` int DEFAULT NULL,
    `end_status` int DEFAULT NULL,
    `is_deleted_by_tea` int DEFAULT NULL,
    `coupon_type` int DEFAULT NULL,
    `gift_total_income` bigint DEFAULT NULL,
    `num` int DEFAULT NULL,
    `ext` text DEFAULT NULL,
    PRIMARY KEY (`id`),
    KEY `idx_num` (`num`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `v3_parent_account` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `parent_id` bigint DEFAULT NULL,
    `exec_reason_id` bigint DEFAULT NULL,
    `amount` double DEFAULT NULL,
    `current_balance` double DEFAULT NULL,
    `deal_charge` double DEFAULT NULL,
    `status` int DEFAULT NULL,
    `gmt_execute` bigint DEFAULT NULL,
    `is_course` int DEFAULT NULL,
    `gmt_create` bigint DEFAULT NULL,
    `comment` varchar(255) DEFAULT NULL,
    `title` varchar(255) DEFAULT NULL,
    `trade_no` varchar(255) DEFAULT NULL,
    `course_type` int DEFAULT NULL,
    `biz_id` bigint DEFAULT NULL,
    `record_id` bigint DEFAULT NULL,
    `pay_type` varchar(255) DEFAULT NULL,
    `is_hidden` int DEFAULT NULL,
    `reason_id` int DEFAULT NULL,
    `order_id` bigint DEFAULT NULL,
    `promoter` bigint DEFAULT NULL,
    `promoter_type` int DEFAULT NULL,
    `source` int DEFAULT NULL,
    `ext` text DEFAULT NULL,
    PRIMARY KEY (`id`),
    KEY `idx_biz_id` (`biz_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS `v3_scholar_quiz` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `scholar_id` bigint DEFAULT NULL COMMENT '学员id',
    `quiz_no` varchar(255) DEFAULT NULL COMMENT '测试单号',
    `type` int DEFAULT NULL COMMENT '测试类型',
    `gmt_create` bigint DEFAULT NULL COMMENT '提交时间',
    `time_span` int DEFAULT NULL COMMENT '耗时(时间戳)',
    `gmt_begin` bigint DEFAULT NULL COMMENT '开始时间',
    `gmt_end` bigint DEFAULT NULL COMMENT '结束时间',
    `status` int DEFAULT NULL COMMENT '测试状态：未完成，完成，完成已审核',
    `score` int DEFAULT NULL COMMENT '得分',
    `verify_status` int DEFAULT NULL COMMENT '批改状态 待批改=0，已批改=1',
    `verify_user` varchar(255) DEFAULT NULL COMMENT '批改人',
    `verify_msg` varchar(255) DEFAULT NULL COMMENT '评语',
    `gmt_verify` bigint DEFAULT NULL COMMENT '批改时间',
    `channel_name` varchar(255) DEFAULT NULL COMMENT '渠道名',
    `channel_name_int_id` bigint DEFAULT NULL COMMENT '渠道名称ID',
    `gmt_analyze` int DEFAULT NULL COMMENT '分析状态 0：未分析 1：已分析',
    PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
