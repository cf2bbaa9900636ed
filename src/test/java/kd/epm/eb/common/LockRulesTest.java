/*
 * Checks the rules the lock checks depend on, using rows saved through ReportFixture. These are
 * data-lock slot matching, the member permission cache with its write checker, and dimension and
 * member relations. Each test builds its own fixture with a different number, so saved rows do not
 * spill between tests.
 */
package kd.epm.eb.common;

import static kd.epm.eb.example.ReportFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.permission.MemberPermCache;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.example.ReportFixture;
import kd.epm.eb.spread.utils.ReportHelper;

/**
 * The rules the lock controllers rest on: data-lock slots, member permissions, dimension relations.
 */
class LockRulesTest {

    @Test
    void dataLockSlotsMatchWithEmptyFieldsAsAny() {
        ReportFixture f = new ReportFixture(290);
        // An empty period and a null account are expected to match any member in those slots.
        f.dataLock("OrgA", "", "V1", "Budget", null);
        f.dataLock("OrgB", "M01", "V1", "Budget", "Cost");
        // This row's bizmodel is -1 rather than the fixture's business model, so its OrgB/M02 lock
        // is expected not to apply.
        f.saveRow("eb_bgmddatalock", "bizmodel", -1L, "entity", "OrgB", "budgetperiod", "M02", "version", "V1", "datatype", "Budget");
        IBgmdDataLockCache locks = BgmdDataLockService.getInstance().getDataLockCache(f.modelId, f.bizModelId);
        // slots: entity, period, version, data type, account
        assertTrue(locks.isDataLock(new String[]{"OrgA", "M02", "V1", "Budget", "Revenue"}));
        // The version slot differs (ACTUAL against V1), so no lock matches even though the other
        // slots do.
        assertFalse(locks.isDataLock(new String[]{"OrgA", "M02", "ACTUAL", "Budget", "Revenue"}));
        assertTrue(locks.isDataLock(new String[]{"OrgB", "M01", "V1", "Budget", "Cost"}));
        // OrgB's lock names the account Cost, so the same slots with Revenue stay unlocked.
        assertFalse(locks.isDataLock(new String[]{"OrgB", "M01", "V1", "Budget", "Revenue"}));
        // a lock of another business model does not apply
        assertFalse(locks.isDataLock(new String[]{"OrgB", "M02", "V1", "Budget", "Cost"}));
        // the head check leaves the account out
        assertFalse(locks.checkUnLockByHeadDimension(new String[]{"OrgB", "M01", "V1", "Budget", "Revenue"}));
        // No lock of this business model covers OrgB/M02, so the head check reports it unlocked,
        // even with a null account.
        assertTrue(locks.checkUnLockByHeadDimension(new String[]{"OrgB", "M02", "V1", "Budget", null}));
    }

    @Test
    void memberPermissionsAndTheWriteChecker() {
        ReportFixture f = new ReportFixture(291);
        f.saveRow("eb_memberperm", "dimension", ACCOUNT, "member", "Revenue", "perm", "read");
        f.saveRow("eb_memberperm", "dimension", ACCOUNT, "member", "Cost", "perm", "read");
        f.saveRow("eb_memberperm", "dimension", ACCOUNT, "member", "Cost", "perm", "write");
        f.saveRow("eb_memberperm", "dimension", ENTITY, "member", "OrgB", "perm", "write");
        f.saveRow("eb_permdimgroup", "dataset", 7L, "dimnums", ACCOUNT);
        MemberPermCache perms = new MemberPermCache(f.modelId);
        // Version has no permission rows, so its members count as writable and not read-only.
        assertTrue(perms.hasWritePerm(VERSION, "V1"));
        assertFalse(perms.isOnlyReadperm(VERSION, "V1"));
        // Revenue has only a read row, so it is read-only without write.
        assertTrue(perms.isOnlyReadperm(ACCOUNT, "Revenue"));
        assertFalse(perms.hasWritePerm(ACCOUNT, "Revenue"));
        // Cost has both a read row and a write row; write wins, so it is not read-only.
        assertFalse(perms.isOnlyReadperm(ACCOUNT, "Cost"));
        assertTrue(perms.hasWritePerm(ACCOUNT, "Cost"));
        // Acc has no row while other Account members do, so it gets no write permission.
        assertFalse(perms.hasWritePerm(ACCOUNT, "Acc"));

        // Dataset 8 has no eb_permdimgroup row, so its checker allows everything.
        assertTrue(DimMembPermHelper.getWritePermChecker(f.modelId, 8L).hasAllPerm());
        // Dataset 7 groups only Account, so only Account members are checked.
        DimMemberPermChecker checker = DimMembPermHelper.getWritePermChecker(f.modelId, 7L);
        assertFalse(checker.hasAllPerm());
        assertFalse(checker.check(group(f, ACCOUNT, "Revenue")));
        // Entity is controlled (OrgA cannot be written) but in no group, so it is not checked
        assertFalse(perms.hasWritePerm(ENTITY, "OrgA"));
        assertTrue(checker.check(group(f, ACCOUNT, "Cost", ENTITY, "OrgA")));
    }

    @Test
    void relationHoldsUnlessAPresentDimensionBreaksIt() {
        ReportFixture f = new ReportFixture(292);
        // Account members are controlled by Entity and Version, and Revenue is allowed with OrgA
        // and V1.
        f.saveRow("eb_dimrelation", "dimension", ACCOUNT, "relateddims", ENTITY + "," + VERSION);
        f.saveRow("eb_dimmemrelation", "dimension", ACCOUNT, "member", "Revenue", "relateddim", ENTITY, "relatedmember", "OrgA");
        f.saveRow("eb_dimmemrelation", "dimension", ACCOUNT, "member", "Revenue", "relateddim", VERSION, "relatedmember", "V1");
        Map<String, List<String>> dims = ReportHelper.getDimRelationMap(null, f.processId);
        Map<String, Map<RelationMember, Set<RelationMember>>> members = ReportHelper.getDimMemRelationMap(null, f.processId);
        assertTrue(holds(dims, members, ACCOUNT, "Revenue", ENTITY, "OrgA", VERSION, "V1"));
        // OrgB is not among Revenue's allowed Entity members.
        assertFalse(holds(dims, members, ACCOUNT, "Revenue", ENTITY, "OrgB"));
        // Cost has no member relations, so any controlling member fails.
        assertFalse(holds(dims, members, ACCOUNT, "Cost", ENTITY, "OrgA"));
        // With no controlling dimension present, nothing can break the relation.
        assertTrue(holds(dims, members, ACCOUNT, "Revenue"));
        // Entity is not a target dimension, so it is not restricted.
        assertTrue(holds(dims, members, ENTITY, "OrgB"));
        assertEquals(0, ReportHelper.getDimRelationMap(null, new ReportFixture(293).processId).size());
    }

    private static boolean holds(Map<String, List<String>> dims, Map<String, Map<RelationMember, Set<RelationMember>>> members,
                                 String... dimMembers) {
        Map<String, String> map = new HashMap<>();
        // Arguments are dimension and member pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last index.
        for (int i = 0; i < dimMembers.length; i += 2) {
            map.put(dimMembers[i], dimMembers[i + 1]);
        }
        return DimensionRelationUtils.isInvalidMemberMap(null, map, dims, members);
    }

    private static Map<String, MemberItem> group(ReportFixture f, String... dimMembers) {
        Map<String, MemberItem> group = new HashMap<>();
        for (int i = 0; i < dimMembers.length; i += 2) {
            group.put(dimMembers[i], new MemberItem(true, f.memberId(dimMembers[i], dimMembers[i + 1]), dimMembers[i + 1]));
        }
        return group;
    }
}
