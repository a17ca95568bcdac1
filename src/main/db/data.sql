-- Schema and demo data of the app's database (assets/data.db, built from this script by build-android.sh).
-- user_version 5 = DBOperations.DATABASE_VERSION, so SQLiteOpenHelper does not run onUpgrade.
PRAGMA user_version = 5;

CREATE TABLE `Employees` (
	`IDEmployee`	INTEGER NOT NULL PRIMARY KEY,
	`Name`	TEXT,
	`Number`	TEXT,
	`Keyboard`	TEXT,
	`LastClocking`	TEXT
);
CREATE TABLE `EmployeesDemo` (
	`IDEmployee`	INTEGER NOT NULL PRIMARY KEY,
	`Name`	TEXT,
	`Number`	TEXT,
	`Keyboard`	TEXT,
	`LastClocking`	TEXT
);
CREATE TABLE `EmployeesTerminals` (
	`IDTerminalEmployees`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDEmployee`	INTEGER,
	FOREIGN KEY(`IDEmployee`) REFERENCES `Employees`(`IDEmployee`)
);
CREATE TABLE `EmployeesTerminalsDemo` (
	`IDTerminalEmployees`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDEmployee`	INTEGER,
	FOREIGN KEY(`IDEmployee`) REFERENCES `EmployeesDemo`(`IDEmployee`)
);
CREATE TABLE `EmployeesTemplates` (
	`IDTemplate`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDEmployee`	INTEGER,
	`Template`	BLOB,
	`Uploaded`	INTEGER,
	`Local`	INTEGER,
	FOREIGN KEY(`IDEmployee`) REFERENCES `Employees`(`IDEmployee`)
);
CREATE TABLE `EmployeesTemplatesDemo` (
	`IDTemplate`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDEmployee`	INTEGER,
	`Template`	BLOB,
	FOREIGN KEY(`IDEmployee`) REFERENCES `EmployeesDemo`(`IDEmployee`)
);
CREATE TABLE `FaceTemplates` (
	`IDTemplate`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDEmployee`	INTEGER,
	`Filename`	TEXT,
	`Uploaded`	INTEGER
);
CREATE TABLE `FaceTemplatesDemo` (
	`IDTemplate`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDEmployee`	INTEGER,
	`Filename`	TEXT
);
CREATE TABLE `Permissions` (
	`IDPermission`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDModule`	INTEGER,
	`Change`	INTEGER,
	`Value`	TEXT
);
CREATE TABLE `PermissionsDemo` (
	`IDPermission`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDModule`	INTEGER,
	`Change`	INTEGER,
	`Value`	TEXT
);
CREATE TABLE `Clockings` (
	`IDClocking`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDEmployee`	INTEGER,
	`Date`	TEXT,
	`Hour`	TEXT,
	`Reader`	INTEGER,
	`ReaderType`	INTEGER,
	`TerminalSerialNumber`	TEXT,
	`PunchType`	INTEGER,
	`Incident`	TEXT,
	`Latitude`	REAL,
	`Longitude`	REAL,
	`Collected`	INTEGER
);
CREATE TABLE `ProductionClockings` (
	`IDProductionClocking`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDEntity`	TEXT,
	`Date`	TEXT,
	`Hour`	TEXT,
	`Reader`	INTEGER,
	`ReaderType`	INTEGER,
	`TerminalSerialNumber`	TEXT,
	`PunchType`	INTEGER,
	`Latitude`	REAL,
	`Longitude`	REAL,
	`Collected`	INTEGER
);
CREATE TABLE `GeoFence` (
	`IDGeoFence`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`Latitude`	REAL,
	`Longitude`	REAL,
	`Radius`	REAL
);
CREATE TABLE `MACAddress` (
	`IDMACAddress`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`MACAddress`	TEXT
);
CREATE TABLE `ServiceSettings` (
	`IdServiceSettings`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`Hour1`	TEXT,
	`Hour2`	TEXT,
	`Mon`	INTEGER,
	`Tue`	INTEGER,
	`Wed`	INTEGER,
	`Thu`	INTEGER,
	`Fri`	INTEGER,
	`Sat`	INTEGER,
	`Sun`	INTEGER
);
CREATE TABLE `ClockingsDemo` (
	`IDClocking`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDEmployee`	INTEGER,
	`Date`	TEXT,
	`Hour`	TEXT,
	`Type`	TEXT,
	`ClockingType`	INTEGER
);
CREATE TABLE `DailyPlansDemo` (
	`IDDailyPlan`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDEmployee`	INTEGER,
	`Date`	TEXT,
	`Code`	TEXT,
	`Description`	TEXT,
	`Color`	INTEGER
);
CREATE TABLE `ResultsDemo` (
	`IDResult`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDEmployee`	INTEGER,
	`Date`	TEXT,
	`ResultType`	INTEGER,
	`Code`	TEXT,
	`Description`	TEXT,
	`Type`	TEXT,
	`Value`	REAL
);
CREATE TABLE `FlexibleResultsDemo` (
	`IDResult`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDEmployee`	INTEGER,
	`Date`	TEXT,
	`ResultType`	INTEGER,
	`Code`	TEXT,
	`Description`	TEXT,
	`Type`	TEXT,
	`Value`	REAL
);
CREATE TABLE `AttendancesDemo` (
	`IDAttendance`	INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE,
	`IDEmployee`	INTEGER,
	`State`	INTEGER,
	`Date`	TEXT
);

-- Demo data
INSERT INTO EmployeesDemo (IDEmployee, Name, Number, Keyboard, LastClocking) VALUES
	(1001, 'Ana Martins', '0001', '0001', '2026-12-16 08:02:11'),
	(1002, 'Bruno Costa', '0002', '0002', '2026-12-16 08:15:40'),
	(1003, 'Carla Sousa', '0003', '0003', '2026-12-16 09:01:05');
INSERT INTO EmployeesTerminalsDemo (IDEmployee) VALUES (1001), (1002), (1003);

-- Every window, changeable. Clocking windows: bit 0 switches the employee step on, bits 1-5 are the
-- identification methods (face, NFC, card reader, keypad, fingerprint); production and incidents
-- add a switch and three methods (NFC, card reader, keypad) for each further step.
INSERT INTO PermissionsDemo (IDModule, Change, Value) VALUES
	(2010, 1, '1'), (2020, 1, '1'), (2030, 1, '1'), (2040, 1, '1'), (2050, 1, '1'), (2060, 1, '1'),
	(2070, 1, '1'), (2071, 1, '1'), (2072, 1, '1'),
	(2073, 1, '3F'), (2074, 1, '3FFFFFF'), (2075, 1, '3FF'), (2076, 1, '3F'),
	(2077, 1, '1'), (2078, 1, '1'), (2079, 1, '1'), (2080, 1, '1');

INSERT INTO ClockingsDemo (IDEmployee, Date, Hour, Type, ClockingType) VALUES
	(1001, '2026-12-16', '08:02:11', 'ENT', 1), (1001, '2026-12-16', '12:30:00', 'SAI', 1),
	(1001, '2026-12-16', '13:30:00', 'ENT', 1), (1001, '2026-12-16', '17:31:20', 'SAI', 1),
	(1002, '2026-12-16', '08:15:40', 'ENT', 1), (1002, '2026-12-16', '17:00:02', 'SAI', 1),
	(1003, '2026-12-16', '09:01:05', 'ENT', 1);
INSERT INTO DailyPlansDemo (IDEmployee, Date, Code, Description, Color) VALUES
	(1001, '2026-12-16', 'N1', 'Normal 08:00-17:30', -16744448),
	(1002, '2026-12-16', 'N1', 'Normal 08:00-17:30', -16744448),
	(1003, '2026-12-16', 'N2', 'Tarde 09:00-18:00', -16776961);
INSERT INTO ResultsDemo (IDEmployee, Date, ResultType, Code, Description, Type, Value) VALUES
	(1001, '2026-12-16', 0, 'HN', 'Horas normais', NULL, 8.5),
	(1001, '2026-12-16', 1, NULL, NULL, 'Presença', 8.5),
	(1002, '2026-12-16', 0, 'HN', 'Horas normais', NULL, 7.75),
	(1002, '2026-12-16', 0, 'AT', 'Atraso', NULL, 0.25),
	(1002, '2026-12-16', 1, NULL, NULL, 'Presença', 7.75);
INSERT INTO FlexibleResultsDemo (IDEmployee, Date, ResultType, Code, Description, Type, Value) VALUES
	(1001, '2026-12-15', 0, 'HN', 'Horas normais', NULL, 8.0),
	(1001, '2026-12-16', 0, 'HN', 'Horas normais', NULL, 8.5),
	(1001, '2026-12-16', 1, NULL, NULL, 'Presença', 16.5),
	(1002, '2026-12-16', 0, 'AT', 'Atraso', NULL, 0.25);
INSERT INTO AttendancesDemo (IDEmployee, State, Date) VALUES
	(1001, 1, '2026-12-16 13:30:00'), (1002, 0, '2026-12-16 17:00:02'), (1003, 1, '2026-12-16 09:01:05');
