#!/usr/bin/env bash
# Installs MariaDB when missing, starts it when it is not running, creates the ipos
# database and its user, and loads the ERP schema. The tests and the start both use it.
set -euo pipefail
cd "$(dirname "$0")"
SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo

if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
  $SUDO apt-get install -y mariadb-server || { $SUDO apt-get update && $SUDO apt-get install -y mariadb-server; }
fi

if ! $SUDO mariadb-admin ping >/dev/null 2>&1; then
  $SUDO service mariadb start
fi

$SUDO mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS ipos CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'ipos'@'localhost' IDENTIFIED BY 'ipos';
GRANT ALL PRIVILEGES ON ipos.* TO 'ipos'@'localhost';
SQL
$SUDO mariadb ipos < src/main/resources/db/ipos-mysql.sql
