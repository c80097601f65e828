/*
 * Exercises WebSocketIdReader against a Redis server on localhost:6379, seeding keys in the shapes
 * the reader looks up and checking both what it returns and what it deletes. Per day and account,
 * a set holds a user's session ids, a hash maps session to user, and a hash maps socket id to
 * session. A set under websocetRecord:<session> holds a session's socket ids. Each test seeds its
 * own data, and cleanUp removes every key and field used, so tests do not depend on each other's
 * order.
 */
package kd.bos.pushservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.ksql.exception.NotSupportedException;
import redis.clients.jedis.JedisPooled;

/**
 * WebSocketIdReader against the live Redis, with keys written in the formats its key builders make.
 * The yesterday lookup is not tested: it needs the class loaded for more than a day.
 */
public class WebSocketIdReaderTest {

    private static final String ACCT = "wsr8acct";
    /**
     * Today's date as yyyyMMdd, which the day-scoped keys embed, so these keys match what the
     * reader builds on the same day.
     */
    private static final String DAY = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    private static final String USER_KEY = "websocetRecord" + DAY + "_user_" + ACCT + ".wsr8u1";
    private static final String SESSION_USER_KEY = "websocetRecord" + DAY + ":" + ACCT + "_session_user";
    private static final String SOCKET_SESSION_KEY = "websocetRecord" + DAY + ":" + ACCT + "_socket_session";

    /**
     * JUnit makes a new test instance for each test, so each test gets its own pooled client,
     * closed at the end of cleanUp.
     */
    private final JedisPooled jedis = new JedisPooled("localhost", 6379);

    @AfterEach
    public void cleanUp() {
        jedis.del(USER_KEY, SESSION_USER_KEY, SOCKET_SESSION_KEY, "websocetRecord:wsr8s1",
            "websocetRecord:" + ACCT + ":websocketids");
        // Removes only the seeded fields, because gateway:sessions is a shared hash and deleting
        // the whole key would drop other entries.
        jedis.hdel("gateway:sessions", "wsr8s1@@@" + ACCT, "wsr8s2@@@wsr8other", ACCT);
        System.clearProperty("mvc.websocket.autoclear");
        ThreadCache.clear();
        RequestContext.remove();
        jedis.close();
    }

    @Test
    public void socketIdsOfSession() {
        jedis.sadd("websocetRecord:wsr8s1", "wsr8k1", "wsr8k2");
        List<String> ids = WebSocketIdReader.getWebSocketIds(ACCT, "wsr8s1");
        // Compared as sets because Redis sets have no defined order.
        assertEquals(new HashSet<>(Arrays.asList("wsr8k1", "wsr8k2")), new HashSet<>(ids));
    }

    @Test
    public void lostSessionIsClearedForUserOfTheDay() {
        jedis.sadd(USER_KEY, "wsr8lost", "wsr8s1");
        jedis.hset(SESSION_USER_KEY, "wsr8lost", "wsr8u1");
        jedis.hset(SESSION_USER_KEY, "wsr8s1", "wsr8u1");
        // The session has no socket-id set, so the result is empty and it counts as lost: it
        // leaves the user's set and the session-to-user hash while wsr8s1 stays.
        assertTrue(WebSocketIdReader.getWebSocketIds(ACCT, "wsr8lost").isEmpty());
        assertEquals(new HashSet<>(Arrays.asList("wsr8s1")), jedis.smembers(USER_KEY));
        assertEquals(Arrays.asList("wsr8s1"), new ArrayList<>(jedis.hgetAll(SESSION_USER_KEY).keySet()));
    }

    @Test
    public void lostSessionIsClearedForUserOfThreadCache() {
        jedis.sadd(USER_KEY, "wsr8lost", "wsr8s1");
        // The session-to-user hash is not seeded here, so the user can only be found through this
        // thread-cache entry.
        ThreadCache.put("pushservice_websocket_push_userId", "wsr8u1");
        WebSocketIdReader.getWebSocketIds(ACCT, "wsr8lost");
        assertEquals(new HashSet<>(Arrays.asList("wsr8s1")), jedis.smembers(USER_KEY));
    }

    @Test
    public void noClearingWhenAutoclearIsOff() {
        // With autoclear set to false, a lost session keeps its entries in both the user set and
        // the session-to-user hash.
        System.setProperty("mvc.websocket.autoclear", "false");
        jedis.sadd(USER_KEY, "wsr8lost");
        jedis.hset(SESSION_USER_KEY, "wsr8lost", "wsr8u1");
        WebSocketIdReader.getWebSocketIds(ACCT, "wsr8lost");
        assertEquals(new HashSet<>(Arrays.asList("wsr8lost")), jedis.smembers(USER_KEY));
        assertEquals("wsr8u1", jedis.hget(SESSION_USER_KEY, "wsr8lost"));
    }

    @Test
    public void lastTenSocketIdsOfAccount() {
        String key = "websocetRecord:" + ACCT + ":websocketids";
        for (int i = 0; i < 12; i++) {
            jedis.sadd(key, "wsr8k" + i);
        }
        // The account comes from the request context, not from an argument.
        RequestContext.get().setAccountId(ACCT);
        List<String> all = new ArrayList<>(jedis.smembers(key));
        // Of 12 members, the expected list is the last ten in SMEMBERS order (indexes 2 to 11).
        assertEquals(all.subList(2, 12), WebSocketIdReader.getWebSocketIdsTen());
    }

    @Test
    public void gatewaySessionsOfAccount() {
        Map<String, String> sessions = new HashMap<>();
        sessions.put("wsr8s1@@@" + ACCT, "wsr8u1");
        sessions.put("wsr8s2@@@wsr8other", "wsr8u2");
        sessions.put(ACCT, "wsr8u3");
        jedis.hset("gateway:sessions", sessions);
        List<String> ids = WebSocketIdReader.getWebSocketIdsInAccount(ACCT);
        // The field for the other account is left out; the field with the @@@ prefix and the bare
        // account field are both returned.
        assertEquals(new HashSet<>(Arrays.asList("wsr8s1@@@" + ACCT, ACCT)), new HashSet<>(ids));
    }

    @Test
    public void sessionsOfUser() {
        jedis.sadd(USER_KEY, "wsr8s1");
        assertArrayEquals(new String[] {"wsr8s1"}, WebSocketIdReader.getWSSessionIdByUser(ACCT, "wsr8u1"));
        // An unknown user gives an empty array, not null.
        assertEquals(0, WebSocketIdReader.getWSSessionIdByUser(ACCT, "wsr8nobody").length);
    }

    @Test
    public void socketIdsOfUsers() {
        jedis.hset(SESSION_USER_KEY, "wsr8s1", "wsr8u1");
        jedis.hset(SESSION_USER_KEY, "wsr8s2", "wsr8u2");
        jedis.hset(SESSION_USER_KEY, "wsr8s3", "wsr8u3");
        jedis.hset(SOCKET_SESSION_KEY, "wsr8k1", "wsr8s1");
        jedis.hset(SOCKET_SESSION_KEY, "wsr8k2", "wsr8s1");
        jedis.hset(SOCKET_SESSION_KEY, "wsr8k3", "wsr8s2");
        jedis.hset(SOCKET_SESSION_KEY, "wsr8k4", "wsr8s3");
        List<String> ids = WebSocketIdReader.getWebSocketIdByUserIds(ACCT, Arrays.asList("wsr8u1", "wsr8u2"));
        // Users u1 and u2 map to sessions s1 and s2, whose sockets are k1, k2 and k3; k4 belongs
        // to s3 of user u3 and is excluded.
        assertEquals(new HashSet<>(Arrays.asList("wsr8k1", "wsr8k2", "wsr8k3")), new HashSet<>(ids));
    }

    @Test
    public void socketIdsByTenantAreNotSupported() {
        assertThrows(NotSupportedException.class, () -> WebSocketIdReader.getSocketIdsByTenantId(ACCT));
    }
}
