-- Stand-in for the host platform: the two tables of its metadata database that the module reads.
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fbizcloudid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_meta_menuruntime (fid VARCHAR(36) PRIMARY KEY, fappid VARCHAR(36), fformid VARCHAR(36));
