#!/usr/bin/env bash
# Installs and starts, as root, the servers that tools.cache and tools.db use: memcached on
# 127.0.0.1:11211 (xmcache.properties) and MariaDB with the database and user of db.properties.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq memcached mariadb-server >/dev/null
pgrep -x memcached >/dev/null || memcached -d -u root -l 127.0.0.1 -p 11211
service mariadb start
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS backend;
CREATE USER IF NOT EXISTS 'backend'@'127.0.0.1' IDENTIFIED BY 'backend';
GRANT ALL ON backend.* TO 'backend'@'127.0.0.1';
SQL
