-- Test rows for the ipos database: empties the service tables, then loads the template rows,
-- stores, guides, levels, a coupon type, a product and two members.
TRUNCATE TABLE ipos_customer;
TRUNCATE TABLE ipos_vip;
TRUNCATE TABLE ipos_viplb;
TRUNCATE TABLE ipos_vipfw;
TRUNCATE TABLE ipos_vplsz;
TRUNCATE TABLE ipos_dianyuan;
TRUNCATE TABLE com_base_kehu;
TRUNCATE TABLE region;
TRUNCATE TABLE com_base_shangpin;
TRUNCATE TABLE ipos_czklb;
TRUNCATE TABLE ipos_czk;
TRUNCATE TABLE ipos_czkfw;
TRUNCATE TABLE ipos_czksp;
TRUNCATE TABLE ipos_czkspmx;
TRUNCATE TABLE ipos_czkzcd;
TRUNCATE TABLE ipos_czkzcdmx;
TRUNCATE TABLE ipos_czkzcdfw;
TRUNCATE TABLE ipos_czkzcdtf;
TRUNCATE TABLE ipos_czkzcdsp;
TRUNCATE TABLE ipos_vipfq;
TRUNCATE TABLE ipos_vipfqmx;
TRUNCATE TABLE c_singlevouchers;
INSERT INTO ipos_customer(id, qy_id, vip) VALUES (1, 1, 1);
INSERT INTO ipos_vip(id, qy, fklx_id, zk) VALUES (5, 1, 1, 1.00);
INSERT INTO com_base_kehu(id, pid, khdm, khmc, sx1dm, province_id, city_id, district_id) VALUES
  (1, 100, 'S001', 'Store One', 1, 11, 1101, 110101),
  (2, 100, 'S002', 'Store Two', 2, 11, 1101, 110101);
INSERT INTO region(region_id, region_name) VALUES (11, 'Beijing'), (1101, 'Beijing City'), (110101, 'Dongcheng');
INSERT INTO ipos_dianyuan(id, dydm) VALUES (1, 'G001'), (2, 'G002');
INSERT INTO ipos_viplb(id, lbdm, xl_id, zk) VALUES (1, 'L1', 1, 0.95), (2, 'L2', 2, 0.90);
INSERT INTO ipos_czklb(id, lbdm, lbmc, spzk, lqzk, bds, lqlx) VALUES (1, 'C100', 'Cash 100', 1.00, 1.00, 0, 1);
INSERT INTO com_base_shangpin(id, spdm, bzsj) VALUES (1, 'SP001', 199.00);
INSERT INTO ipos_customer(id, gkdm, gkmc, zd_id, sj) VALUES (2, 'KY13900000001', 'Member A', 1, '13900000001'),
  (3, 'KY13900000002', 'Member B', 1, '13900000002');
INSERT INTO ipos_vip(id, pid, vpdm, vpmc, xl_id, lb_id, gk_id, org_id, zd_id, sszd_id, dqjf, sj) VALUES
  (6, 2, 'KY13900000001', 'Member A', 1, 1, 2, 100, 1, 1, 50, '13900000001'),
  (7, 3, 'KY13900000002', 'Member B', 1, 1, 3, 100, 1, 1, 0, '13900000002');
