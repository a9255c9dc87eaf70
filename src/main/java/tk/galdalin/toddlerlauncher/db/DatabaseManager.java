/*
 * Wraps the DAOs of DatabaseHelper for UseList and UseInfo records behind one process-wide
 * instance. Every method catches SQLException, prints it and carries on. On failure, lookups
 * therefore return null and writes have no effect, with no error reaching the caller.
 */
package tk.galdalin.toddlerlauncher.db;

import android.content.Context;

import java.sql.SQLException;
import java.util.List;

import tk.galdalin.toddlerlauncher.model.UseInfo;
import tk.galdalin.toddlerlauncher.model.UseList;

public class DatabaseManager {
	private DatabaseHelper helper;
	private static DatabaseManager instance;

	/**
	 * Whichever context is passed on the first call builds the helper. Contexts passed later are
	 * ignored.
	 */
	public static DatabaseManager getInstance(Context ctx) {
		if (instance == null)
			instance = new DatabaseManager(ctx);
		return instance;
	}

	private DatabaseManager(Context ctx) {
		helper = new DatabaseHelper(ctx);
	}

	private DatabaseHelper getHelper() {
		return helper;
	}

	/**
	 * Returns null rather than an empty list when the query throws.
	 */
	public List<UseList> getAllUseLists() {
		List<UseList> useLists = null;
		try {
			useLists = getHelper().getUseListDao().queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return useLists;
	}

	public void addUseList(UseList l) {
		try {
			getHelper().getUseListDao().create(l);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Callers get null both when no row has this id and when the query fails.
	 */
	public UseList getUseListWithId(int id) {
		UseList useList = null;
		try {
			useList = getHelper().getUseListDao().queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return useList;
	}

	public UseInfo getUseInfoWithId(int id) {
		UseInfo useInfo = null;
		try {
			useInfo = getHelper().getUseInfoDao().queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return useInfo;
	}

	/**
	 * The empty record is inserted right away so it gets a stored row. It is returned even if the
	 * insert threw, in which case it was never saved.
	 */
	public UseInfo newUseInfo() {
		UseInfo useInfo = new UseInfo();
		try {
			getHelper().getUseInfoDao().create(useInfo);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return useInfo;
	}

	public void deleteUseList(UseList l) {
		try {
			getHelper().getUseListDao().delete(l);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteUseInfo(UseInfo useinfo) {
		try {
			getHelper().getUseInfoDao().delete(useinfo);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateUseInfo(UseInfo item) {
		try {
			getHelper().getUseInfoDao().update(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the fields of the given object from its stored row in place, rather than returning a
	 * new object.
	 */
	public void refresUseList(UseList list) {
		try {
			getHelper().getUseListDao().refresh(list);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateUseList(UseList list) {
		try {
			getHelper().getUseListDao().update(list);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
