/*
 * Checks that ViewPointDimensionEntry loads viewpoint entry rows and writes them back. rows builds
 * one entry row per dimension and member pair, and load runs loadDynaObject with a supplier of the
 * same template. The first test traces loading and writing with a shared sequence counter. The
 * second test puts a member map in the thread cache and expects it to be used in place of the
 * saved member.
 */
package kd.epm.eb.ebBusiness.template.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.example.ReportFixture;

import static kd.epm.eb.example.ReportFixture.*;

class ViewPointDimensionEntryTest {
    private static final String ENTRY = "eb_templateentity_bg.viewpointmembentry";

    private static DynamicObjectCollection rows(ReportFixture f, String... dimMembers) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (int i = 0; i < dimMembers.length; i += 2) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(ENTRY));
            // i steps by 2, so the ids are 500, 502, 504 and the seq values are 1, 2, 3.
            row.set("id", 500L + i);
            row.set("seq", i / 2 + 1);
            row.set("viewdimension", BusinessDataServiceHelper.loadSingle(f.dimensionId(dimMembers[i]), "epm_dimension", "id"));
            row.set("viewmembid", f.memberId(dimMembers[i], dimMembers[i + 1]));
            rows.add(row);
        }
        return rows;
    }

    private static List<ViewPointDimensionEntry> load(TemplateModel template, DynamicObjectCollection rows) {
        return new ViewPointDimensionEntry(template).loadDynaObject(rows, () -> template);
    }

    @Test
    void loadsEntriesAndWritesThemWithConsecutiveSeq() {
        ReportFixture f = new ReportFixture(310);
        TemplateModel template = f.template(1);
        List<ViewPointDimensionEntry> entries = load(template, rows(f, ENTITY, "OrgB", ACCOUNT, "Cost", VERSION, "V1"));
        assertEquals(3, entries.size());
        ViewPointDimensionEntry first = entries.get(0);
        assertEquals(ENTITY, first.getDimension().getNumber());
        assertEquals(f.dimensionId(ENTITY), first.getDimension().getId());
        assertEquals("OrgB", first.getMember().getNumber());
        assertEquals("Cost", entries.get(1).getMember().getNumber());
        assertEquals("V1", entries.get(2).getMember().getNumber());

        // Each call takes the next value from the shared counter, so the two written rows get seq
        // 7 and 8.
        AtomicInteger seq = new AtomicInteger(7);
        DynamicObject parent = new DynamicObject(new DynamicObjectType("eb_templateentity_bg"));
        for (int i = 0; i < 2; i++) {
            DynamicObjectCollection written = entries.get(i).genDynamicObjectCollection(parent, seq);
            assertEquals(1, written.size());
            DynamicObject row = written.get(0);
            assertEquals(ENTRY, row.getDataEntityType().getName());
            assertEquals(7 + i, row.getInt("seq"));
            assertEquals(entries.get(i).getId(), (Long) row.getLong("id"));
            assertEquals(entries.get(i).getDimension().getId(), (Long) row.getLong("viewdimension"));
            assertEquals(entries.get(i).getMember().getId(), (Long) row.getLong("viewmembid"));
        }
        // Two calls move the counter from 7 to 9.
        assertEquals(9, seq.get());
    }

    @Test
    void membersComeFromTheThreadCacheWhenItHoldsThem() {
        ReportFixture f = new ReportFixture(311);
        Map<String, DynamicObject> cached = new HashMap<>();
        long id = f.memberId(ENTITY, "OrgA");
        DynamicObject member = new DynamicObject(new DynamicObjectType("epm_entitymembertree"));
        member.set("id", id);
        member.set("number", "Cached");
        member.set("name", "Cached name");
        // The cache key is the member entity name, a "|", then the member id.
        cached.put("epm_entitymembertree|" + id, member);
        ThreadCache.put("dim-mem-viewpoint", cached);
        try {
            List<ViewPointDimensionEntry> entries = load(f.template(1), rows(f, ENTITY, "OrgA"));
            // The number "Cached" rather than OrgA shows the member came from the thread cache;
            // the id still matches.
            assertEquals("Cached", entries.get(0).getMember().getNumber());
            assertEquals(id, (long) entries.get(0).getMember().getId());
        } finally {
            // The map is cleared in finally so later code on this thread does not see it, even
            // when an assertion fails.
            ThreadCache.put("dim-mem-viewpoint", null);
        }
    }
}
