-- The example's user, databases and physical tables; run as root.
CREATE USER IF NOT EXISTS 'jl'@'%' IDENTIFIED BY 'jl';
CREATE DATABASE IF NOT EXISTS jl_ds0;
CREATE DATABASE IF NOT EXISTS jl_ds1;
GRANT ALL ON jl_ds0.* TO 'jl'@'%';
GRANT ALL ON jl_ds1.* TO 'jl'@'%';
CREATE TABLE IF NOT EXISTS jl_ds0.t_order_0 (order_id BIGINT PRIMARY KEY, user_id BIGINT, status VARCHAR(32));
CREATE TABLE IF NOT EXISTS jl_ds0.t_order_1 LIKE jl_ds0.t_order_0;
CREATE TABLE IF NOT EXISTS jl_ds1.t_order_0 LIKE jl_ds0.t_order_0;
CREATE TABLE IF NOT EXISTS jl_ds1.t_order_1 LIKE jl_ds0.t_order_0;
CREATE TABLE IF NOT EXISTS jl_ds1.t_item_0 (item_id BIGINT PRIMARY KEY);
CREATE TABLE IF NOT EXISTS jl_ds1.t_item_1 LIKE jl_ds1.t_item_0;
CREATE TABLE IF NOT EXISTS jl_ds1.t_item_2 LIKE jl_ds1.t_item_0;
