-- Tables of the data layer, in their plainest working form (PostgreSQL).
CREATE SEQUENCE t_id_seq;

-- user settings (GridConfigDAO, ISVService) and filter schemes (SchemeQuery)
CREATE TABLE T_BAS_USERCONFIG (
    FUSERCONFIGID varchar(36) PRIMARY KEY,
    FKEY varchar(200) NOT NULL,
    FUSERID bigint NOT NULL,
    FSETTING text
);
CREATE TABLE T_BAS_FILTERSCHEME (
    FSCHEMEID varchar(36) PRIMARY KEY,
    FFORMID varchar(100),
    FSCHEMENAME varchar(200),
    FUSERID bigint,
    FISDEFAULT char(1),
    FSCHEME text,
    FISSHARE char(1),
    FNEXTENTRYSCHEME char(1),
    FSEQ int,
    FENTRYENTITY varchar(100),
    FISFIXED char(1),
    FCREATETIME timestamp,
    FMODIFYTIME timestamp,
    FISF7 char(1),
    FORG varchar(100),
    FBATCHFILTER text
);
CREATE TABLE T_BAS_FILTERSCHEME_L (
    FPKID varchar(36) PRIMARY KEY,
    FID varchar(36),
    FLOCALEID varchar(10),
    FNAME varchar(200),
    FDESCRIPTION varchar(500),
    FSCHEMEID varchar(36)
);
CREATE TABLE T_BAS_SHAREFILTERSCHEME (
    FID bigint PRIMARY KEY,
    FSCHEMEID varchar(36),
    FSHARETIME timestamp
);
CREATE TABLE T_BAS_SCHEMESHAREUSERS (
    FPKID bigint PRIMARY KEY,
    FID bigint,
    FBASEDATAID bigint,
    FISDEFAULT char(1)
);

-- runtime metadata (EntityMetadataCache): each entity as JSON in FData
CREATE TABLE t_meta_entitydesign (FNumber varchar(100) PRIMARY KEY, FBizAppId varchar(100), FData text);

-- the ISV record (ISVService) and form signs (ISVService, MetaSignService), _H those before an upgrade
CREATE TABLE T_BAS_ISV (FISVID varchar(100), FTYPE varchar(100), FNAME varchar(200), FID varchar(100));
CREATE TABLE T_BAS_METASIGN (FID bigint PRIMARY KEY, FNUMBER varchar(200), FSIGN text);
CREATE TABLE T_BAS_METASIGN_H (FID bigint PRIMARY KEY, FNUMBER varchar(200), FSIGN text);

-- base-data reference checks (BaseDataCheckRefrence) and the bd_ignorerefcheck entity
CREATE TABLE t_meta_objecttyperef (
    FObjectTypeId varchar(100),
    FRefObjectTypeId varchar(100),
    FTableName varchar(100),
    FFieldName varchar(100),
    FAssttypeId varchar(100),
    FSqlLoadIdByTime text,
    PRIMARY KEY (FObjectTypeId, FRefObjectTypeId, FTableName, FFieldName)
);
CREATE TABLE t_meta_mainentityinfo (FId varchar(100) PRIMARY KEY, FTableName varchar(100), FPkFieldName varchar(100));
CREATE TABLE t_meta_bizapp (FId varchar(100) PRIMARY KEY, FDBRoute varchar(100));
CREATE TABLE t_bas_flex (FId bigint PRIMARY KEY, FFormId varchar(100));
CREATE TABLE t_bas_flex_property (
    FId bigint,
    FFlexField varchar(100),
    FValueSource varchar(100),
    FAssistantType varchar(100),
    PRIMARY KEY (FId, FFlexField)
);
CREATE TABLE t_bd_ignorerefcheck (
    FId bigint PRIMARY KEY,
    FEntityNumber varchar(100),
    FBaseEntityNumber varchar(100),
    FIgnoreAll char(1) DEFAULT '0',
    FEnable char(1) DEFAULT '1'
);
INSERT INTO t_meta_entitydesign (FNumber, FData) VALUES ('bd_ignorerefcheck', '{"name":"bd_ignorerefcheck","type":"main",'
    || '"alias":"t_bd_ignorerefcheck","dbRoute":"basedata","pk":"id","properties":[{"name":"id","alias":"fid","type":"long"},'
    || '{"name":"entitynumber","alias":"fentitynumber","type":"string"},'
    || '{"name":"baseentitynumber","alias":"fbaseentitynumber","type":"string"},'
    || '{"name":"ignoreall","alias":"fignoreall","type":"boolean"},{"name":"enable","alias":"fenable","type":"boolean"}]}');
