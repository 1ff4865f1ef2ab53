/*
 * Stand-in for the host platform's permission service. It answers from permission rows in the
 * store and grants everything where the store holds none:
 * perm_orgperm rows (user, entity, org) give the organizations a user holds on an entity, and
 * perm_datarule rows (user, entity, prop, dataid) the data a user may pick for a property.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    /**
     * All organizations when no row names the entity, else the current user's organizations.
     */
    public static HasPermOrgResult getPermOrgs(String orgViewType, String appId, String entityName, String permItemId) {
        DynamicObject[] rows = orgPermRows(entityName);
        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (row.getLong("user") == userId) {
                orgIds.add(row.getLong("org"));
            }
        }
        return new HasPermOrgResult(rows.length == 0, orgIds);
    }

    /**
     * No filter to add (an empty list) when no row names the entity or the current user holds one;
     * null, meaning no permission, when only other users do.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityName, String permItemId) {
        DynamicObject[] rows = orgPermRows(entityName);
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject row : rows) {
            if (row.getLong("user") == userId) {
                return new ArrayList<>();
            }
        }
        return rows.length == 0 ? new ArrayList<>() : null;
    }

    /**
     * Null, meaning no rule, when the user has no data rule rows for the property; else a filter on
     * the ids the rows allow.
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityName, String propKey, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("entity", "=", entityName))
                .and(new QFilter("prop", "=", propKey));
        DynamicObject[] rows = new SWCDataServiceHelper("perm_datarule").query("dataid", filter.toArray());
        if (rows.length == 0) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("dataid"));
        }
        return new QFilter("id", "in", ids);
    }

    /**
     * Basedata that one of the organizations created.
     */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeOwn) {
        return new QFilter("createorg", "in", orgIds);
    }

    private static DynamicObject[] orgPermRows(String entityName) {
        return new SWCDataServiceHelper("perm_orgperm").query("user,org", new QFilter("entity", "=", entityName).toArray());
    }
}
