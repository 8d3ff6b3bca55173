/*
 * Stores geofences, beacon regions and the rows hanging off them (timezones, schedules with their
 * time-in-week entries, rules with their actions and antecedants) in a local SQLite database
 * through ORMLite, along with counters, namespaces, metadata and log backups. On creation the open
 * helper builds every table, and on a version upgrade it drops and rebuilds them all, so an
 * upgrade discards stored rows. Each entity's DAO is fetched lazily into a field and cleared again
 * by close. Saving an area writes its dependent rows before the area row itself. The list savers
 * wrap that work in one transaction together with a metadata record, while deletes walk the same
 * graph without a transaction.
 */
package com.elderex.sdk.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.ElderexBeaconRegion;
import com.elderex.sdk.ElderexGeofence;
import com.elderex.sdk.ElderexOpenInterval;
import com.elderex.sdk.ElderexRule;
import com.elderex.sdk.ElderexTimezone;
import com.elderex.sdk.area.Metadata;
import com.elderex.sdk.area.Namespace;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.ElderexNotificationsCounter;
import com.elderex.sdk.log.LogBackup;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.ProximityUuid;
import unnamed.Log;

/**
 * Database Helper
 */
public class DbHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "elderex.db";
    /**
     * Raising this number makes the platform call onUpgrade on existing installs, which drops and
     * recreates every table, so all stored areas, counters and metadata are lost rather than
     * migrated.
     */
    private static final int DATABASE_VERSION = 12;
    /**
     * Used by the save, query and delete methods; onCreate and onUpgrade log under the full class
     * name instead.
     */
    private static final String TAG = "elderex.DbHelper";

    // the DAO object used to access the Geofence table
    private Dao<ElderexGeofence, String> geofenceDao = null;
    /**
     * Like geofenceDao, each DAO field below starts null and is filled on first use. Most are
     * filled by a matching getter, but the notifications counter and namespace DAOs are filled
     * inline where they are used. close resets them all to null.
     */
    private Dao<ElderexBeaconRegion, String> beaconRegionDao = null;
    private Dao<ElderexRule, String> ruleDao = null;
    private Dao<ElderexRule.Antecedant, Integer> antecedantDao = null;
    private Dao<ElderexRule.Action, Integer> actionDao = null;
    private Dao<ElderexTimezone, Integer> timezoneDao = null;
    private Dao<ElderexOpenInterval, Integer> openIntervalDao = null;
    private Dao<ElderexOpenInterval.ElderexTimeInWeek, Integer> timeInWeekDao = null;
    private Dao<ElderexNotificationsCounter, Integer> notificationsCounterDao = null;
    private Dao<EventCounter, Integer> eventCounterDao = null;
    private Dao<EventGroupCounter, Integer> eventGroupCounterDao = null;
    private Dao<Namespace, String> namespaceDao = null;
    private Dao<Metadata, String> metadataDao = null;
    private Dao<LogBackup, Integer> logBackupDao = null;

    public DbHelper(Context context) {
        // Passing a null cursor factory makes SQLite use its default cursors; the version constant
        // decides whether onCreate or onUpgrade runs when the database is first opened.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This callback is called when the database is first created.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // A failure to create any table is rethrown unchecked, so opening the database fails
        // instead of leaving a partial schema in use; tables created before the failing one are
        // not removed here.
        try {
            Log.info(DbHelper.class.getName(), "onCreate");
            TableUtils.createTable(connectionSource, ElderexGeofence.class);
            TableUtils.createTable(connectionSource, ElderexBeaconRegion.class);
            TableUtils.createTable(connectionSource, ElderexRule.class);
            TableUtils.createTable(connectionSource, ElderexRule.Antecedant.class);
            TableUtils.createTable(connectionSource, ElderexRule.Action.class);
            TableUtils.createTable(connectionSource, ElderexOpenInterval.class);
            TableUtils.createTable(connectionSource, ElderexOpenInterval.ElderexTimeInWeek.class);
            TableUtils.createTable(connectionSource, ElderexTimezone.class);
            TableUtils.createTable(connectionSource, ElderexNotificationsCounter.class);
            TableUtils.createTable(connectionSource, EventCounter.class);
            TableUtils.createTable(connectionSource, EventGroupCounter.class);
            TableUtils.createTable(connectionSource, Namespace.class);
            TableUtils.createTable(connectionSource, Metadata.class);
            TableUtils.createTable(connectionSource, LogBackup.class);
        } catch (SQLException e) {
            Log.error(DbHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This callback is called when the database version changes. It drops all tables and creates them again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        try {
            Log.info(DbHelper.class.getName(), "onUpgrade");
            // The true flag ignores errors such as a missing table, so an upgrade from a schema
            // that lacked some of these tables still succeeds.
            TableUtils.dropTable(connectionSource, ElderexGeofence.class, true);
            TableUtils.dropTable(connectionSource, ElderexBeaconRegion.class, true);
            // Antecedant and Action are dropped before Rule, and TimeInWeek before OpenInterval,
            // so child tables go before the tables they point to.
            TableUtils.dropTable(connectionSource, ElderexRule.Antecedant.class, true);
            TableUtils.dropTable(connectionSource, ElderexRule.Action.class, true);
            TableUtils.dropTable(connectionSource, ElderexRule.class, true);
            TableUtils.dropTable(connectionSource, ElderexTimezone.class, true);
            TableUtils.dropTable(connectionSource, ElderexOpenInterval.ElderexTimeInWeek.class, true);
            TableUtils.dropTable(connectionSource, ElderexOpenInterval.class, true);
            TableUtils.dropTable(connectionSource, ElderexNotificationsCounter.class, true);
            TableUtils.dropTable(connectionSource, EventCounter.class, true);
            TableUtils.dropTable(connectionSource, EventGroupCounter.class, true);
            TableUtils.dropTable(connectionSource, Namespace.class, true);
            TableUtils.dropTable(connectionSource, Metadata.class, true);
            TableUtils.dropTable(connectionSource, LogBackup.class, true);
            // Recreating through onCreate keeps the table list in one place for new tables, but a
            // table added there must also be added to the drop list above or it will survive
            // upgrades with its old schema.
            this.onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.error(DbHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        // The DAO fields are nulled after the helper closes so that, if the helper is opened
        // again, each getter asks getDao for a fresh DAO instead of reusing one bound to the
        // closed connection.
        super.close();
        geofenceDao = null;
        ruleDao = null;
        antecedantDao = null;
        actionDao = null;
        beaconRegionDao = null;
        timezoneDao = null;
        openIntervalDao = null;
        timeInWeekDao = null;
        notificationsCounterDao = null;
        eventCounterDao = null;
        eventGroupCounterDao = null;
        namespaceDao = null;
        metadataDao = null;
        logBackupDao = null;
    }

    /**
     * Lazy getter: the first call fetches the DAO from ORMLite and caches it in the field until
     * close. There is no synchronisation, so two threads arriving together may each call getDao.
     * The private and public getters below follow the same pattern.
     */
    public final Dao<ElderexGeofence, String> getGeofenceDao() throws SQLException {
        if (geofenceDao == null) {
            geofenceDao = getDao(ElderexGeofence.class);
        }
        return geofenceDao;
    }

    private Dao<ElderexBeaconRegion, String> getBeaconRegionDao() throws SQLException {
        if (beaconRegionDao == null) {
            beaconRegionDao = getDao(ElderexBeaconRegion.class);
        }
        return beaconRegionDao;
    }

    private Dao<ElderexRule, String> getRuleDao() throws SQLException {
        if (ruleDao == null) {
            ruleDao = getDao(ElderexRule.class);
        }
        return ruleDao;
    }

    private Dao<ElderexRule.Action, Integer> getActionDao() throws SQLException {
        if (actionDao == null) {
            actionDao = getDao(ElderexRule.Action.class);
        }
        return actionDao;
    }

    private Dao<ElderexRule.Antecedant, Integer> getAntecedantDao() throws SQLException {
        if (antecedantDao == null) {
            antecedantDao = getDao(ElderexRule.Antecedant.class);
        }
        return antecedantDao;
    }

    private Dao<ElderexTimezone, Integer> getTimezoneDao() throws SQLException {
        if (timezoneDao == null) {
            timezoneDao = getDao(ElderexTimezone.class);
        }
        return timezoneDao;
    }

    private Dao<ElderexOpenInterval, Integer> getOpenIntervalDao() throws SQLException {
        if (openIntervalDao == null) {
            openIntervalDao = getDao(ElderexOpenInterval.class);
        }
        return openIntervalDao;
    }

    private Dao<ElderexOpenInterval.ElderexTimeInWeek, Integer> getTimeInWeekDao() throws SQLException {
        if (timeInWeekDao == null) {
            timeInWeekDao = getDao(ElderexOpenInterval.ElderexTimeInWeek.class);
        }
        return timeInWeekDao;
    }

    public final Dao<EventCounter, Integer> getEventCounterDao() throws SQLException {
        if (eventCounterDao == null) {
            eventCounterDao = getDao(EventCounter.class);
        }
        return eventCounterDao;
    }

    public final Dao<EventGroupCounter, Integer> getEventGroupCounterDao() throws SQLException {
        if (eventGroupCounterDao == null) {
            eventGroupCounterDao = getDao(EventGroupCounter.class);
        }
        return eventGroupCounterDao;
    }

    private Dao<Metadata, String> getMetadataDao() throws SQLException {
        if (metadataDao == null) {
            metadataDao = getDao(Metadata.class);
        }
        return metadataDao;
    }

    public final Dao<LogBackup, Integer> getLogBackupDao() throws SQLException {
        if (logBackupDao == null) {
            logBackupDao = getDao(LogBackup.class);
        }
        return logBackupDao;
    }

    /**
     * Logs the failing entry and rethrows the same exception so the caller, and any surrounding
     * transaction, still sees the failure.
     */
    private void saveTimeInWeek(ElderexOpenInterval.ElderexTimeInWeek timeInWeek) throws SQLException  {
        try {
            getTimeInWeekDao().createOrUpdate(timeInWeek);
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while creating or updating (timeInWeek %s) caught (exception %s))", timeInWeek, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Writes everything an area depends on but not the area row itself, which the caller saves
     * afterwards. createOrUpdate inserts a row when its id is absent and updates it otherwise, so
     * calling this again for the same area overwrites rather than duplicates.
     */
    private void saveArea(ElderexArea area) throws SQLException  {
        getTimezoneDao().createOrUpdate(area.getTimezone());
        // The schedule row is written before its time-in-week entries, so each entry can point at
        // a schedule that is already stored.
        final ElderexOpenInterval schedule = area.getSchedule();
        getOpenIntervalDao().createOrUpdate(schedule);
        try {
            for (ElderexOpenInterval.ElderexTimeInWeek timeInWeek : schedule.openingDays()) {
                // Each entry is linked back to its schedule before saving, because the entry row
                // stores that link; all three day lists (opening, break, specific) are handled
                // alike.
                timeInWeek.setElderexOpenInterval(schedule);
                saveTimeInWeek(timeInWeek);
            }
            for (ElderexOpenInterval.ElderexTimeInWeek timeInWeek : schedule.breakDays()) {
                timeInWeek.setElderexOpenInterval(schedule);
                saveTimeInWeek(timeInWeek);
            }
            for (ElderexOpenInterval.ElderexTimeInWeek timeInWeek : schedule.specificDays()) {
                timeInWeek.setElderexOpenInterval(schedule);
                saveTimeInWeek(timeInWeek);
            }
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while creating or updating (schedule %s) caught (exception %s))", schedule, e));
            e.printStackTrace();
            throw e;
        }
        // For each rule, the action and antecedant are saved before the rule row that refers to
        // them. The first failing rule aborts the loop, leaving earlier rules saved unless a
        // transaction rolls them back.
        for (ElderexRule rule : area.rules()) {
            try {
                getActionDao().createOrUpdate(rule.action());
                getAntecedantDao().createOrUpdate(rule.antecedant());
                getRuleDao().createOrUpdate(rule);
            } catch (SQLException e) {
                Log.error(TAG, String.format("(while creating or updating (rule %s) caught (exception %s))", rule, e));
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Saves specified beacon region in bdd
     */
    public final void saveBeaconRegion(ElderexBeaconRegion beaconRegion) throws SQLException {
        try {
            // set beacon region for rules
            for (ElderexRule rule : beaconRegion.rules()) {
                // Rules are pointed at their region before saveArea writes them, so each stored
                // rule row carries the link to its owning beacon region.
                rule.setBeacon(beaconRegion);
            }
            saveArea(beaconRegion);
            // The region row is written last, after its timezone, schedule and rules, using the
            // same create-or-update by id.
            getBeaconRegionDao().createOrUpdate(beaconRegion);
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while creating or updating (beaconRegion %s) caught (exception %s))", beaconRegion, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Saves specified geofence in bdd
     */
    public final void saveGeofence(ElderexGeofence geofence) throws SQLException {
        try {
            // set geofence for rules
            for (ElderexRule rule : geofence.rules()) {
                // Same ordering as saveBeaconRegion: link each rule to the geofence, save the
                // dependent rows, then the geofence row.
                rule.setGeofence(geofence);
            }
            saveArea(geofence);
            getGeofenceDao().createOrUpdate(geofence);
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while creating or updating (geofence %s) caught (exception %s))", geofence, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Saves specified metadata in bdd
     * @throws java.sql.SQLException
     */
    public final void saveMetadata(Metadata metadata) throws SQLException {
        try {
            // Create-or-update by the metadata's id, so saving the same key twice replaces the
            // earlier record.
            getMetadataDao().createOrUpdate(metadata);
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while creating or updating (metadata %s) caught (exception %s))", metadata, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Saves beacon regions from list, replacing existing ones
     */
    public final void saveBeaconRegions(List<ElderexBeaconRegion> regions, final Metadata metadata) throws Exception {
        try {
            // All regions and the metadata are written in one transaction. An SQLException from
            // any save rolls back every write made in this call, so the metadata is never stored
            // without its regions. Regions with ids already in the table are updated and new ids
            // are inserted; rows not in the list are not deleted here.
            TransactionManager.callInTransaction(getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws SQLException {
                            for (ElderexBeaconRegion beaconRegion : regions) {
                                for (ElderexRule rule : beaconRegion.rules()) {
                                    rule.setBeacon(beaconRegion);
                                }
                                saveBeaconRegion(beaconRegion);
                            }
                            saveMetadata(metadata);
                            return null;
                        }
                    });
            // The count is the size of the input list, covering both inserted and updated regions;
            // it is only logged after the transaction commits.
            Log.info(TAG, "Created/updated: " + regions.size() + " new beacons.");
        } catch (Exception e) {
            // Catching Exception covers both SQLException from the saves and anything else
            // callInTransaction rethrows; the exception is rethrown after logging.
            Log.error(TAG, String.format("(saveBeaconRegions Transaction failed %s)", e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Saves geofences from list, replacing existing ones
     */
    public final void saveGeofences(List<ElderexGeofence> geofences, final Metadata metadata) throws Exception {
        try {
            // Same all-or-nothing pattern as saveBeaconRegions: every geofence plus the metadata
            // commit together or not at all.
            TransactionManager.callInTransaction(getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws SQLException {
                            for (ElderexGeofence geofence : geofences) {
                                saveGeofence(geofence);
                            }
                            saveMetadata(metadata);
                            return null;
                        }
                    });
            Log.info(TAG, "Created/updated: " + geofences.size() + " new geofences.");
        } catch (Exception e) {
            Log.error(TAG, String.format("(saveGeofences Transaction failed %s)", e));
            e.printStackTrace();
            throw e;
        }
    }

    private void deleteTimeInWeek(ElderexOpenInterval.ElderexTimeInWeek timeInWeek) throws SQLException {
        try {
            getTimeInWeekDao().delete(timeInWeek);
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting (timeInWeek %s) caught (exception %s))", timeInWeek, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Deletes every time-in-week entry from the three day lists before the schedule row itself,
     * the reverse of the save order.
     */
    private void deleteOpenInterval(ElderexOpenInterval schedule) throws SQLException {
        try {
            for (ElderexOpenInterval.ElderexTimeInWeek timeInWeek : schedule.openingDays()) {
                deleteTimeInWeek(timeInWeek);
            }
            for (ElderexOpenInterval.ElderexTimeInWeek timeInWeek : schedule.breakDays()) {
                deleteTimeInWeek(timeInWeek);
            }
            for (ElderexOpenInterval.ElderexTimeInWeek timeInWeek : schedule.specificDays()) {
                deleteTimeInWeek(timeInWeek);
            }
            getOpenIntervalDao().delete(schedule);
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting (schedule %s) caught (exception %s))", schedule, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Removes the rule's action and antecedant and then the rule row; each DAO delete matches by
     * the object's id.
     */
    private void deleteRule(ElderexRule rule) throws SQLException {
        try {
            getActionDao().delete(rule.action());
            getAntecedantDao().delete(rule.antecedant());
            getRuleDao().delete(rule);
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting (rule %s) caught (exception %s))", rule, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Deletes specified beacon region from bdd
     */
    public final void deleteBeaconRegion(ElderexBeaconRegion region) throws SQLException {
        // The timezone, schedule, rules and region row are deleted one after another without a
        // transaction. A failure part way through leaves the earlier rows deleted and the rest in
        // place, then rethrows.
        try {
            getTimezoneDao().delete(region.getTimezone());
            deleteOpenInterval(region.getSchedule());
            for (ElderexRule rule : region.rules()) {
                deleteRule(rule);
            }
            getBeaconRegionDao().delete(region);
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting (beaconRegion %s) caught (exception %s))", region, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Deletes specified geofence from bdd
     */
    public final void deleteGeofence(ElderexGeofence geofence) throws SQLException {
        // Same sequence as deleteBeaconRegion for a geofence: timezone, schedule with its entries,
        // rules, then the geofence row, with no transaction around them.
        try {
            getTimezoneDao().delete(geofence.getTimezone());
            deleteOpenInterval(geofence.getSchedule());
            for (ElderexRule rule : geofence.rules()) {
                deleteRule(rule);
            }
            getGeofenceDao().delete(geofence);
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting (geofence %s) caught (exception %s))", geofence, e));
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Gets all geofences from bdd
     *
     * @return list of geofences
     */
    public final List<ElderexGeofence> getAllGeofences() {
        List<ElderexGeofence> geofences = null;
        try {
            // On a query failure an empty list is returned instead of throwing, so callers cannot
            // tell a failed read from a table with no geofences.
            geofences = getGeofenceDao().queryForAll();
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while querying all geofences caught (exception %s))", e));
            e.printStackTrace();
            return new ArrayList<ElderexGeofence>();
        }
        return geofences;
    }

    /**
     * Gets geofences with specified IDs
     *
     * @return list of geofences
     */
    public final List<ElderexGeofence> getGeofencesById(List<String> ids) {
        List<ElderexGeofence> geofences = null;
        try {
            // Builds a WHERE id IN (...) query over the given ids; ids with no stored row are
            // simply absent from the result, and the result order is not tied to the order of the
            // list.
            final PreparedQuery<ElderexGeofence> q = getGeofenceDao().queryBuilder()
                    .where().in("id", ids)
                    .prepare();
            geofences = getGeofenceDao().query(q);
            // A loaded geofence with no schedule is only logged and still returned, so callers may
            // receive geofences whose schedule is null.
            for (ElderexGeofence g : geofences) {
                if (g.getSchedule() == null) {
                    Log.error(TAG, "Loaded a geofence (id %s) without a schedule.", g.id());
                }
            }
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while querying geofences by id caught (exception %s))", e));
            e.printStackTrace();
            // Unlike getAllGeofences, a query failure here returns null rather than an empty list,
            // so callers must check for null.
            return null;
        }
        return geofences;
    }

    /**
     * Gets all beacon regions from bdd
     *
     * @return list of beacon regions
     */
    public final List<ElderexBeaconRegion> getAllBeaconRegions() {
        List<ElderexBeaconRegion> regions = null;
        try {
            regions = getBeaconRegionDao().queryForAll();
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while querying all beacon regions caught (exception %s))", e));
            e.printStackTrace();
            // As with getAllGeofences, an empty list stands in for a failed query.
            return new ArrayList<ElderexBeaconRegion>();
        }
        return regions;
    }


    /**
     * Gets beaconregions matching the specified parameters
     */
    public final List<ElderexBeaconRegion> getBeaconRegionsMatching(String proximityUuid, int major, int minor) {
        List<ElderexBeaconRegion> regions = null;
        try {
            // The UUID string is passed through ProximityUuid and compared in that object's
            // toString form, so stored values must be in the same form to match.
            final ProximityUuid uuid = new ProximityUuid(proximityUuid);
            final QueryBuilder<ElderexBeaconRegion, String> qb = getBeaconRegionDao().queryBuilder();
            final Where<ElderexBeaconRegion, String> w = qb.where();
            // A region matches when its UUID is equal and either its major is null, or its major
            // equals the beacon's and its minor is null or equal. For example, a beacon with major
            // 5 and minor 7 matches regions stored as (major null), (5, null) and (5, 7), but not
            // (5, 8) or (6, null).
            w.and(w.eq("proximity_uid", uuid.toString()),
                    w.or(w.isNull("major"),
                            w.and(w.eq("major", major),
                                    w.or(w.isNull("minor"),
                                            w.eq("minor", minor))))
            );
            regions = w.query();
        } catch (SQLException e) {
            Log.error(TAG, "(while querying beacon regions matching beacon caught (exception %s))", e);
            e.printStackTrace();
            // Only SQLException is caught here, and it yields an empty list; the error is passed
            // as a separate argument to Log.error rather than pre-formatted.
            return new ArrayList<ElderexBeaconRegion>();
        }
        return regions;
    }

    /**
     * Deletes all rows from the area, rule, schedule and counter tables
     */
    public final void deleteAll() {
        // Each table is cleared in its own try block, so a failure on one table is logged and the
        // remaining tables are still cleared; nothing is rethrown and no transaction spans the
        // deletes.
        try {
            // A delete builder with no WHERE clause removes every row in the table.
            getGeofenceDao().deleteBuilder()
                    .delete();
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting all rows from (table \"geofence\") caught (exception %s))", e));
            e.printStackTrace();
        }
        try {
            getRuleDao().deleteBuilder()
                    .delete();
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting all rows from (table \"rule\") caught (exception %s))", e));
            e.printStackTrace();
        }
        try {
            getAntecedantDao().deleteBuilder()
                    .delete();
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting all rows from (table \"antecedant\") caught (exception %s))", e));
            e.printStackTrace();
        }
        try {
            getActionDao().deleteBuilder()
                    .delete();
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting all rows from (table \"action\") caught (exception %s))", e));
            e.printStackTrace();
        }
        try {
            getBeaconRegionDao().deleteBuilder()
                    .delete();
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting all rows from (table \"beacon\") caught (exception %s))", e));
            e.printStackTrace();
        }
        try {
            getTimezoneDao().deleteBuilder()
                    .delete();
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting all rows from (table \"timezone\") caught (exception %s))", e));
            e.printStackTrace();
        }
        try {
            getOpenIntervalDao().deleteBuilder()
                    .delete();
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting all rows from (table \"openInterval\") caught (exception %s))", e));
            e.printStackTrace();
        }
        try {
            getTimeInWeekDao().deleteBuilder()
                    .delete();
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting all rows from (table \"timeInWeek\") caught (exception %s))", e));
            e.printStackTrace();
        }
        // The notifications counter DAO has no getter, so it is fetched and cached inline with the
        // same null check the getters use.
        try {
            if (notificationsCounterDao == null) {
                notificationsCounterDao = getDao(ElderexNotificationsCounter.class);
            }
            notificationsCounterDao.deleteBuilder().delete();
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting all rows from (table \"counter\") caught (exception %s))", e));
            e.printStackTrace();
        }
        // Namespace, metadata and log backup rows are not touched by deleteAll; only the area,
        // rule, schedule and counter tables listed here are cleared.
        try {
            getEventCounterDao().deleteBuilder().delete();
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting all rows from (table \"event\") caught (exception %s))", e));
            e.printStackTrace();
        }
        try {
            getEventGroupCounterDao().deleteBuilder().delete();
        } catch (SQLException e) {
            Log.error(TAG, String.format("(while deleting all rows from (table \"eventCount\") caught (exception %s))", e));
            e.printStackTrace();
        }
    }

    /**
     * Stores specified namespace in bdd
     */
    public final void saveNamespace(String prefix, String namespace) {
        // Stores the prefix-to-namespace pair with create-or-update, so the same id can be saved
        // repeatedly. Failures are logged and swallowed, so callers get no signal that the write
        // did not happen.
        try {
            if (namespaceDao == null) {
                namespaceDao = getDao(Namespace.class);
            }
            namespaceDao.createOrUpdate(new Namespace(prefix, namespace));
        } catch (SQLException e) {
            Log.error(TAG, String.format("(caught exception %s)", e));
            e.printStackTrace();
        }
    }

    /**
     * Gets metadata from the db.
     *
     * @param key key of metadata to retrieve
     * @return metadata or new empty metadata object with the specified key if not present in the db.
     */
    public final Metadata getMetadata(String key) {
        // Looks up the row whose id equals key and returns the first match.
        try {
            final Dao<Metadata, String> dao = getMetadataDao();
            final PreparedQuery<Metadata> q = dao.queryBuilder()
                    .where().eq("id", key)
                    .prepare();
            final Metadata metadata = dao.queryForFirst(q);
            if (metadata != null) {
                return metadata;
            }
        } catch (SQLException e) {
            Log.error(TAG, String.format("(caught exception %s)", e));
            e.printStackTrace();
        }
        // Reached when no row exists or the query failed. The fresh Metadata built from the key is
        // not saved, so this method never returns null and never writes to the database.
        return new Metadata(key);
    }
}
