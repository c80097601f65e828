/*
 * Resolves which WebSocket ids should receive a push by reading sets and hashes from a shared
 * distributed cache. Lookups by user or by user list go through day-stamped keys. getLookupOffSet
 * decides whether to read only today's key or yesterday's as well, and the three key builders
 * stamp each key through getDayString. The static initializer and getLookupOffSet share the
 * midnight timestamps that drive that choice. When a session's socket set is read empty,
 * clearLostConnect also drops that session's user links and socket mappings.
 */
package kd.bos.pushservice;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.cache.redis.RedisSessionableCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ksql.exception.NotSupportedException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 跟 WebSocketId 相关操作
 */
public class WebSocketIdReader {
    /**
     * Prefix of every cache key built here; changing it makes entries written under the current
     * prefix unreachable.
     */
    private final static String WEBSOCKET_TARGET = "websocetRecord";
    private static final Log log = LogFactory.getLog(WebSocketIdReader.class);
    private static final String SESSION_ACCOUNT_SPLITSTR = "@@@";
    /**
     * Redis cache 实例
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache(null, new DistributeCacheHAPolicy(true, false));
    /**
     * 86,400,000 ms. It is used both to detect a stale stored midnight and to truncate to whole
     * days in calculateTodayZero.
     */
    private final static long DAY_MILLIS = 24 * 3600 * 1000;
    /**
     * Eight hours (28,800,000 ms): the window after local midnight during which yesterday's keys
     * are read as well.
     */
    private static final long INCROSSHOURS = 8 * 3600 * 1000;
    /**
     * Midnight of the day the class was loaded, fixed for the life of the JVM; it keeps the
     * yesterday lookup off during the first day after load.
     */
    private static final long SERVER_LOADDATE_ZEROHOURS;
    /**
     * Midnight of the current day as last computed; volatile because getLookupOffSet advances it
     * from any request thread.
     */
    private static volatile long CURRENTDAY_ZEROHOURS;
    private static final ZoneId SYSTEM_ZONEID = ZoneId.systemDefault();

    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");

    static {
        // Computes local midnight of the load day in epoch milliseconds, using the zone offset in
        // force at that midnight. If that fails it falls back to midnight UTC of the current
        // instant, and both fields start from the same value.
        long value = 0L;
        try {
            LocalDateTime currentDay = LocalDateTime.of(LocalDate.now(), LocalTime.MIDNIGHT);
            ZonedDateTime zonedDateTime = currentDay.atZone(SYSTEM_ZONEID);
            value = currentDay.toEpochSecond(zonedDateTime.getOffset()) * 1000;
        } catch (Exception e) {
            log.error(e);
            Instant startOfDay = Instant.now().truncatedTo(ChronoUnit.DAYS);
            value = startOfDay.toEpochMilli();
        }
        SERVER_LOADDATE_ZEROHOURS = value;
        CURRENTDAY_ZEROHOURS = SERVER_LOADDATE_ZEROHOURS;
    }

    /**
     * 根据 租户cloudId 获取到对应的所有 websocketId
     * 
     * @param tenantId 租户cloudId
     * @return websocketId 列表
     */
    public static List<String> getSocketIdsByTenantId(String tenantId) {
        throw new NotSupportedException(
            ResManager.loadKDString("目前还未实现", "WebSocketIdReader_0", "bos-business-dao"));
    }

    /**
     * 根据网关代理的globalSessionId获取对应的websocketId
     *
     * @param accountId 帐套id
     * @param globalSessionId 网关代理的globalSessionId
     * @return websocket session id
     */
    public static List<String> getWebSocketIds(String accountId, String globalSessionId) {
        // The set under websocetRecord:<globalSessionId> holds the socket ids bound to this
        // session.
        String[] wsids = cache.getSetValues(buildKey(globalSessionId));
        List<String> socketIds = Arrays.asList(wsids);
        // 先考虑自动清理失联的websocket信息，从配置中获取开关，默认开启
        if ((socketIds == null || socketIds.isEmpty()) && isClearLostConnect()) {
            clearLostConnect(accountId, globalSessionId);
        }
        return socketIds;
    }

    /**
     * 返回web socket 列表，返回最后10个
     */
    public static List<String> getWebSocketIdsTen() {
        String[] wsids = cache.getSetValues(buildWsKey());
        // Keeps the last ten in the order the cache returns them; for example, 13 ids keep indexes
        // 3 to 12.
        if (wsids.length > 10) {
            wsids = Arrays.copyOfRange(wsids, wsids.length - 10, wsids.length);
        }
        return Arrays.asList(wsids);
    }

    private static String buildWsKey() {
        // The key depends on the account of the current request context, so a context must be set.
        return WEBSOCKET_TARGET + ":" + RequestContext.get().getAccountId() + ":websocketids";

    }

    /**
     * 根据配置文件，判断是否要进行失联的websocket信息清理，默认情况下开启
     */
    private static boolean isClearLostConnect() {
        // An absent property enables cleanup; any value other than "true", ignoring case, disables
        // it.
        return Boolean.parseBoolean(System.getProperty("mvc.websocket.autoclear", "true"));
    }

    /**
     * 清理失联的websocket信息
     * 1.如果sessionid对应的socket信息为空，那么可以确认，websocket已经失联
     * 2.通过ThreadCache判断userid，去清理login的websocket信息
     * 3.最后，清理websocket在redis中的记录，先设置15分钟的缓存，目的是防止有组件仍然会通过sessionid去获取socket信息
     * @param accountId 帐套id
     * @param globalSessionId 网关代理的globalSessionId
     */
    private static void clearLostConnect(String accountId, String globalSessionId) {
        // With a blank id no key would point at one session, so nothing is removed.
        if (StringUtils.isBlank(accountId) || StringUtils.isBlank(globalSessionId)) {
            return;
        }
        try {
            //判断当前sessionid是否有绑定userid，有的话，优先使用cache中的userId，因为可能组件存储的不是那个用户
            String userId = (String)cache.get(buildSessionUserIdKey(accountId, 0), globalSessionId);
            if (StringUtils.isBlank(userId)) {
                userId = (String)ThreadCache.get("pushservice_websocket_push_userId");
                if (StringUtils.isBlank(userId)) {
                    return;
                }
            }
            log.info("清理失联的websocket信息，userId=" + userId);
            // 清理userid关联的sessionid
            cache.removeSetValues(buildUserIdKey(accountId, userId, 0), new String[] {globalSessionId});
            // 清理sessionid关联的userid
            cache.remove(buildSessionUserIdKey(accountId, 0), globalSessionId);

            // 清理sessionid关联的websocket信息（考虑到有可能还有别的组件也在使用，为了保证别的组件使用不出错，先设置15分钟的缓存）
            String[] socketIds = cache.getSetValues(buildKey(globalSessionId));
            if (socketIds != null && socketIds.length > 0) {
                cache.remove(buildSocketSessionKey(accountId, 0), socketIds);
                // The session set gets 900 seconds to live instead of being deleted, so readers by
                // session id still find it for fifteen minutes.
                cache.expireAfter(buildKey(globalSessionId), 60 * 15);
            } else {
                log.info("清理失联的websocket信息，socketIds size is empty");
                // With no socket ids listed, the session set is deleted at once.
                cache.remove(buildKey(globalSessionId));
            }

        } catch (Exception e) {
            // Any cache failure is logged with its message only and swallowed, so getWebSocketIds
            // still returns normally.
            log.error("removeWebSockets error:" + e.getMessage());
        }
    }

    /**
     * 根据租户ID,从网关获取该租户下的所有sessionId
     * 
     * @param accountId 帐套ID
     * @return 该租户下的所有sessionId
     */
    public static List<String> getWebSocketIdsInAccount(String accountId) {
        // 从网关获取所有sessionId
        RedisSessionableCache redisCache = new RedisSessionableCache();
        // Keys are session ids, optionally followed by @@@ and an account id.
        Map<String, String> partSessionIdsWithAccountIds = redisCache.getPartSessionIdsWithAccountId();
        // With two parts the account part is compared, otherwise the first part. For account 100,
        // "s1@@@100" and "100" match but "s1@@@200" does not, and the full key is returned.
        Predicate<Map.Entry<String, String>> predicate = partSessionIdsWithAccountId -> {
            // sessionid@@@accountid,有accountId时优先
            String[] reqctxInfo = partSessionIdsWithAccountId.getKey().split(SESSION_ACCOUNT_SPLITSTR);
            if (reqctxInfo.length == 2) {
                return Objects.equals(accountId, reqctxInfo[1]);
            }
            return Objects.equals(accountId, reqctxInfo[0]);
        };
        return partSessionIdsWithAccountIds.entrySet().stream().filter(predicate).map(Map.Entry::getKey)
            .collect(Collectors.toList());
    }

    /**
     * 根据帐套id,用户id获取用户对应的socket session。
     * 
     * @param accountId 帐套id
     * @param userId 用户id
     * @return websocket session
     */
    public static String[] getWSSessionIdByUser(String accountId, String userId) {
        List<String> cacheKey = getUserIdCacheKeys(accountId, userId);
        String[] sessionIds = null;
        // Today's key is tried first, then yesterday's inside the cross-day window; the first
        // non-empty set wins and sets are not merged.
        for (String key : cacheKey) {
            sessionIds = cache.getSetValues(key);
            if (sessionIds != null && sessionIds.length > 0) {
                break;
            }
        }
        if (sessionIds == null || sessionIds.length == 0) {
            log.info("getWSSessionIdByUser.empty,userId:" + userId);
        }
        // Returns null or an empty array when no set is found, so callers must handle both.
        return sessionIds;
    }

    /**
     * 根据帐套id,用户id列表获取websocket session。
     * 
     * @param accountId 帐套id/租户id
     * @param userIds 用户id列表
     * @return websocket session 列表
     */
    public static List<String> getWebSocketIdByUserIds(String accountId, List<String> userIds) {
        // 根据accountid，拿用户在缓存里查询
        // 获取用户、sessionid映射
        List<String> cacheKeys = getSessionUserIdKeys(accountId);
        Map<String, String> sessionUserIdMapping = null;
        // Only the first non-empty session-to-user hash is used, today's before yesterday's.
        for (String cacheKey : cacheKeys) {
            sessionUserIdMapping = cache.getAll(cacheKey);
            if (sessionUserIdMapping != null && !sessionUserIdMapping.isEmpty()) {
                break;
            }
        }
        List<String> result = new ArrayList<>();
        // Only a null hash returns early; an empty hash falls through and also yields an empty
        // list.
        if (sessionUserIdMapping == null) {
            return result;
        }
        List<String> sessionIds = new ArrayList<>();
        for (Map.Entry<String, String> row : sessionUserIdMapping.entrySet()) {
            // Collects the sessions whose bound user is in userIds; List.contains makes this scan
            // hash size times list size.
            if (userIds.contains(row.getValue())) {
                sessionIds.add(row.getKey());
            }
        }
        // 获取socketid、sessionid映射
        List<String> socketCacheKeys = getSocketSessionKeys(accountId);
        Map<String, String> socketSessionMapping = new HashMap<>();
        // Unlike the user hash, the socket-to-session hashes of all looked-up days are merged, and
        // for a duplicate socket id yesterday's value overwrites today's.
        for (String cacheKey : socketCacheKeys) {
            Map<String, String> data = cache.getAll(cacheKey);
            if (data != null && !data.isEmpty()) {
                socketSessionMapping.putAll(data);
            }
        }

        // Keeps the socket ids whose session belongs to one of the users, in HashMap order.
        for (Map.Entry<String, String> row : socketSessionMapping.entrySet()) {
            if (sessionIds.contains(row.getValue())) {
                result.add(row.getKey());
            }
        }
        return result;
    }

    /**
     * 拼接redis key
     *
     * @param globalSessionId 查询主key
     * @return 优化后的key
     */
    private static String buildKey(String globalSessionId) {
        return WEBSOCKET_TARGET + ":" + globalSessionId;
    }

    /**
     * 获取用户对应sessionid的cache key.
     * 
     * @param accountId 帐套id
     * @param userId 用户id
     * @return 返回key列表
     */
    private static List<String> getUserIdCacheKeys(String accountId, String userId) {
        // Builds one key per day offset, today first.
        int[] offSets = getLookupOffSet();
        List<String> cacheKeys = new ArrayList<>(offSets.length);
        for (int offSet : offSets) {
            cacheKeys.add(buildUserIdKey(accountId, userId, offSet));
        }
        return cacheKeys;
    }


    /**
     * 获取用户、sessionid映射的cache key.
     * 
     * @param account 租户id/帐号id
     * @return 返回key列表
     */
    private static List<String> getSessionUserIdKeys(String account) {
        int[] offSets = getLookupOffSet();
        List<String> cacheKeys = new ArrayList<>(offSets.length);
        for (int offSet : offSets) {
            cacheKeys.add(buildSessionUserIdKey(account, offSet));
        }
        return cacheKeys;
    }

    /**
     * 获取sessionid映射的cache key.
     * 
     * @param account 租户id/帐号id
     * @return 返回key列表
     */
    private static List<String> getSocketSessionKeys(String account) {
        int[] offSets = getLookupOffSet();
        List<String> cacheKeys = new ArrayList<>(offSets.length);
        for (int offSet : offSets) {
            cacheKeys.add(buildSocketSessionKey(account, offSet));
        }
        return cacheKeys;
    }

    /**
     * 获取cache key 的偏移天数，用来获取缓存中的数据.
     * 
     * @return 偏移天数
     */
    private static int[] getLookupOffSet() {
        // Suppose the class loaded at midnight T0. At T0+30h the stored midnight is 30h old, so it
        // moves to T0+24h; 6h is under 8h and 30h exceeds a day, giving {0, 1}. At T0+33h, 9h is
        // past the window, giving {0}.
        long current = System.currentTimeMillis();
        // 距记录的当天0点已超过一天时，重新计算当天0点
        long todayZero = CURRENTDAY_ZEROHOURS;
        // Recomputed only when the stored midnight is at least a day old; concurrent threads may
        // each recompute from their own clock reading.
        if ((current - todayZero) >= DAY_MILLIS) {
            long newZero = calculateTodayZero(current);
            CURRENTDAY_ZEROHOURS = newZero;
            todayZero = newZero;
        }
        // 服务加载超过一天且当前处于当天前8小时内时，多查前一天的缓存key
        if (((current - SERVER_LOADDATE_ZEROHOURS) > DAY_MILLIS) && ((current - todayZero) < INCROSSHOURS)) {
            return new int[] {0, 1};
        }
        return new int[] {0};

    }

    /**
     * 根据当前时间戳，计算当天 00:00:00.000 时间戳
     * 
     * @param current 当前时间戳
     * @return 当天 00:00:00.000 时间戳
     */
    private static long calculateTodayZero(long current) {
        // 获取一个指定时区在当前（系统）时间偏移量
        ZoneOffset offset = SYSTEM_ZONEID.getRules().getOffset(Instant.ofEpochMilli(current));
        // Shifts to local time, truncates to whole days and shifts back. With offset +8h and
        // current at epoch plus 25h (90,000,000): 118,800,000 / 86,400,000 = 1, so 86,400,000 −
        // 28,800,000 = 57,600,000, which is local midnight.
        long offsetMillis = offset.getTotalSeconds() * 1000;

        // 根据当天0时0分0秒时的时间戳
        return (((current + offsetMillis) / DAY_MILLIS) * DAY_MILLIS) - offsetMillis;
    }

    /**
     * Key of the set of session ids for one user on one day: the prefix, the yyyyMMdd day,
     * "_user_", the account, ".", and the user.
     */
    private static String buildUserIdKey(String accountId, String userId, int forwardOffset) {
        return WEBSOCKET_TARGET + getDayString(forwardOffset) + "_user_" + accountId + "." + userId;
    }

    /**
     * Key of the hash from session id to user id for an account on one day.
     */
    private static String buildSessionUserIdKey(String account, int forwardOffset) {
        return WEBSOCKET_TARGET + getDayString(forwardOffset) + ":" + account + "_session_user";
    }

    /**
     * Key of the hash from socket id to session id for an account on one day; clearLostConnect
     * removes fields from it by socket id.
     */
    private static String buildSocketSessionKey(String account, int forwardOffset) {
        return WEBSOCKET_TARGET + getDayString(forwardOffset) + ":" + account + "_socket_session";
    }

    private static String getDayString(int forwardOffset) {
        try {
            // The day comes from the system clock and zone at call time, not from the timestamp
            // getLookupOffSet read.
            LocalDateTime date = LocalDateTime.now();
            date = date.minusDays(forwardOffset);
            return dateFormatter.format(date);
        } catch (Exception e) {
            // On failure the error is logged and an empty day part is returned.
            log.error(e);
        }
        return "";
    }
}
