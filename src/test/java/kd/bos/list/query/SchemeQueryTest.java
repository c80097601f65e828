/*
 * Checks SchemeQuery's lookups of filter schemes, their locale texts and their sharing records on
 * the basedata route. insertRows first calls deleteRows to clear leftovers of an earlier run, then
 * writes scheme, locale, share and share-user rows with fixed ids. deleteRows removes them after
 * all tests, by the same i3_ prefix and ids. The ids helper keeps only i3_ ids, so other rows in
 * the same tables do not disturb the assertions, and it keeps the query's order so that ordering
 * can be checked.
 */
package kd.bos.list.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.FilterSchemeL;
import kd.bos.entity.filter.SchemeShareUser;
import kd.bos.entity.filter.ShareFilterScheme;

/**
 * SchemeQuery against the live database. User A (930001) owns a fixed scheme with texts in two
 * languages, a default scheme shared to user B (930002) and an F7 scheme shared to B, all of form
 * i3_form1; B owns a scheme of form i3_form2.
 */
class SchemeQueryTest {

    private static final long A = 930001L;
    private static final long B = 930002L;
    private static final String FORM = "i3_form1";
    /**
     * As an instance field, it is created anew for each test method under JUnit's default
     * lifecycle.
     */
    private final SchemeQuery query = new SchemeQuery();

    @BeforeAll
    static void insertRows() {
        deleteRows();
        // The arguments after the user are the isDefault, share, fixed and F7 flags and a day
        // number. The day numbers give the creation order fix, f7, own, other, and each scheme's
        // sequence equals its day number.
        scheme("i3_fix", FORM, A, "0", "0", "1", "0", 1);
        scheme("i3_own", FORM, A, "1", "1", "0", "0", 3);
        scheme("i3_f7", FORM, A, "0", "1", "0", "1", 2);
        scheme("i3_other", "i3_form2", B, "0", "0", "0", "0", 4);
        locale("i3_l1", "i3_fix", "zh_CN", "固定", "固定说明");
        locale("i3_l2", "i3_fix", "en_US", "Fixed", "Fixed desc");
        // Share records link to share-user rows by FID: 930101 for i3_own and 930102 for i3_f7.
        // FISDEFAULT 1 marks the i3_own share as B's default.
        execute("INSERT INTO T_BAS_SHAREFILTERSCHEME (FID,FSCHEMEID,FSHARETIME) VALUES (?,?,?)", 930101L, "i3_own", day(1));
        execute("INSERT INTO T_BAS_SHAREFILTERSCHEME (FID,FSCHEMEID,FSHARETIME) VALUES (?,?,?)", 930102L, "i3_f7", day(2));
        execute("INSERT INTO T_BAS_SCHEMESHAREUSERS (FPKID,FID,FBASEDATAID,FISDEFAULT) VALUES (?,?,?,?)", 930201L, 930101L, B, "1");
        execute("INSERT INTO T_BAS_SCHEMESHAREUSERS (FPKID,FID,FBASEDATAID,FISDEFAULT) VALUES (?,?,?,?)", 930202L, 930102L, B, "0");
    }

    @AfterAll
    static void deleteRows() {
        // The backslash escapes the underscore, so LIKE matches the literal prefix i3_.
        execute("DELETE FROM T_BAS_FILTERSCHEME WHERE FSCHEMEID LIKE 'i3\\_%'");
        execute("DELETE FROM T_BAS_FILTERSCHEME_L WHERE FID LIKE 'i3\\_%'");
        execute("DELETE FROM T_BAS_SHAREFILTERSCHEME WHERE FID IN (930101, 930102)");
        execute("DELETE FROM T_BAS_SCHEMESHAREUSERS WHERE FPKID IN (930201, 930202)");
    }

    private static void execute(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    /**
     * Builds 10:00 on day n of a fixed month. n has to be 1 to 9 because it is appended after a
     * single 0; the largest use, day(4 + 4) for i3_other's modify time, stays in range.
     */
    private static Timestamp day(int day) {
        return Timestamp.valueOf("2024-01-0" + day + " 10:00:00");
    }

    private static void scheme(String id, String form, long user, String isDefault, String share, String fixed,
            String f7, int day) {
        // The id also serves as the scheme's name. Its scheme text is the id in braces, and its
        // entry, org and batch filter are the id plus _e, _o and _b. FISFIXED and FNEXTENTRYSCHEME
        // both take the fixed flag, and the modify time is four days after creation, so i3_fix
        // gets sequence 1 and modify time day(5).
        execute("INSERT INTO T_BAS_FILTERSCHEME (FSCHEMEID,FFORMID,FSCHEMENAME,FUSERID,FISDEFAULT,FSCHEME,FISSHARE,"
                + "FNEXTENTRYSCHEME,FSEQ,FENTRYENTITY,FISFIXED,FCREATETIME,FMODIFYTIME,FISF7,FORG,FBATCHFILTER) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", id, form, id, user, isDefault, "{" + id + "}", share, fixed, day,
                id + "_e", fixed, day(day), day(day + 4), f7, id + "_o", id + "_b");
    }

    /**
     * The scheme id fills both FID and FSCHEMEID, which is why the en_US item reports i3_fix for
     * both.
     */
    private static void locale(String pkId, String schemeId, String localeId, String name, String description) {
        execute("INSERT INTO T_BAS_FILTERSCHEME_L (FPKID,FID,FLOCALEID,FNAME,FDESCRIPTION,FSCHEMEID) VALUES (?,?,?,?,?,?)",
                pkId, schemeId, localeId, name, description, schemeId);
    }

    private static List<String> ids(List<FilterScheme> schemes) {
        return schemes.stream().map(FilterScheme::getId).filter(id -> id.startsWith("i3_")).collect(Collectors.toList());
    }

    private static Set<String> idSet(List<FilterScheme> schemes) {
        return new HashSet<>(ids(schemes));
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Runs call with the lang system property set, then restores the old value, or clears it if
     * there was none, even when call throws.
     */
    private static String withLang(String lang, Supplier<String> call) {
        String old = System.getProperty("lang");
        System.setProperty("lang", lang);
        try {
            return call.get();
        } finally {
            if (old == null) {
                System.clearProperty("lang");
            } else {
                System.setProperty("lang", old);
            }
        }
    }

    @Test
    void schemesOfAForm() {
        // getSchemeList without a form answers the schemes of every form.
        assertEquals(set("i3_fix", "i3_own", "i3_f7", "i3_other"), idSet(query.getSchemeList()));
        List<FilterScheme> form1 = query.getSchemeList(FORM);
        // i3_f7 is left out; it is the only scheme of form1 with the F7 flag set.
        assertEquals(set("i3_fix", "i3_own"), idSet(form1));
        FilterScheme fixed = form1.stream().filter(s -> s.getId().equals("i3_fix")).findFirst().get();
        assertEquals(set("zh_CN", "en_US"), fixed.getLocaleFilterScheme().getItems().keySet());
        assertEquals(set("i3_other"), idSet(query.getSchemeList("i3_form2")));
        assertEquals(Arrays.asList("i3_fix"), ids(query.getPreScheme(FORM)));
        // getAllScheme for A lists all three of A's form1 schemes, including the F7 one, as own,
        // f7, fix, which is descending by both day number and sequence.
        assertEquals(Arrays.asList("i3_own", "i3_f7", "i3_fix"), ids(query.getAllScheme(FORM, A)));
        // getScheme by user string leaves out the F7 scheme. For B, who owns no form1 scheme, only
        // the fixed one comes back.
        assertEquals(Arrays.asList("i3_own", "i3_fix"), ids(query.getScheme(FORM, "930001")));
        assertEquals(Arrays.asList("i3_fix"), ids(query.getScheme(FORM, "930002")));
        assertEquals(Arrays.asList("i3_f7"), ids(query.getF7Scheme(FORM, "930001")));
        // An unknown form answers an empty list, not null.
        assertTrue(query.getSchemeList("i3_none").isEmpty());
        assertTrue(query.getAllScheme("i3_none", A).isEmpty());
    }

    @Test
    void schemesSharedToAUser() {
        // Schemes shared to B come back with i3_f7 first, the one whose share time is later.
        assertEquals(Arrays.asList("i3_f7", "i3_own"), ids(query.getAllSharedScheme(FORM, B)));
        // getSharedScheme leaves out the F7 share, and getF7SharedScheme answers only that share.
        assertEquals(Arrays.asList("i3_own"), ids(query.getSharedScheme(FORM, "930002")));
        assertEquals(Arrays.asList("i3_f7"), ids(query.getF7SharedScheme(FORM, "930002")));
        assertTrue(query.getAllSharedScheme(FORM, A).isEmpty());
    }

    @Test
    void defaultSchemeAndOneSchemeWithItsTexts() {
        // A's default is i3_own, the only scheme with FISDEFAULT 1; B owns none in form1 and gets
        // null.
        FilterScheme def = query.getDefaultScheme(FORM, "930001");
        assertEquals("i3_own", def.getId());
        assertTrue(def.isDefault());
        assertEquals(A, def.getUserId());
        assertNull(query.getDefaultScheme(FORM, "930002"));

        FilterScheme f7 = query.getScheme("i3_f7");
        assertTrue(f7.isF7());
        assertFalse(f7.isFixed());
        assertEquals(day(2), f7.getCreateTime());
        assertNull(query.getScheme("i3_none"));

        FilterScheme fix = query.getScheme("i3_fix");
        // Reads back every column written by scheme. isShare is false, and isNextEntryScheme is
        // true because FNEXTENTRYSCHEME took the fixed flag 1.
        assertEquals(Arrays.asList(FORM, "i3_fix", "{i3_fix}", false, true, 1, "i3_fix_e", day(5), "i3_fix_o", "i3_fix_b"),
                Arrays.asList(fix.getFormId(), fix.getSchemeName(), fix.getScheme(), fix.isShare(), fix.isNextEntryScheme(), fix.getSeq(),
                        fix.getEntryEntity(), fix.getModifyTime(), fix.getOrg(), fix.getBatchFilter()));
        FilterSchemeL en = fix.getLocaleFilterScheme().getItems().get("en_US");
        assertEquals(Arrays.asList("i3_l2", "i3_fix", "i3_fix"), Arrays.asList(en.getPkId(), en.getId(), en.getSchemeId()));
        // getDescription answers the text for the locale named by the lang property.
        assertEquals("固定说明", withLang("zh_CN", () -> query.getScheme("i3_fix").getDescription()));
        assertEquals("Fixed desc", withLang("en_US", () -> query.getScheme("i3_fix").getDescription()));
        // getAllScheme fills in the same text; index 2 is i3_fix in the own, f7, fix order
        // asserted earlier.
        assertEquals("Fixed desc", withLang("en_US", () -> query.getAllScheme(FORM, A).get(2).getDescription()));
        Map<String, String> names = new HashMap<>();
        query.getSchemeL("i3_fix").getItems().forEach((lang, item) -> names.put(lang, item.getName()));
        Map<String, String> expected = new HashMap<>();
        expected.put("zh_CN", "固定");
        expected.put("en_US", "Fixed");
        assertEquals(expected, names);
        // An unknown scheme answers an empty set of locale items, not null.
        assertTrue(query.getSchemeL("i3_none").getItems().isEmpty());
    }

    @Test
    void sharingRecords() {
        // A share record can be looked up by scheme id and by its own FID.
        ShareFilterScheme byScheme = query.getSharedScheme("i3_own");
        assertEquals(930101L, byScheme.getId());
        assertEquals("i3_f7", query.getSharedScheme(930102L).getSchemeId());
        // A scheme without a share record still gets an object back, with a null scheme id.
        assertNull(query.getSharedScheme("i3_fix").getSchemeId());

        // Share-user rows are filtered by scheme and user: B has one under i3_own and A has none.
        List<SchemeShareUser> users = query.getSchemeShareUsers("i3_own", B);
        assertEquals(1, users.size());
        assertEquals(930201L, users.get(0).getPkId());
        assertEquals(930101L, users.get(0).getId());
        assertEquals(B, users.get(0).getUserId());
        assertTrue(query.getSchemeShareUsers("i3_own", A).isEmpty());
        assertEquals(930202L, query.getSchemeShareUsers(930102L).get(0).getPkId());

        assertTrue(SchemeQuery.isSchemeShared(930101L));
        assertFalse(SchemeQuery.isSchemeShared(930199L));

        // getShareUserFpkid reads the current user from the request context. B gets the pkids of
        // both share-user rows, and A gets none.
        RequestContext.get().setUserId("930002");
        assertEquals(set("930201", "930202"),
                query.getShareUserFpkid(FORM).stream().map(String::valueOf).collect(Collectors.toSet()));
        RequestContext.get().setUserId("930001");
        assertTrue(query.getShareUserFpkid(FORM).isEmpty());

        // With no share-user row it answers 0, not null.
        assertEquals(930201L, query.getSchemeshareusersPkid("i3_own", B).longValue());
        assertEquals(0L, query.getSchemeshareusersPkid("i3_fix", B).longValue());

        List<String> schemeIds = Arrays.asList("i3_own", "i3_f7", "i3_fix");
        Map<String, String> flags = new HashMap<>();
        flags.put("i3_own", "1");
        flags.put("i3_f7", "0");
        // Maps each scheme id shared to B to its FISDEFAULT flag. i3_fix, which is not shared, is
        // left out, and A gets an empty map.
        assertEquals(flags, query.getShareSchemeByIdList(schemeIds, B));
        assertEquals(Collections.emptyMap(), query.getShareSchemeByIdList(schemeIds, A));
        Map<String, Integer> numbers = new HashMap<>();
        numbers.put("i3_own", 1);
        numbers.put("i3_f7", 0);
        // Gives the same pairs with Integer values, and takes the user before the id list.
        assertEquals(numbers, query.getShareSchemeMap(B, schemeIds));
    }
}
