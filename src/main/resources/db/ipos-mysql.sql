-- ERP MySQL database (ipos): the tables and columns that the services read and write.
-- Dates filled through unix_timestamp() are INT unix seconds.

CREATE TABLE IF NOT EXISTS ipos_customer (
  id INT AUTO_INCREMENT PRIMARY KEY,
  gkdm VARCHAR(64), gkmc VARCHAR(64), gkmc2 VARCHAR(64), qy_id INT, org_id INT,
  dj_zd INT, zd_id INT, jddy_id INT, dy_id INT, vip INT, xb INT, sr1 INT, yb VARCHAR(16),
  sj VARCHAR(32), dh VARCHAR(32), birth VARCHAR(8), dz VARCHAR(255), jdrq INT,
  email VARCHAR(128), zjh VARCHAR(32), bz VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS ipos_vip (
  id INT AUTO_INCREMENT PRIMARY KEY,
  pid INT, vpdm VARCHAR(64), vpmc VARCHAR(64), xl_id INT, lb_id INT, gk_id INT, org_id INT,
  ssorg_id INT, zd_id INT, status INT, qy INT, qyrq INT, dqjf INT, jdrq INT, bz VARCHAR(255),
  lastchanged DATETIME, zddm VARCHAR(64), gkdm VARCHAR(64), fklx_id INT, sj VARCHAR(32), sr1 INT,
  birth VARCHAR(8), sszd_id INT, zk DECIMAL(12,2), jsdy INT, syfw INT, jfsyfw INT, yxrq INT
);

CREATE TABLE IF NOT EXISTS ipos_viplb (
  id INT AUTO_INCREMENT PRIMARY KEY,
  lbdm VARCHAR(64), xl_id INT, zk DECIMAL(12,2)
);

CREATE TABLE IF NOT EXISTS ipos_vipfw (
  pid INT, org_id INT, zd_id INT
);

CREATE TABLE IF NOT EXISTS ipos_vplsz (
  id INT AUTO_INCREMENT PRIMARY KEY,
  pid INT, tn_id INT, vp_id INT, vpdm VARCHAR(64), vpmc VARCHAR(64), czmc VARCHAR(255), czsj INT,
  zddm VARCHAR(64), zd_id INT, zdmc VARCHAR(64), lastchanged DATETIME, dy_id INT, xl_id INT,
  lb_id INT, yyrq INT, jfcz INT, jf INT, qmjf INT, yxjf INT, lxdj VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS ipos_dianyuan (
  id INT AUTO_INCREMENT PRIMARY KEY,
  dydm VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS com_base_kehu (
  id INT AUTO_INCREMENT PRIMARY KEY,
  pid INT, khdm VARCHAR(64), khmc VARCHAR(64), sx1dm INT,
  province_id INT, city_id INT, district_id INT
);

CREATE TABLE IF NOT EXISTS region (
  region_id INT, region_name VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS com_base_shangpin (
  id INT AUTO_INCREMENT PRIMARY KEY,
  spdm VARCHAR(64), bzsj DECIMAL(12,2)
);

CREATE TABLE IF NOT EXISTS ipos_czklb (
  id INT AUTO_INCREMENT PRIMARY KEY,
  lbdm VARCHAR(64), lbmc VARCHAR(64), spzk DECIMAL(12,2), lqzk DECIMAL(12,2), bds INT, lqlx INT
);

CREATE TABLE IF NOT EXISTS ipos_czk (
  id INT AUTO_INCREMENT PRIMARY KEY,
  czkdm VARCHAR(64), status INT, qy INT, dqje DECIMAL(12,2), czje DECIMAL(12,2), zcje DECIMAL(12,2),
  lb_id INT, syfw INT, lqzk DECIMAL(12,2), lqlx INT, org_id INT, zd_id INT, vip_id INT,
  sj VARCHAR(32), qyrq INT, ksrq INT, gk_id INT, cz_yxrq INT, sysp INT, spzk DECIMAL(12,2), bds INT
);

CREATE TABLE IF NOT EXISTS ipos_czkfw (
  pid INT, org_id INT, zd_id INT, lastchanged DATETIME
);

CREATE TABLE IF NOT EXISTS ipos_czksp (
  id INT AUTO_INCREMENT PRIMARY KEY,
  pid INT, spms VARCHAR(255), jtsp INT, tn_id INT, xh INT
);

CREATE TABLE IF NOT EXISTS ipos_czkspmx (
  pid INT, tn_id INT, xh INT, sp_id INT, spdm VARCHAR(64), ckj DECIMAL(12,2)
);

CREATE TABLE IF NOT EXISTS ipos_czkzcd (
  id INT AUTO_INCREMENT PRIMARY KEY,
  djbh VARCHAR(64), rq INT, lb_id INT, syfw INT, sysp INT, je DECIMAL(12,2), dj DECIMAL(12,2),
  bmqz VARCHAR(16), bmcd INT, zdjz INT, yxrq INT, zksl INT, zkje DECIMAL(12,2), tfsl INT,
  tfje DECIMAL(12,2), csmm1 VARCHAR(16), lqzk DECIMAL(12,2), lqlx INT, tfzdjz INT, sp INT, tf INT,
  spr VARCHAR(64), zdrq INT, org_id INT, ksrq INT, jhfs INT, spzk DECIMAL(12,2), yxqx INT, kjjf INT
);

CREATE TABLE IF NOT EXISTS ipos_czkzcdmx (
  pid INT, czkdm VARCHAR(64), state INT, csmm1 VARCHAR(16), yxrq INT, org_id INT, zd_id INT,
  bh INT, bz VARCHAR(255), yxqx INT
);

CREATE TABLE IF NOT EXISTS ipos_czkzcdfw (
  pid INT, org_id INT, lastchanged DATETIME
);

CREATE TABLE IF NOT EXISTS ipos_czkzcdtf (
  pid INT, org_id INT, tfr VARCHAR(64), tf INT, tfrq INT, yxrq INT, lastchanged DATETIME
);

CREATE TABLE IF NOT EXISTS ipos_czkzcdsp (
  id INT AUTO_INCREMENT PRIMARY KEY,
  pid INT, spms VARCHAR(255), jtsp INT, spjs INT
);

CREATE TABLE IF NOT EXISTS ipos_vipfq (
  id INT AUTO_INCREMENT PRIMARY KEY,
  djbh VARCHAR(64), rq INT, org_id INT, zd_id INT, xl_id INT, lb_id INT, kjjf INT, vpsl INT,
  rq_start INT, rq_end INT, yxrq_kz INT, czklb_id INT, sp INT, bz VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS ipos_vipfqmx (
  pid INT, vp_id INT, vpdm VARCHAR(64), vpmc VARCHAR(64), sj VARCHAR(32), gk_id INT, dqjf INT,
  lqdm VARCHAR(64), yxrq INT, je DECIMAL(12,2), qyrq INT, bz VARCHAR(255), pwd VARCHAR(16), kjjf INT
);

CREATE TABLE IF NOT EXISTS c_singlevouchers (
  VOU_TYPENO VARCHAR(64), BATCHNO VARCHAR(64), TICKNAME VARCHAR(64), VOUCHERS_NO VARCHAR(64),
  VOU_TYPE INT, AMT_ACOUNT DECIMAL(12,2), VOU_DIS DECIMAL(12,2), START_DATE VARCHAR(8),
  VALID_DATE VARCHAR(8), CREATIONDATE DATETIME, MODIFIEDDATE DATETIME
);

-- stored-value cards and gift cards (handlers without a route)
CREATE TABLE IF NOT EXISTS recharge_card (
  recharge_card_id VARCHAR(64), vip_id VARCHAR(64), name_vip VARCHAR(64), mobile_vip VARCHAR(32),
  amount DECIMAL(12,2), give_amount DECIMAL(12,2), card_status INT, t_bizcr DATETIME, t_bizmd DATETIME,
  valid INT, valid_date DATETIME
);

CREATE TABLE IF NOT EXISTS recharge_card_consume (
  id INT AUTO_INCREMENT PRIMARY KEY,
  order_no VARCHAR(64), type INT, recharge_card_id VARCHAR(64), amount DECIMAL(12,2),
  give_amount DECIMAL(12,2), consume_date DATETIME, t_bizcr DATETIME, t_bizmd DATETIME, valid INT,
  current_amount DECIMAL(12,2), currnent_give_amount DECIMAL(12,2), order_time DATETIME
);

CREATE TABLE IF NOT EXISTS recharge_card_give (
  type INT, recharge_card_id VARCHAR(64), amount DECIMAL(12,2), give_amount DECIMAL(12,2),
  give_date DATETIME, t_bizcr DATETIME, t_bizmd DATETIME, valid INT, current_amount DECIMAL(12,2),
  currnent_give_amount DECIMAL(12,2), give_or_receive_card VARCHAR(64), record_no VARCHAR(64), give_status INT
);

CREATE TABLE IF NOT EXISTS recharge_card_refund (
  refund_no VARCHAR(64), vip_id VARCHAR(64), name_vip VARCHAR(64), mobile_vip VARCHAR(32),
  recharge_card_id VARCHAR(64), amount DECIMAL(12,2), give_amount DECIMAL(12,2), apply_user VARCHAR(64),
  refund_date DATETIME, remarks VARCHAR(255), t_bizcr DATETIME, t_bizmd DATETIME, valid INT
);

CREATE TABLE IF NOT EXISTS def_gift_card_detail (
  card_no VARCHAR(64), password VARCHAR(64), updatebalance DECIMAL(12,2), balance DECIMAL(12,2),
  consumer VARCHAR(64), order_no VARCHAR(64), status VARCHAR(16), validity_time DATETIME,
  type VARCHAR(16), created_date DATETIME, creater VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS def_storage_card_detail (
  card_no VARCHAR(64), vip_name VARCHAR(64), sex VARCHAR(8), phone VARCHAR(32), updatebalance DECIMAL(12,2),
  balance DECIMAL(12,2), transferperson VARCHAR(64), donee VARCHAR(64), storedcardno VARCHAR(64),
  documentno VARCHAR(64), backtype VARCHAR(16), type VARCHAR(16), remark VARCHAR(255), creater VARCHAR(64),
  created_date DATETIME, modifier VARCHAR(64), modified_date DATETIME, corp_code VARCHAR(64)
);

-- template rows that opencard copies: qy_id and vip from customer 1, qy and fklx_id from vip 5
INSERT IGNORE INTO ipos_customer(id, qy_id, vip) VALUES (1, 1, 1);
INSERT IGNORE INTO ipos_vip(id, qy, fklx_id, zk) VALUES (5, 1, 1, 1.00);
