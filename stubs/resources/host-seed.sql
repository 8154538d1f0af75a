-- Stand-in for the LMS host's own tables: created and filled once, when the stand-in database is new.
CREATE TABLE HOST_USERS (id VARCHAR(32) PRIMARY KEY, user_name VARCHAR(64) UNIQUE, given_name VARCHAR(64),
  family_name VARCHAR(64), email VARCHAR(128), batch_uid VARCHAR(64), password VARCHAR(128));
CREATE TABLE HOST_COURSES (id VARCHAR(32) PRIMARY KEY, course_id VARCHAR(64) UNIQUE, title VARCHAR(128),
  is_available BOOLEAN, batch_uid VARCHAR(64), is_organization BOOLEAN, row_status VARCHAR(16));
CREATE TABLE HOST_MEMBERSHIPS (id VARCHAR(32) PRIMARY KEY, course_id VARCHAR(32), user_id VARCHAR(32),
  role VARCHAR(16), is_available BOOLEAN);
CREATE TABLE HOST_CONTENTS (id VARCHAR(32) PRIMARY KEY, title VARCHAR(128));
CREATE TABLE HOST_COURSE_ROLES (identifier VARCHAR(16) PRIMARY KEY, course_name VARCHAR(64));
CREATE TABLE HOST_NAV_APPS (label VARCHAR(128), course_enabled BOOLEAN);
CREATE TABLE HOST_PROPERTIES (name VARCHAR(128) PRIMARY KEY, prop_value VARCHAR(128));
CREATE TABLE HOST_PLUGINS (vendor VARCHAR(32), handle VARCHAR(32), version VARCHAR(32));
CREATE TABLE HOST_EXTRA_INFO (info_name VARCHAR(64), info_key VARCHAR(64), info_value VARCHAR(1024));
CREATE TABLE HOST_USER_REGISTRY (user_id VARCHAR(32), reg_key VARCHAR(64), reg_value VARCHAR(256),
  PRIMARY KEY (user_id, reg_key));
CREATE TABLE HOST_MAIL (id INT AUTO_INCREMENT PRIMARY KEY, mail_from VARCHAR(128), mail_to VARCHAR(128),
  subject VARCHAR(256), body VARCHAR(4096), sent_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
CREATE TABLE HOST_LINEITEMS (pk INT AUTO_INCREMENT PRIMARY KEY, course_id VARCHAR(32), name VARCHAR(128),
  points_possible REAL, type VARCHAR(64));
CREATE TABLE HOST_SCORES (lineitem_id VARCHAR(32), course_membership_id VARCHAR(32), grade VARCHAR(32),
  PRIMARY KEY (lineitem_id, course_membership_id));

-- Passwords are kept hashed as the host's SecurityUtil hashes them (SHA-256, lower-case hex).
INSERT INTO HOST_USERS VALUES
  ('_1_1', 'inst', 'Ada', 'Lovelace', 'ada@school.example', 'EMP-001', LOWER(RAWTOHEX(HASH('SHA-256', 'teach')))),
  ('_2_1', 'ta', 'Alan', 'Turing', 'alan@school.example', 'EMP-002', LOWER(RAWTOHEX(HASH('SHA-256', 'assist')))),
  ('_3_1', 'stu1', 'Grace', 'Hopper', 'grace@school.example', 'STU-003', LOWER(RAWTOHEX(HASH('SHA-256', 'learn1')))),
  ('_4_1', 'stu2', 'Edsger', 'Dijkstra', '', 'STU-004', LOWER(RAWTOHEX(HASH('SHA-256', 'learn2')))),
  ('_5_1', 'stu3', 'Barbara', 'Liskov', 'barbara@school.example', 'STU-005', LOWER(RAWTOHEX(HASH('SHA-256', 'learn3'))));
INSERT INTO HOST_COURSES VALUES
  ('_1_1', 'BIO-101-F26', 'Biology', TRUE, 'BIO-101-F26', FALSE, 'ENABLED'),
  ('_2_1', 'CHEM-200-F26', 'Chemistry', FALSE, 'CHEM-200-F26', FALSE, 'ENABLED'),
  ('_3_1', 'CLUB-CHESS', 'Chess Club', TRUE, 'CLUB-CHESS', TRUE, 'DISABLED');
INSERT INTO HOST_MEMBERSHIPS VALUES
  ('_1_1', '_1_1', '_1_1', 'P', TRUE), ('_2_1', '_2_1', '_1_1', 'P', TRUE), ('_3_1', '_3_1', '_1_1', 'P', TRUE),
  ('_4_1', '_1_1', '_2_1', 'T', TRUE), ('_5_1', '_1_1', '_3_1', 'S', TRUE), ('_6_1', '_1_1', '_4_1', 'S', TRUE),
  ('_7_1', '_1_1', '_5_1', 'S', FALSE);
INSERT INTO HOST_CONTENTS VALUES ('_1_1', 'Week 1');
INSERT INTO HOST_COURSE_ROLES VALUES ('P', 'Instructor'), ('T', 'Teaching Assistant'), ('S', 'Student');
INSERT INTO HOST_NAV_APPS VALUES ('Course Polling Tools', TRUE);
INSERT INTO HOST_PROPERTIES VALUES ('bbconfig.version.number', '9.1.110082.0'), ('vxi.bbuid', 'bb_bb60');
INSERT INTO HOST_PLUGINS VALUES ('mac', 'cydarel', '2.4.1');
