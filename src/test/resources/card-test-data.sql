-- Test rows for the stored-value-card and gift-card tables.
TRUNCATE TABLE recharge_card;
TRUNCATE TABLE recharge_card_consume;
TRUNCATE TABLE recharge_card_give;
TRUNCATE TABLE recharge_card_refund;
TRUNCATE TABLE def_gift_card_detail;
TRUNCATE TABLE def_storage_card_detail;
INSERT INTO recharge_card(recharge_card_id, vip_id, amount, give_amount, card_status, valid) VALUES
  ('RC001', 'KY13900000001', 100.00, 20.00, 1, 1),
  ('RC002', 'KY13900000002', 10.00, 0.00, 1, 1);
INSERT INTO recharge_card_consume(id, order_no, type, recharge_card_id, amount, give_amount, valid) VALUES
  (1, 'O001', 4, 'RC001', 5.00, 0.00, 1);
INSERT INTO recharge_card_give(type, recharge_card_id, amount, give_amount, valid, give_or_receive_card, record_no, give_status) VALUES
  (1, 'RC001', 10.00, 0.00, 1, 'RC002', 'R001', 0);
