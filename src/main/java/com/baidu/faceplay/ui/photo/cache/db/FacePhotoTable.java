/*
 * Defines the facephoto table: its name, the SQL that creates it, its key column and the column
 * list used for reads. The single shared INSTANCE is what FacePhotoDao returns from getTable.
 */
package com.baidu.faceplay.ui.photo.cache.db;

import com.taldatec.common.db.table.AbstractTable;

public class FacePhotoTable extends AbstractTable
{

	public static FacePhotoTable INSTANCE = new FacePhotoTable();

	private FacePhotoTable()
	{
		super("facephoto");
	}

	public String buildCreateSql()
	{
		StringBuilder result = new StringBuilder();
		result.append("create table ")
				.append("facephoto")
				.append(" (")
				.append("_id")
					.append(" integer primary key autoincrement, ")
				.append("key")
					.append(" text unique, ")
				.append("originpath")
                    .append(" text, ")
                .append("lastmodified")
                    .append(" integer, ")
                .append("path")
                    .append(" text, ")
				.append("landmarks")
                	.append(" text ")
				.append(");");
		return result.toString();
	}

	@Override
	public String getKeyColumn(){
		return "key";
	}
	
    /**
     * The order must match the cursor indices read in FacePhotoDao.toPhoto, from _id at 0 to
     * landmarks at 5.
     */
    public final static String[] COLOUMNS = new String[] { "_id", "key", "originpath", "lastmodified", "path", "landmarks" };

    @Override
    public String[] getColumns() {
        return COLOUMNS;
    }
}
