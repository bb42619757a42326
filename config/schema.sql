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
