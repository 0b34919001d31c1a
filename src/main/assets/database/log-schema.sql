-- Schema of the bundled log database (database/LOG.db), opened by DAL as "LOG": DAL.AddLogItem,
-- getLogs and SelectLogDBRowsCount, and LogDBHandler's trim by Primery_Key. No data is preloaded.
-- auto_vacuum: the trim deletes rows when the file passes 1 MiB, and the file must shrink with them.
-- Rebuild: python3 -c "import sqlite3; c=sqlite3.connect('LOG.db'); c.executescript(open('log-schema.sql').read()); c.close()"
PRAGMA auto_vacuum = FULL;
CREATE TABLE Logs (Primery_Key INTEGER PRIMARY KEY AUTOINCREMENT, UserName TEXT, Log_Level TEXT, Date TEXT, DeviceInfo TEXT, Error_Message TEXT, Stack TEXT, Exception TEXT, Origin TEXT);
PRAGMA user_version = 10;
