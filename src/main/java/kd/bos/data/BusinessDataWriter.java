/*
 * Writes entity data through the ORM data manager and then evicts the affected entries from the
 * entity cache. Save and update both hand the entities to the data manager for the entity type,
 * tag a trace span and evict by the main-table primary keys read from each entity's PK snapshot.
 * When no keys are found, they evict by the type's filter instead. For base-data types inside a
 * transaction, the same eviction runs again when the transaction ends. Deletes call the data
 * manager inside a required transaction and then evict the deleted keys; the filter-based delete
 * first queries the matching keys and then uses the key-based delete.
 */
package kd.bos.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 实体数据保存帮助类
 * <p>
 *     保存后清除缓存且返回保存的数据实体。 使用该类进行数据库操作时更适合系统开发者
 * </p>
 */
@SdkPublic
@ScriptDeprecated
public class BusinessDataWriter {
	
	/**
	 * Used only by the error paths of the transaction cache listener below.
	 */
	private static final Log logger = LogFactory.getLog(BusinessDataWriter.class);
	
	/**
	 * Span type shared by the save, update and delete spans; the parameter names below are tag
	 * keys attached only when a span is realtime.
	 */
	private static final String SPAN_TYPE_WRITER = "datawriter";
    private static final String SPAN_METHOD_SAVE = "save";
    private static final String SPAN_METHOD_UPDATE = "update";
    private static final String SPAN_METHOD_DELETE = "delete";
    private static final String SPAN_PARAM_TYPENAME = "type.name";
    private static final String SPAN_PARAM_TYPE = "type";
    private static final String SPAN_PARAM_DATA = "data";
    private static final String SPAN_PARAM_DATA_SIZE = "data.size";
    private static final String SPAN_PARAM_OPTION = "option";

	/**
	 * 清除dt当前租户缓存
	 *
	 * @param dt
	 *            要清除缓存的数据实体类型
	 */
	public static void clearDataEntityCache(IDataEntityType dt) {
		// Evicts by the whole type rather than by particular keys, unlike the removeByPrimaryKey
		// calls used after writes.
		DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
		cacheManager.removeByDt();
	}
	
    /**
     * 保存数据实体数据
     * <p>
     *     提交后清除缓存,返回保存的数据实体
     * </p>
     * <pre>
     *     {@code
     *     //获取需要保存的数据实体类型
     *     FormMetadata metadata = (FormMetadata) MetadataServiceHelper.getDataEntityType("测试表格式"); 
     *     //获取保存数据实体数据
     *     ICRUDEntityData data = ORMHelper.create(metadata);
     *     //调用保存数据方法
     *     BusinessDataWriter.save(metadata, new Object[]{data}); 
     *     }
     * </pre>
     *
     * @param dt            要保存的数据实体类型
     * @param dataEntities 要保存的数据实体数据 实体数据 仅支持单对象：ICRUDEntityData、ICratEntityData、EntityData、
     *                    DynamicObject
     * @param option       保存参数
     * @return 返回保存的数据实体
     */
    public static Object[] save(IDataEntityType dt, Object[] dataEntities, OperateOption option) {
        // A null array fails with the parameter name as message, while an empty array is returned
        // as is, so no span, key assignment or cache work happens.
        if (dataEntities == null) {
          throw new IllegalArgumentException("dataEntities");
        } 
        if (dataEntities.length == 0) {
          return dataEntities;
        } 

        // A blank alias means there is no physical table to write to; the check runs before any
        // key assignment or write, and dt.getName() fills the message placeholder.
        if (StringUtils.isBlank(dt.getAlias())) {
            String errMessage = ResManager.loadKDString("实体%s物理表名为空，无法保存数据。", "BusinessDataWriter_0", "bos-dao");
            throw new KDBizException(new ErrorCode("BusinessDataWriter_0", errMessage), dt.getName());
        }
        
        // try-with-resources closes the span even when the save throws.
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_WRITER, SPAN_METHOD_SAVE)) {
            // The costly tags holding the data, option and type are recorded only for realtime
            // spans, while entityNumber and dataCount are always added.
            if (span.isRealtime()) {
                span.addTag(SPAN_PARAM_TYPENAME, dt.getName());
                span.addLocaleTag(SPAN_PARAM_DATA_SIZE, dataEntities.length);
                span.addLocaleTag(SPAN_PARAM_OPTION, option);
                span.addLocaleTag(SPAN_PARAM_TYPE, dt);
                span.addLocaleTag(SPAN_PARAM_DATA, dataEntities);
            }
            span.addTag("entityNumber", dt.getName());
            span.addTag("dataCount", String.valueOf(dataEntities.length));

          // One holder is reused for both lookups, and each flag changes only when
          // tryGetVariableValue reports that the variable is present.
          RefObject<String> opValue = new RefObject<String>();

          // 是否立即提交快照状态 default: true
          boolean commitPkSnapshot = true;
          // 是否移除缓存数据 default: true
          boolean removeDataCache = true;
          // With a null option both flags stay true; Boolean.parseBoolean accepts "true" in any
          // case, so "TRUE" gives true but "yes" or "1" gives false.
          if (option != null) {
              if (option.tryGetVariableValue("orm_commitPkSnapshot", opValue)) {
                commitPkSnapshot = Boolean.parseBoolean(opValue.getValue());
              }
              if (option.tryGetVariableValue("orm_removeDataCache", opValue)) {
                removeDataCache = Boolean.parseBoolean(opValue.getValue());
              }
          } 
          
          // The sequence reader on the type's DB route is asked to set primary keys on the
          // entities before their PK snapshots are read and before anything is saved.
          DBRoute route = new DBRoute(dt.getDBRouteKey());
          SequenceReader seqReader = new SequenceReader(route);
          seqReader.autoSetPrimaryKey(dataEntities, dt);
          
          // The keys are read before dataManager.save, so they do not depend on what the save does
          // to the snapshots.
          Object[] updatePks = getUpdatePks(dt, dataEntities);
          
          IDataManager dataManager = DataManagerUtils.getDataManager(dt);
          // The current request user and the caller's option, which may be null, are given to the
          // manager before the save.
          dataManager.setCurrentUserId(RequestContext.get().getUserId());
          dataManager.setOption(option);
          
          dataManager.save(dataEntities, commitPkSnapshot);
          DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
          // With removeDataCache false, neither the immediate eviction nor the transaction
          // listener is set up.
          if (removeDataCache) {
            // 清除该数据对应的缓存
        	if(updatePks.length > 0) {
        		cacheManager.removeByPrimaryKey(updatePks);
        	} else {
        		cacheManager.removeByFilterDt();
        	}
            // Repeats the eviction when the transaction ends, for base-data types inside a
            // transaction only.
            addTXDataEntityCacheListener(dt, updatePks);
          } 
          // Returns the same array it received; its entities may now carry the keys set above.
          return dataEntities;
        }
    }

	/**
	 * @param dt
	 *            要保存的数据实体类型
	 * @param dataEntities
	 *            要保存的数据实体数据 ,实体数据 仅支持单对象：ICRUDEntityData、ICratEntityData、EntityData、
	 *            DynamicObject
	 * @param commitPkSnapshot
	 *            commitPkSnapshot 是否重置持久化快照 default:true
	 * @return 返回保存的数据实体
	 */
	public static Object[] save(IDataEntityType dt, Object[] dataEntities, boolean commitPkSnapshot) {
		// The flags are stored as "true"/"false" strings so that the main overload can parse them
		// back; cache removal is always requested here.
		OperateOption option = OperateOption.create();
		option.setVariableValue("orm_commitPkSnapshot", String.valueOf(commitPkSnapshot));
		option.setVariableValue("orm_removeDataCache", String.valueOf(true));
		return save(dt, dataEntities, option);
	}


	/**
	 * @param dt
	 *            要保存的数据实体类型
	 * @param dataEntities
	 *            要保存的数据实体数据 ,实体数据 仅支持单对象：ICRUDEntityData、ICratEntityData、EntityData、
	 *            DynamicObject
	 * @return 返回保存的数据实体
	 */
	public static Object[] save(IDataEntityType dt, Object[] dataEntities) {
		// Defaults commitPkSnapshot to true, which also keeps cache removal on.
		return save(dt, dataEntities, true);
	}

	/**
	 * 修改数据实体数据
	 * <p>仅适用于基础字段更新，改方法不支持更新复杂属性的数据结构。如单据体数据、基础资料扩展字段等更新</p>
	 * <pre>
	 *     {@code
	 *     //1.获取需要修改的实体类型
	 *     IDataEntityType dt = MetadataServiceHelper.getDataEntityType("pe_section_title");
	 *     //2.获取需要修改的实体数据
	 *     ICRUDEntityData ed = ORMHelper.create(dt);
	 *     //3.假设name 为该实体的数据属性
	 *     ed.set("name", "zhangsan", Locale.zh_CN)
	 *     //4.调用更新
	 *     BusinessDataWriter.update(dt, new Object[]{ed})
	 *     }
	 * </pre>
     *
     * @param dt
     *            要修改的数据实体类型
     * @param dataEntities
     *            要修改的数据实体数据  实体数据 仅支持单对象：ICRUDEntityData、ICratEntityData、EntityData、
     *            DynamicObject
     */
    public static void update(IDataEntityType dt, Object[] dataEntities) {
        // An empty option carries no variables; update never reads the orm_ flags in any case.
        OperateOption option = OperateOption.create();
        update(dt, dataEntities, option);
    }

    /**
     * 修改数据实体数据
     * <p> 仅适用于基础字段更新，改方法不支持更新复杂属性的数据结构。如单据体数据、基础资料扩展字段等更新</p>
     * <pre>
	 *     {@code
	 *     //1.获取需要修改的实体类型
	 *     IDataEntityType dt = MetadataServiceHelper.getDataEntityType("pe_section_title");
	 *     //2.获取需要修改的实体数据
	 *     ICRUDEntityData ed = ORMHelper.create(dt);
	 *     //3.假设name 为该实体的数据属性
	 *     ed.set("name", "zhangsan", Locale.zh_CN)
	 *     //4.调用更新
	 *     BusinessDataWriter.update(dt, new Object[]{ed}, OperateOption.create())
	 *     }
	 * </pre>
     *
     * @param dt
     *            要修改的数据实体类型
     * @param dataEntities
     *            要修改的数据实体数据 实体数据 仅支持单对象：ICRUDEntityData、ICratEntityData、EntityData、
     *            DynamicObject
     * @param option
     *            更新参数
     */
    public static void update(IDataEntityType dt, Object[] dataEntities, OperateOption option) {
        // Unlike save, update checks dt for null explicitly; both checks run before the
        // empty-array return.
        if (dataEntities == null) {
          throw new IllegalArgumentException("dataEntities");
        } 
        if (dt == null) {
          throw new IllegalArgumentException("type");
        } 

        if (dataEntities.length == 0) {
          return;
        } 

		try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_WRITER, SPAN_METHOD_UPDATE)) {
			if (span.isRealtime()) {
				span.addTag(SPAN_PARAM_TYPENAME, dt.getName());
				span.addLocaleTag(SPAN_PARAM_DATA_SIZE, dataEntities.length);
				span.addLocaleTag(SPAN_PARAM_OPTION, option);
				span.addLocaleTag(SPAN_PARAM_TYPE, dt);
				span.addLocaleTag(SPAN_PARAM_DATA, dataEntities);
			}
			span.addTag("entityNumber", dt.getName());
			span.addTag("dataCount", String.valueOf(dataEntities.length));
		
          // Unlike save, update assigns no keys from a sequence and always evicts the cache,
          // whatever the option holds.
          IDataManager dataManager = DataManagerUtils.getDataManager(dt);
          dataManager.setCurrentUserId(RequestContext.get().getUserId());
          dataManager.setOption(option);
          dataManager.update(dataEntities);

          // Here the keys are read after the update, from the snapshots as the update left them.
          Object[] updatePks = getUpdatePks(dt, dataEntities);

          DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
          if(updatePks.length > 0) {
        	  cacheManager.removeByPrimaryKey(updatePks);
          } else {
        	  cacheManager.removeByFilterDt();
          }
          addTXDataEntityCacheListener(dt, updatePks);
        }
    }


  /**
   * For each entity, takes the first snapshot whose table name matches the alias ignoring case,
   * appends all its Oids and stops scanning that entity's set. Entities without a snapshot set or
   * without a matching table add nothing, and duplicates are kept. Example: the first entity's
   * main-table oids are [10, 11] and the second has no snapshot set, so the result is [10, 11].
   */
  private static Object[] getUpdatePks(IDataEntityType dt, Object[] dataEntities) {
    List<Object> pks = new ArrayList<>();
    for (int rowIndex = 0; rowIndex < dataEntities.length; rowIndex++) {
      PkSnapshotSet snapshotSet = dt.getPkSnapshot(dataEntities[rowIndex]);
      if (snapshotSet != null) {
        for (PkSnapshot item : snapshotSet.Snapshots) {
          if (item.TableName.equalsIgnoreCase(dt.getAlias())) {
            if (item.Oids != null) {
            	for (Object id : item.Oids) {
            		pks.add(id);
            	}
            }
            // 只取主表的第一个快照
            break;
          } 
        } 
      } 
    } 
    return pks.toArray();
  }


    /**
     * 删除指定主键的数据实体数据
     * <p>可以是单个主键ID 也可以是多个主键ID</p>
     * <pre>
     *     {@code
	 *     //1.获取需要删除的实体类型
	 *     String formIdentifier = "pe_section_title";
	 *     IDataEntityType dt = MetadataServiceHelper.getDataEntityType(formIdentifier);
	 *     //2.假设需要删除的主键id id为 1902040790251246592
	 *     BusinessDataWriter.delete(dt, new Object[]{1902040790251246592})
	 *     }
	 * </pre>
     *
     * @param dt
     *            要删除的数据实体类型
     * @param pks
     *            要删除的数据实体主键 Id
     * @param removeCache
     *            是否清除缓存
     */
    public static void delete(final IDataEntityType dt, Object[] pks, boolean removeCache) {
        // The data manager is obtained before the transaction begins.
        IDataManager dataManager = DataManagerUtils.getDataManager(dt);
        // beginRequired joins an active transaction or starts one, and closing the handle ends
        // that scope.
        try (TXHandle txHandle = TX.beginRequired()){
        	try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_WRITER, SPAN_METHOD_DELETE)) {
                if (span.isRealtime()) {
                    span.addTag(SPAN_PARAM_TYPENAME, dt.getName());
                    span.addLocaleTag("pks", pks);
                    span.addLocaleTag(SPAN_PARAM_TYPE, dt);
                }
                // Null-guarded so the summary tags can still be written for a null type or a null
                // key array.
                span.addTag("entityNumber", dt == null || dt.getName() == null ? "null" : dt.getName());
                span.addTag("dataCount", String.valueOf(pks == null ? 0 : pks.length));
                // Any failure marks the transaction for rollback before it is rethrown, so the
                // enclosing transaction is told not to keep the partial delete.
                try {
                    dataManager.delete(pks);
                } catch (Throwable throwable) {
                    txHandle.markRollback();
                    throw throwable;
                }
            }
        }
        // Runs only when the delete did not throw, after the transaction handle is closed; no
        // commit listener is registered here.
        if(removeCache) {
        	DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
    	    cacheManager.removeByPrimaryKey(pks);
        }
    }
    
    /**
     * 删除指定主键的数据实体数据
     * <p>可以是单个主键ID 也可以是多个主键ID</p>
     * <pre>
     *     {@code
	 *     //1.获取需要删除的实体类型
	 *     String formIdentifier = "pe_section_title";
	 *     IDataEntityType dt = MetadataServiceHelper.getDataEntityType(formIdentifier);
	 *     //2.假设需要删除的主键id id为 1902040790251246592
	 *     BusinessDataWriter.delete(dt, new Object[]{1902040790251246592})
     *     }
	 * </pre>
     *
     * @param dt
     *            要删除的数据实体类型
     * @param pks
     *            要删除的数据实体主键 Id
     */
    public static void delete(IDataEntityType dt, Object[] pks) {
    	// Defaults removeCache to true.
    	delete(dt, pks, true);
    }

    /**
     *  根据条件删除符合条件的数据实体数据
     * <pre>
     *     {@code
	 *     //1.获取需要删除的实体类型
	 *     String formIdentifier = "pe_section_title";
	 *     //2.调用删除方法
	 *     int result = BusinessDataWriter.delete(formIdentifier, QFilter[0])
	 *     }
	 * </pre>
     * @param entityName
     *              要删除的数据实体名称
     * @param qFilters
     *              过滤条件
     * @return
     *              返回删除条数
     */
    public static int delete(String entityName, QFilter[] qFilters) {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_WRITER, SPAN_METHOD_DELETE)) {
            if (span.isRealtime()) {
                span.addTag(SPAN_PARAM_TYPENAME, entityName);
                span.addLocaleTag("filter", qFilters);
            }
    		// Resolves the type from the metadata cache and selects only its primary key property.
    		IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
    		String pkProperty = dt.getPrimaryKey().getName();
    		int size = 0;
    		ORM orm = ORM.create();
            // The query name is the fixed prefix plus the entity name, with no ordering; column 0
            // of each row is the primary key.
            try (DataSet ds = orm.queryDataSet("DeleteServiceHelper." + entityName, entityName, pkProperty, qFilters, null)) {
            	List<Object> pks = new ArrayList<>();
    			for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
    				pks.add(iter.next().get(0));
    				// size counts the rows, so it always equals pks.size(); when nothing matches,
    				// delete still runs with an empty array and 0 is returned.
    				size ++;
    			}
                // Delegates to the key-based delete with cache removal while the DataSet is still
                // open.
                delete(dt, pks.toArray());  
                span.addTag("entityNumber", entityName);
                span.addTag("dataCount", String.valueOf(pks.size()));
            }
            return size;
        }
    }
    
    private static void addTXDataEntityCacheListener(IDataEntityType dt, Object[] updatePks) {
      // Outside a transaction, or for types that are not base data, nothing is registered, and the
      // caller's immediate eviction is the only one.
      if (!TX.inTX() || !(dt instanceof BasedataEntityType)) {
        return;
      } 
      try {
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dt);
        // The listener captures the cache manager and keys and evicts in onEnded whether the
        // transaction committed or rolled back.
        CommitListener listener = new CommitListener() {
              public void onEnded(boolean rollbacked) {
            	  try{
	            	if(updatePks.length > 0) {
	            		cacheManager.removeByPrimaryKey(updatePks);
	            	} else {
	            		cacheManager.removeByFilterDt();
	            	}
            	  } catch (Throwable e) {
            		  logger.error(String.format(
	                        "TXDataEntityCacheListener remove cache error,dbroute is %s,table is %s ,errormsg is %s"
	                        , dt.getDBRouteKey(), dt.getAlias(), e.getMessage()), e);
            	  }
              }
        };
        TX.addCommitListener(listener);
      } catch (Throwable e) {
        logger.error(String.format(
            "add TXDataEntityCacheListener error,dbroute is %s,table is %s ,errormsg is %s", dt.getDBRouteKey(),
            dt.getAlias(), e.getMessage()), e);
      } 
    }
}
