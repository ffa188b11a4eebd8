-- Example input of the outside systems for the JYXB jobs (class and order records, binlog sync): rows of the JYXB databases (`jiayouxueba`,
-- `jiayouxuebaGoods`) as the JYXB application would have written them, and the customer center's numbers of the two
-- parents' mobiles (so that the CrmCall example can name the customer). Not part of the program; load before a run:
--   mariadb -uroot < stubs/jyxb-example.sql      (safe to load again)

-- 年级、科目（content_item_list：3 年级，4/9 科目）
INSERT IGNORE INTO jiayouxueba.content_item_list (id, type, item_index, content) VALUES
    (9100021, 3, 91, '示例三年级'), (9100022, 4, 91, '示例数学'), (9100023, 4, 92, '示例英语');

-- 家长（学生）、学霸（老师）
INSERT IGNORE INTO jiayouxueba.user_parent_basic_info (id, name, mobile, gmt_register, grade_id, gender) VALUES
    (9100001, '示例学生一', '13900091001', 1600000000, 9100021, 0),
    (9100002, '示例学生二', '13900091002', 1650000000, 9100021, 1);
INSERT IGNORE INTO jiayouxueba.user_scholar_basic_info (id, name, nick_name, mobile, gmt_register) VALUES
    (9100011, '示例老师', '王老师', '13900091011', 1600000000), (9100012, '示例老师二', '李老师', '13900091012', 1600000000);
INSERT IGNORE INTO jiayouxueba.user_parent_ext_info (id, parent_id, subjects) VALUES
    (9100051, 9100001, '示例数学_示例英语_示例未知科目'), (9100052, 9100002, '示例英语');
INSERT IGNORE INTO jiayouxueba.t_customer_distribute (id, name, mobile, grade, subject, channel, gmt_create) VALUES
    (9100031, '示例分发一改', '13900091003', '示例三年级', '示例英语', '家有学霸注册', 1700000000),
    (9100032, '示例分发二', '13900091004', '示例三年级', '示例英语', '家有学霸注册', 1700000000);
INSERT IGNORE INTO jiayouxueba.t_teacher_distribution (id, name, mobile, grade, subject, source_id, gmt_create) VALUES
    (9100041, '示例老师', '13900091011', '示例三年级', '示例数学', 3, 1700000000),
    (9100042, '示例分发老师', '13900091013', '示例三年级', '示例数学', 5, 1700000000);

-- 学生一的上课：1对1正价课、试听课；直播大班课（课程、小课、听课卡、听课记录）；免费公开课；临时小班课
INSERT IGNORE INTO jiayouxueba.v3_online_course (id, scholar_id, parent_id, grade_id, subject_id, gmt_begin, gmt_end,
    price, parent_pay, scholar_get, deal_charge, status) VALUES
    (9100101, 9100011, 9100001, 9100021, 9100022, 1700000000, 1700003600, 100, 100, 80, -20, 4),
    (9100102, 9100011, 9100001, 9100021, 9100022, 1700100000, 1700101800, 0, 0, 0, 0, 4);
INSERT IGNORE INTO jiayouxueba.course_plan (id, title, course_type, teacher, grade, subject, price, start_time, end_time) VALUES
    (9100201, '示例数学大班课', 'live-course', 9100011, 9100021, 9100022, 50, 1700000000, 1700864000);
INSERT IGNORE INTO jiayouxueba.class_item (id, course_id, title, start_time, end_time, price, `index`) VALUES
    (9100301, 9100201, '第一讲', 1700000000, 1700003600, 5, 1);
INSERT IGNORE INTO jiayouxueba.course_listen_card (id, user_id, course_id, course_type, sub_course_id, gmt_create) VALUES
    (9100401, 9100001, 9100201, 'live-course', 9100301, 1700000000),
    (9100402, 9100001, 9100201, 'public-course', NULL, 1700000100);
INSERT IGNORE INTO jiayouxueba.lesson_listen_record (id, course_id, student_id, grade_id, subject_id, start_time, end_time,
    price, total_fee, scholar_get, deal_charge, teacher_id, course_type, sub_course_id) VALUES
    (9100501, 9100201, 9100001, 9100021, 9100022, 1700000000, 1700001800, 30, 30, 24, -6, 9100011, 'team-class', 9100301);

-- 学生一的订单：通用充值（三方交易、余额账户）、余额购买课程、三方购买商品、退费
INSERT IGNORE INTO jiayouxueba.v3_parent_account (id, parent_id, amount, is_course, gmt_create, title, comment, trade_no,
    reason_id, biz_id, order_id, status) VALUES
    (9100601, 9100001, 200, 0, 1700000000, '通用充值', '微信支付', '9100000000601', 2001, NULL, NULL, 0),
    (9100602, 9100001, -50, 1, 1700000100, '购买课程', '余额', '9100000000602', 6003, NULL, NULL, 0),
    (9100603, 9100001, -20, 0, 1700000200, '购买商品', '微信支付', '9100000000603', 6005, 9100901, NULL, 0);
INSERT IGNORE INTO jiayouxueba.t_third_channel_trade (trade_no, pay_channel, amount, pay_amount, user_id, user_type, status,
    biz_id, gmt_create) VALUES
    (9100000000601, 'wechat', 20000, 20000, 9100001, 0, 'success', 9100701, 1700000000);
INSERT IGNORE INTO jiayouxueba.t_trade_account (account_id, account_type, user_id, user_type, balance) VALUES
    (9100701, 'balance', 9100001, 0, 15000);
INSERT IGNORE INTO jiayouxueba.course_intent (id, order_id, course_id) VALUES (9100801, 9100000000602, 9100201);
INSERT IGNORE INTO jiayouxuebaGoods.goods_info (id, goods_name) VALUES (9100901, '示例学习机');
INSERT IGNORE INTO jiayouxueba.t_withdraw_record (id, user_id, user_type, trade_no, amount, deal_charge, status, ext,
    create_time, exec_time) VALUES
    (9101001, 9100001, 0, 'W9101001', 30, 1, 'success', '{"reason": "时间冲突", "comment": "退回余额"}', 1700000300, 1700000400);

-- 客户中心：两个家长手机号的客户编号
INSERT IGNORE INTO customer_center.customer_mobile (biz_id, mobile, customer_num) VALUES
    (1, '13900091001', 'CCJYXBEXAMPLE0001'), (1, '13900091002', 'CCJYXBEXAMPLE0002');
INSERT IGNORE INTO customer_center.customer (biz_id, customer_num, mobile1) VALUES
    (1, 'CCJYXBEXAMPLE0001', '13900091001'), (1, 'CCJYXBEXAMPLE0002', '13900091002');

-- 老师课程统计：王老师（学霸 9100011）的一条评价（课程见上面的 v3_online_course）
INSERT IGNORE INTO jiayouxueba.course_appraise (id, course_id, teacher_id, student_id, score, gmt_appraise, is_delete) VALUES
    (9101101, 9100101, 9100011, 9100001, 5, 1700102000, 0);
