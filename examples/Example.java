/*
 * Runs an end-to-end walk through the platform on the current thread. It sets the user, recreates
 * three tables on the basedata route and registers two entity designs in the meta tables, then
 * loads them as entity types. It saves two materials with entry rows and lists them through a
 * query. A reference from the order table's material column is registered, an order pointing at
 * the first material is saved, and both materials are checked for references. Finally a one-column
 * grid layout is saved and read back.
 */
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.list.query.impl.SqlQuery;
import kd.bos.userconfig.GridConfigDAO;

/**
 * Defines a base-data entity with an entry, saves two records, lists them, checks a reference and
 * keeps a grid layout, printing what each call answers.
 */
public class Example {

    public static void main(String[] args) {
        // Set first, so that the later calls on this thread find a user in the request context.
        RequestContext.get().setUserId("1001");
        // Dropping first lets a rerun start from empty tables instead of failing on create.
        DB.execute(DBRoute.basedata, "drop table if exists t_ex_material, t_ex_material_e, t_ex_order", null);
        DB.execute(DBRoute.basedata, "create table t_ex_material (fid bigint primary key, fnumber varchar(50));"
                + " create table t_ex_material_e (fentryid bigint primary key, fid bigint, fqty decimal(10,2));"
                + " create table t_ex_order (fid bigint primary key, fmaterialid bigint)", null);
        // The old ex_ designs and the material's entity info are removed before inserting, so a
        // rerun adds no duplicates. The backslash makes the underscore literal instead of a
        // one-character wildcard.
        DB.execute(DBRoute.meta, "delete from t_meta_entitydesign where FNumber like 'ex\\_%'; delete from t_meta_mainentityinfo"
                + " where FId = 'ex_material'; insert into t_meta_mainentityinfo values ('ex_material', 't_ex_material', 'fid')", null);
        // The two placeholders take the designs in order. ex_material is base data with an entry
        // entryentity stored in t_ex_material_e, and ex_order keeps its material property as a
        // long in fmaterialid.
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (FNumber, FData) values ('ex_material', ?), ('ex_order', ?)", new Object[] {
            "{\"name\":\"ex_material\",\"type\":\"basedata\",\"alias\":\"t_ex_material\",\"dbRoute\":\"basedata\",\"properties\":["
                + "{\"name\":\"id\",\"alias\":\"fid\",\"type\":\"long\"},{\"name\":\"number\",\"alias\":\"fnumber\",\"type\":\"string\"},"
                + "{\"name\":\"entryentity\",\"type\":\"entry\",\"alias\":\"t_ex_material_e\",\"properties\":["
                + "{\"name\":\"id\",\"alias\":\"fentryid\",\"type\":\"long\"},{\"name\":\"qty\",\"alias\":\"fqty\",\"type\":\"decimal\"}]}]}",
            "{\"name\":\"ex_order\",\"type\":\"main\",\"alias\":\"t_ex_order\",\"dbRoute\":\"basedata\",\"properties\":["
                + "{\"name\":\"id\",\"alias\":\"fid\",\"type\":\"long\"},{\"name\":\"material\",\"alias\":\"fmaterialid\",\"type\":\"long\"}]}"});
        BasedataEntityType material = (BasedataEntityType) EntityMetadataCache.getDataEntityType("ex_material");
        MainEntityType order = EntityMetadataCache.getDataEntityType("ex_order");

        // M-001 gets two entry rows, qty 2 and 3; M-002 gets one, qty 5.
        DynamicObject first = material(material, "M-001", 2, 3);
        DynamicObject second = material(material, "M-002", 5);
        BusinessDataWriter.save(material, new Object[] {first, second});
        System.out.println("saved ids: " + first.getPkValue() + ", " + second.getPkValue());

        QueryBuilder builder = new QueryBuilder();
        builder.setEntityName("ex_material");
        builder.setEntityType(material);
        // Entry fields are reached by the dotted path entryentity.qty; rows sort by number, then
        // by qty within it.
        builder.setSelectFields("id,number,entryentity.qty");
        builder.setOrderBys("number,entryentity.qty");
        builder.setLimit(10);
        for (DynamicObject row : new SqlQuery().getData(builder)) {
            System.out.println("listed: " + row.get("number") + " qty " + row.get("entryentity.qty"));
        }

        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // create fills the base side from material and the referencing side from order but leaves
        // the column empty, so it is set on the next line.
        BaseDataRefenceKey key = BaseDataRefenceKey.create(material, order);
        key.setRefCol("fmaterialid");
        checker.createOrUpdateRefStatus(Collections.singletonList(key));
        DynamicObject orderRow = order.createInstance();
        // Only M-001's key goes into an order, so M-002 has no referencing row.
        orderRow.set("material", first.getPkValue());
        BusinessDataWriter.save(order, new Object[] {orderRow});
        System.out.println("M-001 referenced: " + checker.isRefrenced(material, first.getPkValue()));
        System.out.println("M-002 referenced: " + checker.isRefrenced(material, second.getPkValue()));

        GridConfigurationRow column = new GridConfigurationRow();
        column.setFieldKey("number");
        column.setWidth(120);
        GridConfigDAO grid = new GridConfigDAO();
        // The layout is saved under the entity and entry key, then read back with the same pair,
        // and the first returned row is taken.
        grid.saveGridConfig("ex_material", "entryentity", Arrays.asList(column));
        GridConfigurationRow read = grid.getGridConfig("ex_material", "entryentity").get(0);
        System.out.println("grid layout read back: " + read.getFieldKey() + " width " + read.getWidth() + " hidden " + read.isHidden());
    }

    /**
     * Builds an unsaved material with the number and one entry row per quantity; with no
     * quantities it has no entries.
     */
    static DynamicObject material(BasedataEntityType type, String number, int... qtys) {
        DynamicObject obj = type.createInstance();
        obj.set("number", number);
        for (int qty : qtys) {
            // The entry's row type comes from the item type of the entryentity property.
            DynamicObject entry = ((EntryProp) type.getProperty("entryentity")).getItemType().createInstance();
            entry.set("qty", new BigDecimal(qty));
            obj.getDynamicObjectCollection("entryentity").add(entry);
        }
        return obj;
    }
}
