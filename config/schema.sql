-- Database, user and tables of the robot extension: the plainest form that every query in the code runs on.
CREATE DATABASE IF NOT EXISTS robot DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'robot'@'localhost' IDENTIFIED BY 'robot';
CREATE USER IF NOT EXISTS 'robot'@'127.0.0.1' IDENTIFIED BY 'robot';
GRANT ALL PRIVILEGES ON robot.* TO 'robot'@'localhost';
GRANT ALL PRIVILEGES ON robot.* TO 'robot'@'127.0.0.1';
USE robot;

CREATE TABLE IF NOT EXISTS account (
    id INT PRIMARY KEY,
    nick VARCHAR(64),
    portrait VARCHAR(255),
    password VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS group_member (
    groupId INT,
    uid INT,
    parentId INT,
    partnerLev INT,
    lev INT,
    autoscore INT,
    hp INT,
    PRIMARY KEY (groupId, uid)
);

CREATE TABLE IF NOT EXISTS group_member_log (
    groupId INT,
    uid INT,
    pid INT,
    time INT,
    win INT,
    round INT,
    score INT
);

CREATE TABLE IF NOT EXISTS room_rec_log (
    gid INT,
    uid INT,
    parentId INT,
    roomid VARCHAR(16),
    rec_key VARCHAR(64),
    time INT
);

CREATE TABLE IF NOT EXISTS group_hp_log (
    gid INT,
    uid INT,
    mgr_id INT,
    reason INT,
    hp INT,
    cur_hp INT,
    pid INT,
    roomid VARCHAR(16),
    round INT,
    info VARCHAR(255),
    time INT
);
