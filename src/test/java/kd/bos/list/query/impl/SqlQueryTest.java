/*
 * Tests SqlQuery paging against the live database and the distributed page cache. insertRows
 * creates lq_bill and lq_bill_entry, registers the lq_bill and lq_billq designs on route lqbill,
 * fills forty bills with seeded random entry rows and puts the control key into ThreadCache.
 * ENTRIES mirrors those rows, so helpers such as fullSort and billsByQtyDesc work out expected
 * pages in memory. Each query first sets a page id, because the page-cache key comes from the
 * control key and the page id. Tests wait for background cache builds by polling the cached state,
 * and they clear any system property they set in finally blocks.
 */
package kd.bos.list.query.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.XDBErrorCode;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.orm.query.QFilter;

/**
 * SqlQuery against the live database and Redis. Bills lq_bill (route lqbill) 97001..97040 with one
 * to five entry rows each; entry quantities are a shuffle of 1..M, so every order used is total.
 * lq_billq is a query entity over the same table.
 */
class SqlQueryTest {

    /**
     * Put under CONTROL_KEY in insertRows and again in main, so both processes derive the same
     * page-cache keys.
     */
    private static final String CTL = "lqctl";
    /**
     * Prefix of the fields that the tests read from the page-cache map, such as cacheState,
     * pageSize, startIndex, endIndex, cacheCotainAllPage and the distance_ entries.
     */
    private static final String STATE = CTL + "BILLLIST_sqlQuery_BILLLIST_";
    /**
     * Selecting entry fields makes each returned row an entry row, so page keys such results as
     * bill id/entry id.
     */
    private static final String SELECT = "id,billno,entryentity.id,entryentity.qty";
    /** Entry rows {bill id, entry id, qty}. */
    private static final List<long[]> ENTRIES = new ArrayList<>();

    @BeforeAll
    static void insertRows() {
        DB.execute(DBRoute.basedata, "drop table if exists lq_bill, lq_bill_entry;"
                + " create table lq_bill (fid bigint primary key, fbillno varchar(50), famount decimal(19,2));"
                + " create table lq_bill_entry (fentryid bigint primary key, fid bigint, fqty int)", null);
        deleteRows();
        // Both designs point at lq_bill. lq_billq has type query and is read at the end of
        // sumsSeqNumbersAndResum.
        for (String[] e : new String[][] {{"lq_bill", "main"}, {"lq_billq", "query"}}) {
            DB.execute(DBRoute.meta, "INSERT INTO t_meta_entitydesign (FNumber, FBizAppId, FData) VALUES (?, 'lq', ?)", new Object[] {
                e[0], design(e[0], e[1], "lq_bill")});
        }
        // The fixed seed makes the entry counts and the qty shuffle the same on every run, so
        // ENTRIES always matches the inserted rows.
        Random random = new Random(11);
        StringBuilder bills = new StringBuilder();
        for (long id = 97001; id <= 97040; id++) {
            // The amount is id mod 13; for example 97001 = 13 × 7461 + 8 gives 8, which the
            // summary tests recompute.
            bills.append(bills.length() == 0 ? "" : ",").append("(" + id + ",'" + billno(id) + "'," + id % 13 + ")");
            // nextInt(5) gives 0 to 4 and the loop runs down to 0 inclusive, so each bill gets one
            // to five entries. Entry ids count up from 98001 in insertion order.
            for (int i = random.nextInt(5); i >= 0; i--) {
                ENTRIES.add(new long[] {id, 98001 + ENTRIES.size(), 0});
            }
        }
        List<Integer> qty = new ArrayList<>();
        StringBuilder entries = new StringBuilder();
        for (int i = 1; i <= ENTRIES.size(); i++) {
            qty.add(i);
        }
        // Every entry draws a distinct qty from 1 to the entry count, so ordering by qty never
        // ties.
        Collections.shuffle(qty, random);
        for (long[] e : ENTRIES) {
            e[2] = qty.remove(0);
            entries.append(entries.length() == 0 ? "" : ",").append("(" + e[1] + "," + e[0] + "," + e[2] + ")");
        }
        DB.execute(DBRoute.basedata, "INSERT INTO lq_bill VALUES " + bills, null);
        DB.execute(DBRoute.basedata, "INSERT INTO lq_bill_entry VALUES " + entries, null);
        // Every later page-cache key depends on this control key.
        ThreadCache.put(PageRowCacheUtils.CONTROL_KEY, CTL);
    }

    @AfterAll
    static void deleteRows() {
        DB.execute(DBRoute.meta, "DELETE FROM t_meta_entitydesign WHERE FNumber IN ('lq_bill', 'lq_billq')", null);
        DB.execute(DBRoute.basedata, "DELETE FROM lq_bill", null);
        DB.execute(DBRoute.basedata, "DELETE FROM lq_bill_entry", null);
        // Clears the page-cache entries that tests built under these page ids.
        for (String page : new String[] {"lq-pages", "lq-cache", "lq-other", "lq-offset", "lq-jvm", "lq-late", "lq-sum", "lq-sub", "lq-err"}) {
            PageRowCacheUtils.clearPageRowcache(page);
        }
    }

    /** An entity of that type on the table, with an entry on table + "_entry", on route lqbill. */
    private static String design(String name, String type, String table) {
        // The entry alias is the table name plus _entry, so the same template also serves lq_big
        // in its own test.
        return "{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"alias\":\"" + table + "\",\"dbRoute\":\"lqbill\",\"pk\":\"id\","
                + "\"properties\":[{\"name\":\"id\",\"alias\":\"fid\",\"type\":\"long\"},"
                + "{\"name\":\"billno\",\"alias\":\"fbillno\",\"type\":\"string\"},{\"name\":\"amount\",\"alias\":\"famount\",\"type\":\"decimal\"},"
                + "{\"name\":\"entryentity\",\"type\":\"entry\",\"alias\":\"" + table + "_entry\",\"pk\":\"id\",\"properties\":["
                + "{\"name\":\"id\",\"alias\":\"fentryid\",\"type\":\"long\"},{\"name\":\"qty\",\"alias\":\"fqty\",\"type\":\"int\"}]}]}";
    }

    private static DistributeSessionlessCache cache() {
        // Opens the form-pagecache region, where the tests read and patch the state kept under
        // PageRowCacheUtils.getCacheKey().
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache", new DistributeCacheHAPolicy(true, true));
    }

    /**
     * maxReturnData of 10000 is far above the row counts used here, and filters may be empty.
     */
    private static QueryBuilder builder(String entity, String select, String order, int start, int limit, QFilter... filters) {
        QueryBuilder qb = new QueryBuilder();
        qb.setEntityName(entity);
        qb.setEntityType(EntityMetadataCache.getDataEntityType(entity));
        qb.setSelectFields(select);
        qb.setOrderBys(order);
        qb.setStart(start);
        qb.setLimit(limit);
        qb.setMaxReturnData(10000);
        qb.setFilters(filters);
        return qb;
    }

    /**
     * The page id must be set before the query because the cache key derives from it. Without
     * entry fields each item is just the bill id.
     */
    private static List<String> page(String pageId, QueryBuilder qb) {
        ThreadCache.put(PageRowCacheUtils.PAGE_ID, pageId);
        boolean entries = qb.getSelectFields().contains("entryentity.id");
        return new SqlQuery().getData(qb).stream().map(r -> r.get("id") + (entries ? "/" + r.get("entryentity.id") : ""))
                .collect(Collectors.toList());
    }

    /** Entry rows sorted by bill id desc, qty desc, as "bill/entry". */
    private static List<String> fullSort() {
        // Bill id descending, then qty descending. Since qty values are distinct, this is the
        // total order that the SQL order "id desc,entryentity.qty desc" yields.
        return ENTRIES.stream().sorted(Comparator.comparingLong((long[] e) -> -e[0]).thenComparingLong(e -> -e[2]))
                .map(e -> e[0] + "/" + e[1]).collect(Collectors.toList());
    }

    /** The distinct bill ids of entry rows in qty desc order: all of them, or of rows [from, to) only. */
    private static List<String> billsByQtyDesc(int from, int to) {
        // Sorts entry rows by qty descending, keeps positions from up to to, and lists each bill
        // once at its first row. That is the bill order expected when bills are sorted by an entry
        // field.
        return ENTRIES.stream().sorted(Comparator.comparingLong((long[] e) -> -e[2])).skip(from).limit(to - from)
                .map(e -> String.valueOf(e[0])).distinct().collect(Collectors.toList());
    }

    private static List<String> slice(List<String> list, int start, int limit) {
        // Both ends are clamped to the list size. On a list of five, start 3 with limit 4 gives
        // the last two items, and a start past the end gives an empty list.
        return list.subList(Math.min(start, list.size()), Math.min(start + limit, list.size()));
    }

    private static String billno(long id) {
        // Because 7 and 40 are coprime, forty consecutive ids map onto forty distinct billnos; for
        // example 97001 × 7 = 679007, and 679007 mod 40 = 7, giving LQ7.
        return "LQ" + id * 7 % 40;
    }

    /** Bill ids by billno desc. */
    private static List<String> billsByNo() {
        // billno strings are compared as text, so LQ9 sorts above LQ39 in descending order.
        return LongStream.rangeClosed(97001, 97040).boxed().sorted(Comparator.comparing(SqlQueryTest::billno).reversed())
                .map(String::valueOf).collect(Collectors.toList());
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), until cacheState is end with the
     * wanted pageSize. The page id is set first because getCacheKey depends on it.
     */
    private static Map<String, String> waitForState(String pageId, String pageSize) throws InterruptedException {
        ThreadCache.put(PageRowCacheUtils.PAGE_ID, pageId);
        for (int i = 0; i < 100; i++) {
            Map<String, String> map = cache().getAll(PageRowCacheUtils.getCacheKey());
            if ("end".equals(map.get(STATE + "cacheState")) && pageSize.equals(map.get(STATE + "pageSize"))) {
                return map;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("page cache of " + pageId + " not built");
    }

    @Test
    void everyPageEqualsTheSliceOfTheFullSort() {
        // With a build marked running, each page reads a window of three pages around it, cutting bills at its edges.
        ThreadCache.put(PageRowCacheUtils.PAGE_ID, "lq-pages");
        // The state expires after 60 seconds, which leaves time for the ten page reads below.
        cache().put(PageRowCacheUtils.getCacheKey(), Collections.singletonMap(STATE + "cacheState", "run"), 60, TimeUnit.SECONDS);
        List<String> full = fullSort();
        for (int limit : new int[] {7, 10}) {
            // The starts cover the first page, the second page, an offset not aligned to the
            // limit, 50, and four rows before the end, where the slice comes out short.
            for (int start : new int[] {0, limit, 23, 50, full.size() - 4}) {
                assertEquals(slice(full, start, limit),
                        page("lq-pages", builder("lq_bill", SELECT, "id desc,entryentity.qty desc", start, limit)), start + "/" + limit);
            }
        }
    }

    @Test
    void laterPagesComeFromThePageCache() throws InterruptedException {
        List<String> full = fullSort();
        String order = "id desc,entryentity.qty desc";
        // This first read also starts a background build of the page cache for page size 10.
        assertEquals(slice(full, 10, 10), page("lq-cache", builder("lq_bill", SELECT, order, 10, 10)));
        Map<String, String> map = waitForState("lq-cache", "10");
        // The built window covers every row: startIndex is 0, endIndex is the last row index and
        // the all-pages flag is true.
        assertEquals(Arrays.asList("0", String.valueOf(full.size() - 1), "true"),
                Arrays.asList(map.get(STATE + "startIndex"), map.get(STATE + "endIndex"), map.get(STATE + "cacheCotainAllPage")));
        // Pointing route lqbill at a closed port makes any database access fail, so this page can
        // only come from the cache.
        System.setProperty("db.url.lqbill", "jdbc:postgresql://localhost:1/none");
        try {
            assertEquals(slice(full, 30, 10), page("lq-cache", builder("lq_bill", SELECT, order, 30, 10)));
        } finally {
            System.clearProperty("db.url.lqbill");
        }
        // A page that only starts inside the cached window takes its head from the cache and the rest from the database.
        Map<String, String> part = new java.util.HashMap<>();
        // endIndex counts inclusively, as the full build's value of size minus one shows, so a
        // page at 30 with limit 10 is only partly covered by rows up to 35.
        part.put(STATE + "endIndex", "35");
        part.put(STATE + "cacheCotainAllPage", "false");
        cache().put(PageRowCacheUtils.getCacheKey(), part, 60, TimeUnit.SECONDS);
        assertEquals(slice(full, 30, 10), page("lq-cache", builder("lq_bill", SELECT, order, 30, 10)));
        // That page rebuilds the cache in the background; its end replaces the patched one.
        for (int i = 0; i < 100 && "35".equals(waitForState("lq-cache", "10").get(STATE + "endIndex")); i++) {
            Thread.sleep(100);
        }
        assertEquals(String.valueOf(full.size() - 1), waitForState("lq-cache", "10").get(STATE + "endIndex"));
        // Another page size drops the cache and builds a new one.
        assertEquals(slice(full, 14, 7), page("lq-cache", builder("lq_bill", SELECT, order, 14, 7)));
        waitForState("lq-cache", "7");
    }

    /** Run by anotherProcessReadsThePageCache in a second JVM: prints the ids of the page of id args[0] at start args[1]. */
    public static void main(String[] args) {
        // The second process runs no @BeforeAll, so it sets the control key itself to reach the
        // same cache key.
        ThreadCache.put(PageRowCacheUtils.CONTROL_KEY, CTL);
        System.out.println(page(args[0], builder("lq_bill", SELECT, "id desc,entryentity.qty desc", Integer.parseInt(args[1]), 10)));
        // Exiting right after printing closes the output stream, which lets the parent's line
        // reader finish.
        System.exit(0);
    }

    @Test
    void anotherProcessReadsThePageCache() throws Exception {
        List<String> full = fullSort();
        assertEquals(slice(full, 10, 10), page("lq-jvm", builder("lq_bill", SELECT, "id desc,entryentity.qty desc", 10, 10)));
        waitForState("lq-jvm", "10");
        // The second JVM's database route points at a dead port, so its page can only come from Redis.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Ddb.url.lqbill=jdbc:postgresql://localhost:1/none", SqlQueryTest.class.getName(), "lq-jvm", "30")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // Keeps only the last output line, which is the printed page list.
            assertEquals(slice(full, 30, 10).toString(), out.lines().reduce("", (a, b) -> b));
        }
    }

    @Test
    void aListOpenedAtALatePageCachesItsFirstBillWhole() throws InterruptedException {
        // 1000 bills of 1 to 5 entry rows, 3000 rows: the window of a page at 2600 runs from row 1600 to the end,
        // and row 1600 is the second row of bill 534.
        DB.execute(DBRoute.basedata, "drop table if exists lq_big, lq_big_entry;"
                + " create table lq_big (fid bigint primary key, fbillno varchar(50), famount decimal(19,2));"
                + " create table lq_big_entry (fentryid bigint primary key, fid bigint, fqty int);"
                + " insert into lq_big select b, 'B' || b, 0 from generate_series(1, 1000) b;"
                + " insert into lq_big_entry select b * 10 + k, b, k from generate_series(1, 1000) b, generate_series(1, 1 + b % 5) k", null);
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_entitydesign (FNumber, FBizAppId, FData) VALUES ('lq_big', 'lq', ?)",
                new Object[] {design("lq_big", "main", "lq_big")});
        List<String> full = new ArrayList<>();
        for (int b = 1; b <= 1000; b++) {
            // Expected order is id ascending, then qty descending, so each bill's rows run from k
            // = 1 + b % 5 down to 1. This puts 534/5345 one row before 1600.
            for (int k = 1 + b % 5; k >= 1; k--) {
                full.add(b + "/" + (b * 10 + k));
            }
        }
        String order = "id asc,entryentity.qty desc";
        try {
            assertEquals(slice(full, 2600, 10), page("lq-late", builder("lq_big", SELECT, order, 2600, 10)));
            // The window's start is pulled back to the first row of bill 534, so that bill's rows
            // are cached whole rather than split.
            assertEquals(String.valueOf(full.indexOf("534/5345")), waitForState("lq-late", "10").get(STATE + "startIndex"));
            // This page starts inside the cached window, just after the widened start.
            assertEquals(slice(full, 1600, 10), page("lq-late", builder("lq_big", SELECT, order, 1600, 10)));
        } finally {
            // Removes the design and the tables even when an assertion fails.
            DB.execute(DBRoute.meta, "DELETE FROM t_meta_entitydesign WHERE FNumber = 'lq_big'", null);
            DB.execute(DBRoute.basedata, "drop table lq_big, lq_big_entry", null);
        }
    }

    @Test
    void otherOrdersWidenTheSelectionAndDedupeBills() {
        List<String> bills = billsByQtyDesc(0, ENTRIES.size());
        // Without entry fields each row is a bill. Ordering by entry qty puts each bill at its
        // highest-qty entry, and pages slice that distinct list.
        assertEquals(slice(bills, 0, 5), page("lq-other", builder("lq_bill", "id,billno", "entryentity.qty desc", 0, 5)));
        // A separate page id keeps this read off lq-other's cached state. Start 6 leaves out the
        // bill at index 5.
        assertEquals(slice(bills, 6, 5), page("lq-other2", builder("lq_bill", "id,billno", "entryentity.qty desc", 6, 5)));
        // With packageData disabled, start and limit count joined rows: rows 8 to 15 by qty,
        // reduced to their distinct bills, which may be fewer than eight.
        System.setProperty("billlist.packageData.enable", "false");
        try {
            // One page of joined rows, projected to distinct bills.
            assertEquals(billsByQtyDesc(8, 16), page("lq-other", builder("lq_bill", "id,billno", "entryentity.qty desc", 8, 8)));
        } finally {
            System.clearProperty("billlist.packageData.enable");
        }
        PageRowCacheUtils.clearPageRowcache("lq-other2");
    }

    @Test
    void deduplicatedPagesResumeAtTheCachedOffsetOfTheirFirstBill() {
        // Joined rows by billno desc, then qty: each bill's rows lie together.
        List<String> raw = ENTRIES.stream().sorted(Comparator.comparing((long[] e) -> billno(e[0])).reversed()
                .thenComparingLong(e -> e[2])).map(e -> String.valueOf(e[0])).collect(Collectors.toList());
        List<String> bills = billsByNo();
        // Moves forward, jumps to 24 and 36, then goes back to 3 and 0, so pages are read both
        // next to and far from the previous one.
        for (int start : new int[] {0, 3, 6, 9, 12, 24, 36, 3, 0}) {
            assertEquals(slice(bills, start, 3), page("lq-offset", builder("lq_bill", "id,billno", "billno desc,entryentity.qty", start, 3)),
                    "start " + start);
        }
        // Each offset is stored under the next page's start and is the raw position of that page's first bill.
        Map<String, String> offsets = cache().getAll(PageRowCacheUtils.getCacheKey());
        offsets.keySet().removeIf(key -> !key.startsWith(STATE + "distance_"));
        // At least one offset must have been stored, or the check below would pass on nothing.
        assertFalse(offsets.isEmpty());
        // A key such as distance_3 names a bill-list start. Its value must equal the index in raw
        // of bill 3's first joined row.
        offsets.forEach((key, offset) -> assertEquals(String.valueOf(raw.indexOf(bills.get(Integer.parseInt(key.substring((STATE + "distance_").length()))))),
                offset, key));
    }

    private static long sum(SqlQuery query) {
        // Reads the first summary of the last getData on that query. longValueExact throws if the
        // sum has a fraction, which integer amounts never give.
        SummaryResult sum = query.getQueryResult().getSummaryResults().get(0);
        assertEquals("amount", sum.getFieldName());
        return sum.getSumValue().longValueExact();
    }

    @Test
    void sumsSeqNumbersAndResum() {
        List<String> bills = billsByNo();
        QueryBuilder qb = builder("lq_bill", "id,amount", "billno desc", 3, 5);
        // The return type adds rowno so that SqlQuery has a field to write sequence numbers into.
        DynamicObjectType type = new DynamicObjectType("lq_bill");
        for (String field : new String[] {"id", "amount", "rowno"}) {
            type.addProperty(new DynamicProperty(field, null, Object.class, java.sql.Types.OTHER));
        }
        qb.setReturnEntityType(type);
        qb.setSumFields(Collections.singletonList("amount"));
        qb.setSeqField("rowno");
        ThreadCache.put(PageRowCacheUtils.PAGE_ID, "lq-sum");
        SqlQuery query = new SqlQuery();
        List<String> got = query.getData(qb).stream().map(r -> r.get("rowno") + ":" + r.get("id")).collect(Collectors.toList());
        // Sequence numbers follow the start, so the row at start 3 gets rowno 4.
        assertEquals(IntStream.range(3, 8).mapToObj(i -> (i + 1) + ":" + bills.get(i)).collect(Collectors.toList()), got);
        // The summary covers only this page's five bills, each contributing id mod 13.
        assertEquals(bills.subList(3, 8).stream().mapToLong(b -> Long.parseLong(b) % 13).sum(), sum(query));
        // A re-summary answers no rows, only the sums, here of all bills.
        qb.setNeedResum(true);
        qb.setStart(0);
        // Start 0 with limit -1 covers every bill, so the re-summary sums all forty amounts.
        qb.setLimit(-1);
        assertTrue(query.getData(qb).isEmpty());
        assertEquals(LongStream.rangeClosed(97001, 97040).map(id -> id % 13).sum(), sum(query));
        // The query entity over the same table pages in the same billno order.
        assertEquals(slice(bills, 2, 3), page("lq-sum", builder("lq_billq", "id,billno", "billno desc", 2, 3)));
    }

    @Test
    void aReusedBuilderAnswersItsNewFields() {
        QueryBuilder qb = builder("lq_bill", "id,billno", "billno desc", 0, 3);
        ThreadCache.put(PageRowCacheUtils.PAGE_ID, "lq-reuse");
        // The first call uses id,billno. The assertion below checks that the second call on the
        // same builder returns amount.
        new SqlQuery().getData(qb);
        qb.setSelectFields("id,amount");
        assertEquals(billsByNo().subList(0, 3).stream().map(b -> b + ":" + Long.parseLong(b) % 13).collect(Collectors.toList()),
                new SqlQuery().getData(qb).stream().map(r -> r.get("id") + ":" + ((java.math.BigDecimal) r.get("amount")).longValueExact())
                        .collect(Collectors.toList()));
    }

    @Test
    void entryFiltersTurnIntoSubqueries() {
        // Entries with qty above half the count qualify. Expected is every bill that has at least
        // one of them, in billno descending order.
        int half = ENTRIES.size() / 2;
        List<String> expected = billsByNo().stream().filter(b -> ENTRIES.stream().anyMatch(e -> b.equals(e[0] + "") && e[2] > half))
                .collect(Collectors.toList());
        // Off, the id-list form, and the same-database form; more than 3 in-values would fail the id-list form.
        String[][] settings = {{"false", "false", "10000"}, {"true", "false", "10000"}, {"true", "true", "3"}};
        try {
            for (String[] s : settings) {
                System.setProperty("billlist.convertToSubquery.enable", s[0]);
                System.setProperty("billlist.convertToSubquery.samedb.enable", s[1]);
                System.setProperty("orm.in.maxsize", s[2]);
                // Clearing the page cache before each setting makes every run query the database
                // again.
                PageRowCacheUtils.clearPageRowcache("lq-sub");
                assertEquals(slice(expected, 2, 6), page("lq-sub", builder("lq_bill", "id,amount", "billno desc", 2, 6,
                        new QFilter("entryentity.qty", ">", half))), Arrays.toString(s));
            }
        } finally {
            System.clearProperty("billlist.convertToSubquery.enable");
            System.clearProperty("billlist.convertToSubquery.samedb.enable");
            System.clearProperty("orm.in.maxsize");
        }
    }

    @Test
    void errorsGetTheirMessages() throws Exception {
        String tooBig = "查询数据范围过大，请尝试缩小查询范围。";
        // The blank alias is set on a clone, so the type held by EntityMetadataCache keeps its
        // table.
        IDataEntityType noTable = (IDataEntityType) EntityMetadataCache.getDataEntityType("lq_bill").clone();
        noTable.setAlias(" ");
        QueryBuilder qb = builder("lq_bill", SELECT, "id desc,entryentity.qty desc", 0, 10);
        qb.setEntityType(noTable);
        assertEquals("没有维护实体属性中的表名，不能预览。", assertThrows(KDBizException.class, () -> page("lq-err", qb)).getMessage());
        System.setProperty("orm.in.maxsize", "3");
        System.setProperty("billlist.convertToSubquery.enable", "true");
        try {
            // With in-lists limited to 3 and subqueries enabled, a four-value id filter fails with
            // the too-broad message.
            assertEquals(tooBig, assertThrows(KDBizException.class, () -> page("lq-err", builder("lq_bill", "id", "billno", 0, 10,
                    new QFilter("id", "in", new Object[] {97001L, 97002L, 97003L, 97004L})))).getMessage());
            // An entry filter under the same limits fails with exceedShardingTableQueryLimit as
            // its error code and the same message.
            KDBizException e = assertThrows(KDBizException.class, () -> page("lq-err", builder("lq_bill", "id", "billno", 0, 10,
                    new QFilter("entryentity.qty", ">", 0))));
            assertSame(XDBErrorCode.exceedShardingTableQueryLimit, e.getErrorCode());
            assertEquals(tooBig, e.getMessage());
        } finally {
            System.clearProperty("orm.in.maxsize");
            System.clearProperty("billlist.convertToSubquery.enable");
        }
        try (Connection con = DriverManager.getConnection(DBRoute.basedata.getUrl())) {
            con.setAutoCommit(false);
            // The uncommitted exclusive lock holds the query past its one-second timeout, and the
            // rollback releases it afterwards.
            con.createStatement().execute("LOCK TABLE lq_bill IN ACCESS EXCLUSIVE MODE");
            QueryBuilder slow = builder("lq_bill", "id", "billno", 0, 10);
            slow.setTimeOutSecends(1);
            assertEquals("查询超时，请尝试缩小查询范围。", assertThrows(KDBizException.class, () -> page("lq-err", slow)).getMessage());
            con.rollback();
        }
    }
}
