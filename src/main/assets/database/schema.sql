-- Schema of the bundled user database (database/ClickMobile.db), as SQLiteDB expects it at
-- DATABASE_VERSION 10 (all onUpgrade steps already applied). Business collection tables and
-- their MVRelated_* tables are created at run time from the server schemes; no data is preloaded.
-- Rebuild: python3 -c "import sqlite3; c=sqlite3.connect('ClickMobile.db'); c.executescript(open('schema.sql').read()); c.close()"
CREATE TABLE Collections (Collection_ID INTEGER, Collection_Name TEXT, Scheme TEXT, CM_Last_Updated TEXT, CM_Last_Updated_ILC NUMERIC NOT NULL DEFAULT 0, CM_LastPurged TEXT);
CREATE TABLE Settings (Settings_Name TEXT, Settings_Value TEXT, CM_Last_Updated TEXT);
CREATE TABLE DirtyProperties (id INTEGER PRIMARY KEY AUTOINCREMENT, Collection_ID TEXT, ObjectKey INTEGER, PropertyID TEXT, PropertyValue TEXT, ChangeSet INTEGER, CM_isDeleted TEXT, Action INTEGER, CM_isIndirect TEXT NOT NULL DEFAULT 'false');
CREATE TABLE CreatedObject (id INTEGER PRIMARY KEY AUTOINCREMENT, TempKey INTEGER, MobileKey TEXT, NewKey INTEGER, Collection TEXT);
CREATE TABLE TempKeyReference (id INTEGER PRIMARY KEY AUTOINCREMENT, TempKey INTEGER, RelevantTable TEXT, RelevantColumn TEXT);
CREATE TABLE Draft (Identifier TEXT, ScreenName TEXT, ObjectKey INTEGER, JsonData TEXT);
CREATE TABLE Locations (Latitude REAL, Longitude REAL, Altitude REAL, Heading REAL, Speed REAL, Accuracy REAL, Timestamp REAL);
CREATE TABLE Metrics (ID INTEGER PRIMARY KEY AUTOINCREMENT, Duration INTEGER, Context TEXT, Operation TEXT, AdditionalParams TEXT, StartAt INTEGER, Feature TEXT NOT NULL DEFAULT '', Message TEXT NOT NULL DEFAULT '');
CREATE TABLE `LocalPushMessages` ( `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, `notification_id` INTEGER NOT NULL, `class_name` TEXT NOT NULL, `data` TEXT NOT NULL );
CREATE TABLE `Geofence` ('_id' INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,'CurrentDaoCollection' TEXT NOT NULL,'CurrentDaoKey'INTEGER NOT NULL,'NextDaoCollection' TEXT NOT NULL,'NextDaoKey' INTEGER NOT NULL,'CreateAt' INTEGER NOT NULL,'Latitude' REAL NOT NULL,'Longitude' REAL NOT NULL,'Enter' INTEGER NOT NULL,'Exit' INTEGER NOT NULL,'Dwell' INTEGER NOT NULL);
PRAGMA user_version = 10;
