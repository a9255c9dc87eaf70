/*
 * Maps one usage record to an ORMLite table: the app's name and package, its start and end times,
 * and the day list that owns it. The id is generated when the row is inserted.
 */
package tk.galdalin.toddlerlauncher.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One run of an app: start and end in ms, end 0 while it is still running.
 */
@DatabaseTable
public class UseInfo {

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String packageName;

	/**
	 * Stored as the UseList's id; on rows read back, only that id is filled in unless ORMLite is
	 * asked to refresh the object.
	 */
	@DatabaseField(foreign = true)
	private UseList list;

	@DatabaseField
	private long start;

	@DatabaseField
	private long end;

	public int getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setList(UseList list) {
		this.list = list;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}
}
