/*
 * Opens use_report.db through ORMLite at schema version 1, creates the UseList and UseInfo tables
 * the first time the database is made, and hands out a DAO keyed by integer id for each of them.
 */
package tk.galdalin.toddlerlauncher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import tk.galdalin.toddlerlauncher.model.UseInfo;
import tk.galdalin.toddlerlauncher.model.UseList;

/**
 * Opens the usage database and creates its two tables, the day lists and their records.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "use_report.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// UseList goes first, as UseInfo's foreign list column refers to its rows.
			TableUtils.createTable(connectionSource, UseList.class);
			TableUtils.createTable(connectionSource, UseInfo.class);
		} catch (SQLException e) {
			// onCreate cannot throw SQLException, so a failed table creation is rethrown unchecked
			// and opening the database fails.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// There is only version 1.
	}

	public Dao<UseList, Integer> getUseListDao() throws SQLException {
		return getDao(UseList.class);
	}

	public Dao<UseInfo, Integer> getUseInfoDao() throws SQLException {
		return getDao(UseInfo.class);
	}
}
