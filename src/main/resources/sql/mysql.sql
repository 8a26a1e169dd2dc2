-- DICOM cache database (MariaDB/MySQL; the same DDL serves PostgreSQL, whose unquoted names fold to lower case): the tables DicomCacheService fills when DicomService.db
-- is set and the SQL lists read. Column order follows the cache's INSERT ... VALUES order.
CREATE TABLE PatientLevel (PatNam varchar(64), PatID varchar(64) NOT NULL PRIMARY KEY, PatBirDat int,
  PatBirTim float, PatSex varchar(16), NumPatRelStu int, NumPatRelSer int, NumPatRelIma int,
  InsertDate int, InsertTime float, Owner varchar(16), GroupName varchar(16), Priv varchar(9),
  OtherIDs varchar(255));
CREATE TABLE StudyLevel (StuDat int, StuTim float, AccNum varchar(64), StuID varchar(64),
  StuInsUID varchar(64) NOT NULL PRIMARY KEY, RefPhyNam varchar(64), StuDes varchar(64),
  PatAge varchar(4), PatSiz varchar(16), PatWei varchar(16), NumStuRelSer int, NumStuRelIma int,
  InsertDate int, InsertTime float, Owner varchar(16), GroupName varchar(16), Priv varchar(9),
  PatParent varchar(64), Modalities varchar(255), Source varchar(64), proc varchar(64));
CREATE TABLE SeriesLevel (Modality varchar(16), SerNum varchar(12),
  SerInsUID varchar(64) NOT NULL PRIMARY KEY, ProNam varchar(64), SerDes varchar(64),
  BodParExa varchar(16), ViePos varchar(16), NumSerRelIma int, InsertDate int, InsertTime float,
  Owner varchar(16), GroupName varchar(16), Priv varchar(9), StuParent varchar(64), SerDat int,
  SerTim int);
CREATE TABLE ImageLevel (ImaNum varchar(12), SOPInsUID varchar(64) NOT NULL PRIMARY KEY,
  SOPClaUID varchar(64), SamPerPix int, PhoInt varchar(16), Row int, Col int, BitAll int,
  BitSto int, PixRep int, PatOri varchar(16), InsertDate int, InsertTime float, Owner varchar(16),
  GroupName varchar(16), Priv varchar(9), SerParent varchar(64), SliceLoc varchar(32), Frames int,
  Label varchar(64));
CREATE TABLE InstanceTable (ImageUID varchar(64) NOT NULL, RespondingTitle varchar(16),
  Medium varchar(64), Path varchar(255), Size int, Transfer varchar(64));
