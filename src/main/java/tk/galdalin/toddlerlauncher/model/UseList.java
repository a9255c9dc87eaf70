/*
 * Maps one day's list to an ORMLite table; its records are the UseInfo rows whose foreign list
 * points back at it, loaded eagerly when the list is read.
 */
package tk.galdalin.toddlerlauncher.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * One day's usage log, named by its date (yyyy-MM-dd), holding that day's records.
 */
@DatabaseTable
public class UseList {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String name;

	@ForeignCollectionField(eager = true)
	private ForeignCollection<UseInfo> useInfos;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<UseInfo> getuseInfos() {
		// Returns a new ArrayList, so changes to it leave the foreign collection untouched.
		return new ArrayList<UseInfo>(useInfos);
	}
}
